/*
 * Lists stored entries whose bdate begins with the searchDate passed in the intent, loading them
 * into a MngAdapter one page of 100 rows at a time. settingSearchPage runs each page query in an
 * AsyncTask. While it runs, the list and the cancel button are disabled and a shared progress
 * dialog is shown, and onPostExecute restores them. onScroll asks for the next page once the last
 * row comes into view. Tapping a row opens BookInputActivity, and the result code it returns
 * decides in onActivityResult whether the list is reloaded and the running total in totalCount is
 * reduced.
 */
package com.ixvelio.cdmanager;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Locale;

public class MngActivity extends AppCompatActivity implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * The field is static, so all instances share it; onCreate assigns it before initEtc reads the
     * saved color from it.
     */
    static SharedPreferences sp = null;             //オプション設定取得用
    String acvtitle;
    private String searchDate;
    /**
     * Links the edit screen started in editBookData to the result handling in onActivityResult.
     */
    private final int REQUEST_CODE_BOOK_SAVE = 21;
    private MngAdapter viewAdapter = null;       //リスト用アダプター
    /**
     * Page size; onScroll also uses it to tell whether the last page came back full.
     */
    private final int GET_DATA_COUNT = 100;     //一回当たりデータ取得数
    private DbHelper helper = null;         //DB

    private ProgressDialog pdialog;

    //ローダー
    private LoaderManager manager = null;

    /**
     * Pages start at 1, and settingSearchPage turns the page number into the offset (page_num - 1)
     * * GET_DATA_COUNT.
     */
    private int page_num = 1;       //記事表示要求ページ
    /**
     * The value -1 means the rows have not been counted yet, which makes settingSearchPage call
     * countBook; after that, only reloadPage changes the total.
     */
    private int totalCount = -1;       //データのトータル数

    /**
     * Holds the row last tapped in onItemClick, which reloadPage passes to reloadBook; it stays -1
     * until a row is tapped.
     */
    private int edit_position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mng);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //初期データのセット
        Bundle extras = getIntent().getExtras();
        // The result of getExtras is used without a null check, so the starting intent must carry
        // the extras.
        acvtitle = extras.getString("title");
        searchDate = extras.getString("searchDate");

        setTitle(acvtitle);

        //オプション設定値取得
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        //マネージャー取得
        manager = getLoaderManager();

        // Order matters: initDb creates viewAdapter, and both initEtc (through changeColor) and
        // settingSearchPage use it.
        initVisibl();
        initDb();
        initListener();
        initEtc();

        // Makes the first call to settingSearchPage count the matching rows.
        totalCount = -1;

        settingSearchPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the edit screen are handled, and each case picks a toast message; an
        // unlisted code leaves the message empty, so no toast is shown.
        if (requestCode == REQUEST_CODE_BOOK_SAVE) {
            String message = "";
            switch (resultCode) {
                case RESULT_OK:
                    //保存を取り消し
                    message = getResources().getString(R.string.msg_book_save_cancel);
                    break;
                case -2:
                    //保存エラー
                    //リストのみ再表示をかける
                    viewAdapter.notifyDataSetChanged();
                    message = getResources().getString(R.string.err_book_saving);
                    break;
                case 1:
                    //データ追加完了
                    reloadPage();
                    message = getResources().getString(R.string.msg_book_saved);
                    break;
                case 2:
                    //データ削除
                    //リロード
                    reloadPage();
                    message = getResources().getString(R.string.msg_book_deleted);
                    break;
            }
            //メッセージがあるときは表示
            if (message.length() > 0) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Saved before the edit screen opens, so that reloadPage can later tell the adapter which
        // row it concerns.
        edit_position = position;
        Element elmt = (Element) viewAdapter.getItem(position);
        editBookData(elmt);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //スクロールが止まったときの処理
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //スクロール時の処理
        if (totalItemCount > 0) {
            // This is true once the last loaded row is on screen.
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {

                int listCnt = viewAdapter.getCount();
                // Example: 100 rows on page 1 give maxpage 1, and since page_num 1 < 2 and 100 %
                // 100 == 0, page 2 is requested. While page 2 loads, listCnt stays at 100 and
                // page_num 2 is not below 2, so repeated scroll events do not request it again. If
                // page 2 brings only 50 rows, listCnt 150 still gives maxpage 1, and paging stops.
                int maxpage = listCnt / GET_DATA_COUNT;

                if (page_num < maxpage + 1) {
                    if (listCnt % GET_DATA_COUNT == 0) {
                        page_num++;
                        settingSearchPage();
                    }
                }
            }
        }
    }

    /**
     * Dbを準備
     */
    private void initDb() {
        //リストのロード
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The adapter receives the DbHelper and runs the count and page queries itself.
        helper = new DbHelper(this);
        viewAdapter = new MngAdapter(this, helper, inflater);
        ListView mylist = (ListView) findViewById(R.id.search_list);
        mylist.setAdapter(viewAdapter);

    }

    /**
     * すべてのリスナーを設定
     */
    private void initListener() {
        Button btn_cancel = (Button) findViewById(R.id.btn_mng_cancel);
        btn_cancel.setOnClickListener(this);    //キャンセルボタン
        ListView list = (ListView) findViewById(R.id.search_list);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(this);

    }

    /**
     * その他の設定
     */
    private void initEtc() {
        //背景色設定
        String colorname = sp.getString("ini_value_color", "");
        // When no color has been saved, the empty default is passed to changeColor unchanged.
        changeColor(colorname);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //「キャンセル」ボタン
            case R.id.btn_mng_cancel:
                // Cancel returns RESULT_CANCELED to the calling screen and closes this one.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }

    private void settingSearchPage() {

        StringBuilder sql = new StringBuilder();
        ArrayList<String> param = new ArrayList<String>();

        //検索メイン
        sql.append("substr(bdate, 1, 7)=?");
        param.add(searchDate);

        //ボタンとリストを検索中は使用不可にする
        ListView list = (ListView) findViewById(R.id.search_list);
        list.setEnabled(false);     //念のため（リスト表示前に開始前に移動してもリストは使えないはず。クリックイベント時のチェックでは遅いので）
        Button btn_cancel = (Button) findViewById(R.id.btn_mng_cancel);
        btn_cancel.setEnabled(false);

        // onPostExecute dismisses this dialog, so each page load shows it once and closes it once.
        showWaitDialog();

        //本SQLに条件とソートフィルドを設定
        final String[] pary = param.toArray(new String[0]);
        final String orderfld = "bdate";

        // The count runs only once, on the UI thread before the first page loads, and later pages
        // reuse the total.
        if (totalCount < 0) {
            totalCount = viewAdapter.countBook(sql.toString(), pary);
            setTotalCount();
        }

        //AsyncTaskでリスト作成
        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Example: page_num 3 gives an offset of 200, so the query asks for up to 100 rows
                // starting at the 201st in bdate order.
                int offset = (page_num - 1) * GET_DATA_COUNT;
                // This runs off the UI thread, and the count it returns decides which messages
                // onPostExecute shows.
                return viewAdapter.loadBook(sql.toString(), pary, orderfld, offset, GET_DATA_COUNT);
            }

            @Override
            public void onPostExecute(final Integer rowCount) {

                //検索中用の使用不可制限解除
                ListView list = (ListView) findViewById(R.id.search_list);
                list.setEnabled(true);
                //再表示用のボタンをクリック可能にする
                Button btn_cancel = (Button) findViewById(R.id.btn_mng_cancel);
                btn_cancel.setEnabled(true);

                //データなし等のかく表示メッセージ表示判定
                TextView msg_null = (TextView) findViewById(R.id.msg_mng_null);
                TextView msg_over = (TextView) findViewById(R.id.lbl_over_data);
                // A negative count shows the over-limit label while keeping the list visible;
                // otherwise totalCount, not this page's count, chooses between the list and the
                // no-data message.
                if (rowCount < 0) {
                    //表示限度数を超えた場合
                    list.setVisibility(View.VISIBLE);
                    msg_null.setVisibility(View.GONE);
                    msg_over.setVisibility(View.VISIBLE);
                } else {
                    if (totalCount == 0) {
                        //データなしの場合
                        list.setVisibility(View.GONE);
                        msg_null.setVisibility(View.VISIBLE);
                    } else {
                        //ある場合
                        list.setVisibility(View.VISIBLE);
                        msg_null.setVisibility(View.GONE);
                    }
                }

                // Redraws the list with the rows loaded in doInBackground.
                viewAdapter.notifyDataSetChanged();
                //ダイアログを閉じる
                MngActivity.this.pdialog.dismiss();
            }

            ;
        };
        asyncTask.execute();

    }

    private void initVisibl() {

    }

    private void reloadPage() {

        // Unlike settingSearchPage, the reload runs on the UI thread, so the dialog is shown and
        // dismissed within this call.
        showWaitDialog();

        int removedCount = viewAdapter.reloadBook(edit_position);
        // Example: with totalCount at 120 and reloadBook reporting 1 removed row, the label then
        // shows 119.
        totalCount -= removedCount;
        setTotalCount();
        //ダイアログを閉じる
        MngActivity.this.pdialog.dismiss();
    }

    /**
     * ダイアログ表示
     */
    private void showWaitDialog() {
        //ダイアログを表示
        if (this.pdialog == null) {
            // The dialog is built only on the first call and reused afterwards;
            // FLAG_NOT_TOUCH_MODAL lets touches outside it reach the activity, and clearing
            // FLAG_DIM_BEHIND leaves the screen undimmed.
            this.pdialog = new ProgressDialog(this);
            this.pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Being cancelable lets Back close the dialog while the background query keeps
            // running.
            this.pdialog.setCancelable(true);
            String dmessage = getResources().getString(R.string.msg_searching);
            this.pdialog.setMessage(dmessage);
            Window win = this.pdialog.getWindow();
            win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        this.pdialog.show();
    }

    /**
     * データ選択（処理なし）
     */
    public void selectedBookData(Element elm) {

    }

    /**
     * データ編集（本インターフェイスからの呼び出し時）
     */
    public void editBookData(Element elm) {
        //リストからクリックした場合、データ編集
        long edit_data_id = elm.getId();
        //次画面の起動
        Intent intent = new Intent(this, BookInputActivity.class);
        // The id selects the record to edit and parent_id its parent, both taken from the tapped
        // Element.
        intent.putExtra("id", edit_data_id);
        intent.putExtra("parent_id", elm.getParendId());
        // The edit screen's result comes back to onActivityResult under REQUEST_CODE_BOOK_SAVE.
        startActivityForResult(intent, REQUEST_CODE_BOOK_SAVE);
    }

    private void setTotalCount() {
        //アイテム数を表示
        String plustr = String.format(Locale.JAPAN, "%,d", totalCount);
        String msg = getResources().getString(R.string.msg_mng_hitcount) + plustr + getResources().getString(R.string.msg_hittani);
        final TextView cnmes = (TextView) findViewById(R.id.msg_mng_count);
        cnmes.setText(msg);
        cnmes.setVisibility(View.VISIBLE);

    }

    public void changeColor(String colorname) {
        //カラークラス
        clsColor color = new clsColor();
        //データクラス
        clsColorData chgColorData = color.getColorData(colorname);

        Resources res = getResources();
        //メイン背景色
        int main_back_col = res.getColor(chgColorData.main_back);
        LinearLayout lnr = (LinearLayout) findViewById(R.id.container_mng);
        lnr.setBackgroundColor(main_back_col);
        lnr = (LinearLayout) findViewById(R.id.mainview);
        lnr.setBackgroundColor(main_back_col);
        //リスト背景色
        int list_back_col = res.getColor(chgColorData.list_back);
        RelativeLayout rlt = (RelativeLayout) findViewById(R.id.list_back_mng);
        rlt.setBackgroundColor(list_back_col);
        //リストのテキスト
        int text_color = res.getColor(chgColorData.list_text);
        TextView meslbl = (TextView) findViewById(R.id.msg_mng_null);
        meslbl.setTextColor(text_color);
        //リストのディバイダー
        ColorDrawable cd = new ColorDrawable(res.getColor(chgColorData.list_div));
        ListView list = (ListView) findViewById(R.id.search_list);
        list.setDivider(cd);
        // The divider height is set in pixels, so 1dp is converted first.
        int sz = (int) color.convertDpToPixel(1.0f, getApplicationContext());
        list.setDividerHeight(sz);      //pixelでの設定となる
        // Gives the adapter the same color name that was applied to the layout.
        viewAdapter.setColorName(colorname);
    }

}
