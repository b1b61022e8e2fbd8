/*
 * Dialog-style screen that shows one help message chosen by the int extra id. An id of 0 picks a
 * random built-in message, a negative id shows the text passed in the msg extra, and a positive id
 * shows the matching built-in message. Tapping the close button or the surrounding layout finishes
 * with RESULT_OK.
 */
package com.ixvelio.cdmanager;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

/**
 *InterHelpActivity
 *
 * クラス概要  :　ヘルプメッセージ表示クラス
 */
public class InterHelpActivity extends Activity{
    /**
     * Random ids are drawn from 1 to this value, the ids that have messages.
     */
    private final int MAX_HELP_COUNT = 5;//ヘルプ要素の最大数
    /**
     * onCreate(Bundle)オーバーライド
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inter_help);

        // 引数を取得
        Bundle extras = getIntent().getExtras();
        //ヘルプ済Id
        int id = extras.getInt("id");
        String msg = "";
        // The intent must carry extras, because they are read without a null check; a missing id
        // reads as 0.
        if (id == 0) {
            //IDが0なら任意のヘルプを取得
            Random rnd = new Random();
            // nextInt(5) gives 0 to 4, so id is 1 to 5.
            id = rnd.nextInt(MAX_HELP_COUNT) + 1;
            msg = getMessage(id);
        } else if (id < 0){
            //引数で指定されたメッセージを取得
            msg = extras.getString("msg");
            // Reset to 0 so the image lookup below gets no help id.
            id = 0;
        } else {
            //IDに紐付く自作ヘルプメッセージを取得
            msg = getMessage(id);
        }

        ImageView iv = findViewById(R.id.img_inter_help_top);
        int img = getImage(id);
        // getImage returns 0 for every id, so with the current code the image view is always
        // hidden.
        if (img == 0){//画像なし
            iv.setVisibility(View.GONE);
        } else {
            iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), img));
        }

        TextView tv = findViewById(R.id.msg_inter_help);
        tv.setText(msg);

        //ボタンにリスナーを登録
        int[] btnId = { R.id.btn_inter_help_close, R.id.lay_inter_help};
        for ( int Id : btnId)
        {
            // Each view gets its own listener instance, and both views finish the screen the same
            // way.
            findViewById(Id).setOnClickListener( new ButtonClickListener() );
        }
    }
    /**
     * Maps ids 1 to 5 to string resources; for example, 3 gives inter_help_10002, and any other id
     * gives an empty string.
     */
    private String getMessage(int id) {
        String msg = "";
        int resId = 0;

        switch (id){
            case 1:
                resId = R.string.inter_help_00001;
                break;
            case 2:
                resId = R.string.inter_help_10001;
                break;
            case 3:
                resId = R.string.inter_help_10002;
                break;
            case 4:
                resId = R.string.inter_help_10003;
                break;
            case 5:
                resId = R.string.inter_help_10004;
                break;
            default:
                resId = 0;
                break;
        }
        if (resId == 0){
            msg = "";
        } else {
            // リソースから文字列を取得
            Resources r = getResources();
            msg = r.getString(resId);
        }
        return msg;
    }
    private int getImage(int id) {
        //表示する画像はなし
        int imgId = 0;

        return imgId;
    }
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //ボタン区別
            switch (v.getId()) {
                case R.id.btn_inter_help_close:
                // Tapping the background layout closes the screen the same way the button does.
                case R.id.lay_inter_help:
                    //ダイアログ終了
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Returns true with no menu items added.
        return true;
    }
}
