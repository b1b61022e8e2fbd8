/*
 * Shows a FAQ list whose groups and answers are fetched over HTTP a page at a time. onCreate
 * attaches a FaqAdapter to the ExpandableListView, shows a wait dialog and starts the group
 * loader. Scrolling to the end asks for the next page of groups, and expanding a group that has no
 * stored answer starts the child loader for that group. Both requests go through onCreateLoader,
 * which adds a mode and a 1-based id to the configured FAQ URL, and through onLoadFinished, which
 * feeds the parsed maps into the adapter. The isLoading, isEnd and groupPosition fields are shared
 * across these callbacks and control when paging may run.
 */
package com.ixvelio.cdmanager;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * FAQ画面
 */
@SuppressWarnings("deprecation")
public class FaqActivity extends AppCompatActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String, Object>>> {
    /**
     * Loader ids for the two kinds of request; onLoadFinished tells the results apart by these
     * ids.
     */
    private final int LOADER_ID_GROUP = 101;
    private final int LOADER_ID_CHILD = 102;
    /**
     * Sent as the mode query parameter: 1 asks for a page of groups, 2 asks for one group's
     * answer.
     */
    private final int MODE_GROUP = 1;
    private final int MODE_CHILD = 2;
    /**
     * Created lazily by showWaitDialog and reused afterwards; dismissed in onLoadFinished and by
     * the close button.
     */
    private ProgressDialog pdialog;        // 待機ダイアログ
    private FaqAdapter viewAdapter;        // ビューアダプタ
    private DbHelper helper = null;        // DB
    private LoaderManager manager = null;    // コンテントローダー

    // -----------------------------------------------------------------------------------------------------------------------------
    // 開始時に実行
    //
    // @param savedInstanceState
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        manager = getLoaderManager();

        initVisibl();

        initDb();

        initListener();

        // The dialog is created here, before any load starts, so pdialog is non-null whenever
        // onLoadFinished or the close button dismisses it.
        showWaitDialog();

