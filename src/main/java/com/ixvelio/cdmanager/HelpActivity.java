/*
 * Help screen with a close button, a button that opens a web page from a string resource in an
 * outside app, and three example images that open enlarged in a dialog when tapped. It also shows
 * a string resource message in the saved_book_count view, and reports its start and stop to Google
 * Analytics.
 */
package com.ixvelio.cdmanager;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;

public class HelpActivity extends AppCompatActivity {
    private DbHelper helper = null;// SQLiteデータベース
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // SQLiteデータベース
        helper = new DbHelper(this);

        // リスナーに登録
        int[] ids = {
                R.id.btn_help_close,
                R.id.btn_help_hp,
                R.id.help_createfolder,
                R.id.help_shop,
                R.id.help_memo,
        };
        for (int id:ids) {
            // Each listed view gets its own instance of the same listener class, which switches on
            // the clicked id.
            findViewById(id).setOnClickListener(new ButtonClickListener());
        }
        // 本棚登録メッセージ表示
        setCountAllBooks();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // [ANALYTICS] START SESSION.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // [ANALYTICS] STOP SESSION.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // The stop is reported before super.onStop, mirroring the start, which is reported after
        // super.onStart.
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_help_close:
                    //クローズ
                    setResult(RESULT_OK);
                    finish();
                    break;
                case R.id.btn_help_hp:
                    //ホームページ
                    String url = getResources().getString(R.string.help_hp_url);
                    // ACTION_VIEW with the parsed URL lets the system choose an app to open the
                    // page.
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    startActivity(intent);
                    break;
                case R.id.help_createfolder:
                case R.id.help_shop:
                case R.id.help_memo:
                    //各画像
                    int resId = v.getId();
                    // The clicked view is itself the image, found again by its own id.
                    ImageView iv = (ImageView) findViewById(resId);
                    showImage(iv);
                    break;
            }
        }
    }

    private void showImage(ImageView iv) {
        final ImageView _iv = new ImageView(this);

        // imageView内の画像データを取得
        BitmapDrawable bd= (BitmapDrawable)iv.getDrawable();
        // The tapped image must hold a BitmapDrawable, because the line above casts its drawable
        // to one.
        Bitmap mImage = bd.getBitmap();

        // 画像データをImageViewに設定
        _iv.setImageBitmap(mImage);

        // 画面幅に合わせた拡大率を算出
        int dispWidth =new clsDisplay().getDisplaySize(this).x;
        // The scale makes the image width match the display width: a 540 x 960 bitmap on a display
        // 1080 pixels wide gives 2.0 and a 1080 x 1920 window.
        float mRate = (float) dispWidth / (float) mImage.getWidth();

        // 画像の比率を保って表示する
        _iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Dialogで表示
        Dialog dialog = new Dialog(HelpActivity.this);
        // requestFeature has to be called before setContentView adds the content.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView( _iv );
        dialog.getWindow().setLayout((int)(mImage.getWidth() * mRate), (int)(mImage.getHeight() * mRate));
        dialog.show();
    }

    /**
     *  本棚登録メッセージを表示する
     */
    private void setCountAllBooks(){
        TextView msg;
        String s;

        /* 本登録 */
        s = getResources().getString(R.string.msg_list_book_saved);

        // メッセージ表示
        msg = (TextView)findViewById(R.id.saved_book_count);
        // Shows a fixed string resource; no count is worked out here.
        msg.setText(s);
    }

    private void createHelp(){
    }
}