        // Loads the first page of groups; later pages come from onScroll.
        loadGroupData();
    }

    /**
     * widget初期化
     */
    private void initVisibl() {
    }

    /**
     * DB初期化
     */
    private void initDb() {
        helper = new DbHelper(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewAdapter = new FaqAdapter(this, helper, inflater);
        ExpandableListView eview = (ExpandableListView) findViewById(R.id.faq_list);
        eview.setAdapter(viewAdapter);
        eview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // getChild ignores its second argument and returns the stored HTML for the group.
                // A group's answer is therefore fetched only while nothing is stored for it, and
                // later expansions reuse the stored answer.
                if (viewAdapter.getChild(groupPosition, MODE_CHILD) == null) {
                    loadChildData(groupPosition);
                }
            }
        });
    }

    /**
     * リスナー初期化
     */
    private void initListener() {
        ExpandableListView eview = (ExpandableListView) findViewById(R.id.faq_list);
        eview.setOnItemClickListener(this);
        eview.setOnScrollListener(this);

        int[] btns = {R.id.btn_close};
        for (int id : btns) {
            // Each id in btns gets its own ButtonClickListener, which decides what to do by
            // switching on the view id.
            findViewById(id).setOnClickListener(new ButtonClickListener());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so Google Analytics sees when this screen
        // starts and stops.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 画面終了時に実行
    // @param requestCode
    // @param resultCode
    // @param data
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // メニュー作成時に実行
    // @param menu
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items leaves the options menu empty.
        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // スクロール状態変更時に実行
    // @param view
    // @param scrollState
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // スクロール時に実行
    // @param view
    // @param firstVisible
    // @param visibleCount
    // @param totalCount
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        // An empty list (totalCount 0) never triggers paging, so the first page has to come from
        // onCreate.
        if (totalCount > 0) {
            // 最後までスクロールされたか判定
            if (firstVisible + visibleCount >= totalCount) {
                // 処理終了か処理中はそのまま終了
                if (isEnd || isLoading) {
                    return;
                }
                // Set before the request starts, so further scroll events during the load return
                // early; onLoadFinished clears it. Example: with 20 rows and 8 visible starting at
                // row 12, 12 + 8 = 20 reaches totalCount and the next page is requested.
                isLoading = true;
                settingSearchPage(view, LOADER_ID_GROUP);    // 次のデータを読み込む
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // アイテムクリック時に実行
    // @param parent
    // @param view
    // @param position
    // @param id
    // -----------------------------------------------------------------------------------------------------------------------------
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }

    // -----------------------------------------------------------------------------------------------------------------------------
    // HTTPの読み込み状況に合わせたローダーの作成
    // @param id
    // @param args
    // @return
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(int id, Bundle args) {
        int mode = 0;
        String paramId = "";
        Loader<ArrayList<LinkedHashMap<String, Object>>> loader = null;
        switch (id) {
            case LOADER_ID_GROUP:
                mode = MODE_GROUP;
                int groupcount = viewAdapter.getGroupCount();
                // The next page is named by the number of groups already held, counted from 1.
                // With 10 groups loaded, the request carries &id=11.
                paramId = "&id=" + (groupcount + 1);
                break;
            case LOADER_ID_CHILD:
                mode = MODE_CHILD;
                // groupPosition was stored by loadChildData just before initLoader. Expanding the
                // group at position 3 sends &id=4, and addChildList subtracts 1 again to file the
                // answer.
                paramId = "&id=" + (groupPosition + 1);
                break;
            default:
                mode = 0;
                break;
        }
        // An unknown loader id leaves mode at 0 and returns a null loader.
        if (mode != 0) {
            String url = args.getString("url");
            // Mode and id are appended with & as further query parameters of the faq_url string.
            url += "&mode=" + mode + paramId;
            loader = new FaqHttpAsyncLoader(this, url, mode);
            // forceLoad starts the background request right away.
            loader.forceLoad();
        }
        return loader;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 終了時に実行
    // @param id
    // @param arg
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onLoadFinished(Loader<ArrayList<LinkedHashMap<String, Object>>> loader, ArrayList<LinkedHashMap<String, Object>> args) {
        int id = loader.getId();
        switch (id) {
            case LOADER_ID_GROUP:
                if (args != null && args.size() > 0) {
                    Iterator<LinkedHashMap<String, Object>> convertList = args.iterator();
                    while (convertList.hasNext()) {
                        LinkedHashMap<String, Object> hash = convertList.next();
                        // A map with a single entry is the hit-count record, not a FAQ group, and
                        // is skipped. hits of 0 means the server has no more groups, and isEnd
                        // then stops onScroll from paging any further.
                        if (hash.size() == 1) {
                            if ((Integer) hash.get("hits") == 0) {
                                isEnd = true;
                            }
                            continue;
                        }
                        addGroupList(hash);
                    }
                    pdialog.dismiss();

                    // faq_list is an ExpandableListView, so the ListView cast holds; the list
                    // becomes visible once a page has arrived.
                    ListView lview = (ListView) findViewById(R.id.faq_list);
                    lview.setVisibility(View.VISIBLE);
                } else {
                    pdialog.dismiss();
                    // The loader returns null on any network or parse error. A null or empty
                    // result shows the error toast only when no groups are on screen yet, so a
                    // failed later page passes silently.
                    if (viewAdapter.getGroupCount() == 0) {
                        String msg = getResources().getString(R.string.err_faq);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                viewAdapter.notifyDataSetChanged();
                break;
            case LOADER_ID_CHILD:
                if (args != null && args.size() > 0) {
                    Iterator<LinkedHashMap<String, Object>> convertList = args.iterator();
                    while (convertList.hasNext()) {
                        LinkedHashMap<String, Object> hash = convertList.next();
                        // Single-entry records carry no answer and are skipped here too.
                        if (hash.size() == 1) {
                            continue;
                        }
                        addChildList(hash);
                    }
                    pdialog.dismiss();
                } else {
                    pdialog.dismiss();
                    // Unlike the group case, a failed answer always shows the toast. Nothing is
                    // stored for the group, so expanding it again retries the request.
                    String msg = getResources().getString(R.string.err_faq);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                viewAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        // Cleared after every loader id, including unknown ones, so paging can resume once either
        // request finishes.
        isLoading = false;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // ローダーの再作成
    //
    // @param loader
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onLoaderReset(Loader<ArrayList<LinkedHashMap<String, Object>>> loader) { }

    // -----------------------------------------------------------------------------------------------------------------------------
    //
    // ページ遷移の作成、読み込み
    //
    // -----------------------------------------------------------------------------------------------------------------------------
    private Boolean isLoading = false;      // 読み込み中か
    /**
     * Set only by a hits-0 record in onLoadFinished and never reset, so once it is true, scrolling
     * requests no more pages for this activity instance.
     */
    private Boolean isEnd = false;          // データ全て読みこんだか
    /**
     * Holds -1 until the first expansion. Afterwards it holds the group whose answer is being
     * fetched, and onCreateLoader reads it.
     */
    private int groupPosition = -1;        // 展開状態のポジションID

    // -----------------------------------------------------------------------------------------------------------------------------
    // 次のページを指定
    // @param view
    // @param id
    // -----------------------------------------------------------------------------------------------------------------------------
    private void settingSearchPage(View view, int id) {
        showWaitDialog();

        InputMethodManager inputMet = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard, using the scrolled view's window token, before loading.
        inputMet.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        loadGroupData();
    }

    /**
     * グループデータ作成、読み込み
     */
    private void loadGroupData() {
        // Set here as well because onCreate calls this method directly, not through onScroll.
        isLoading = true;
        Bundle args = new Bundle();

        // URL設定
        args.putString("url", getResources().getString(R.string.faq_url));

        // ローダーの新規破棄
        Loader<ArrayList<LinkedHashMap<String, Object>>> loader = manager.getLoader(LOADER_ID_GROUP);
        // initLoader reuses an existing loader with the same id and would not call onCreateLoader
        // again. Destroying the old loader forces a new request built from the current group
        // count.
        if (loader != null) {
            manager.destroyLoader(LOADER_ID_GROUP);
        }
        // ローダーの作成
        manager.initLoader(LOADER_ID_GROUP, args, this);
    }

    /**
     * 子データ作成、読み込み
     *
     * @param groupPosition 親のポジションID
     */
    private void loadChildData(int groupPosition) {
        isLoading = true;
        Bundle args = new Bundle();

        // Must be stored before initLoader, which calls onCreateLoader synchronously when no
        // loader with this id exists.
        this.groupPosition = groupPosition;

        // URL設定
        args.putString("url", getResources().getString(R.string.faq_url));

        // ローダーの新規破棄
        Loader<ArrayList<LinkedHashMap<String, Object>>> loader = manager.getLoader(LOADER_ID_CHILD);
        // Destroying any previous child loader makes every expansion build a fresh request for the
        // current group.
        if (loader != null) {
            manager.destroyLoader(LOADER_ID_CHILD);
        }
        // ローダーの作成
        manager.initLoader(LOADER_ID_CHILD, args, this);
    }

    /**
     * 待機ダイアログを表示
     */
    private void showWaitDialog() {
        // Built once; later calls only show the same dialog again.
        if (pdialog == null) {
            pdialog = new ProgressDialog(this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdialog.setCancelable(true);
            String msg = getResources().getString(R.string.msg_searching);
            pdialog.setMessage(msg);
            // ダイアログ外のタッチを通し、背景を暗くしない設定
            Window window = pdialog.getWindow();
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the activity, so the list
            // and the close button stay usable while loading.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        pdialog.show();
    }

    /**
     * アダプターにグループリストを追加
     *
     * @param hash FAQデータ
     */
    private void addGroupList(LinkedHashMap<String, Object> hash) {
        viewAdapter.addGroupData(hash);
    }

    /**
     * アダプターに子リストを追加
     *
     * @param hash FAQデータ
     */
    private void addChildList(LinkedHashMap<String, Object> hash) {
        // The id entry is a string. It is parsed and turned back into the 0-based group position,
        // so id "4" stores the answer for position 3. A non-numeric id throws
        // NumberFormatException.
        int id = Integer.parseInt((String) hash.get("id"));
        viewAdapter.addChildData(id - 1, hash);
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    //
    // ボタンクリックのリスナークラス
    //
    // -----------------------------------------------------------------------------------------------------------------------------
    class ButtonClickListener implements View.OnClickListener {

        // -----------------------------------------------------------------------------------------------------------------------------
        // ボタンのクリック時の処理
        // @param v
        // -----------------------------------------------------------------------------------------------------------------------------
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_close:
                    // pdialog cannot be null here, because onCreate shows the dialog before the
                    // button can be pressed.
                    pdialog.dismiss();
                    FaqActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    }

}
