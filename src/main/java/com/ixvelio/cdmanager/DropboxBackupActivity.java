/*
 * Runs the Dropbox backup screen: a WebView showing a bundled HTML page, and a start button that
 * either logs in to Dropbox or launches a DropboxBackupAsyncLoader. The login state from
 * clsDropboxUtl sets both the button label and the page. The activity updates the page by running
 * its JavaScript functions setLinkVisible, setAppname and setUser. The page calls back only
 * through the webapi bridge, and only to start a login. The state is pushed to the page from
 * onResume and again when the page finishes loading.
 */
package com.ixvelio.cdmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

public class DropboxBackupActivity extends AppCompatActivity implements clsDropboxUtl.OnUserNameChangeListener {

    /**
     * Created lazily by showWaitDialog and reused for every backup started from this activity; the
     * loader receives this same instance and drives its progress.
     */
    private ProgressDialog pdialog;
    private WebView wView;

    private clsDropboxUtl utl;

    private DbHelper helper = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_backup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Registering here lets onUserNameChange forward account details to the page whenever
        // clsDropboxUtl reports a change.
        utl = new clsDropboxUtl(this);
        utl.setOnUserNameChangeListener(this);       // ログイン状態変更時のイベントを受け取る

        helper = new DbHelper(this);

        initWebView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before showLink so that its tokenExists check sees whatever resumeCredential
        // restores.
        utl.resumeCredential();

        // ユーザー・Logout表示更新
        showLink();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles btn_start in four cases: an empty network string shows a toast and stops; a token
     * plus a WIFI connection starts the backup at once; a token on any other connection asks for
     * confirmation first; no token starts the login instead of a backup.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start:
                String net = utl.isInternetConnectEnabled();
                if(Objects.equals(net, "")) {
                    // ネットワーク到達エラー
                    Toast.makeText(this, getResources().getString(R.string.err_dropbox_connect), Toast.LENGTH_LONG).show();
                    return;
                }
                // 接続状態をチェックしてからバックアップ開始
                boolean flg = utl.tokenExists();
                if(flg) {
                    // Dropbox接続可能
                    if(net.equals("WIFI")) {
                        StartExec();
                    } else {
                        checkAndStart();
                    }
                } else {
                    // Dropboxログイン先がないのでログインする
                    utl.login();
                }
                break;
            case R.id.btn_close:
                finish();
                break;
        }
    }

    /*************************
     * WebViewの初期化
     *************************/
    private void initWebView() {
        wView = findViewById(R.id.web_page);
        WebSettings settings = wView.getSettings();
        // JavaScript must be on both for the page's own script and for the javascript: URLs this
        // activity loads into it.
        settings.setJavaScriptEnabled(true);
        // JSに引き渡し用のJavascriptInterfaceを初期化＆読み込み
        wView.addJavascriptInterface(new JsInterface(), "webapi");
        wView.loadUrl("file:///android_asset/cloud_backup.html");
        // ページ読み込み完了時のイベントリスナを設定（リンクをクリックした場合、ブラウザを呼ばないようにする）
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // 連携処理：ユーザー・Logout表示更新
                showLink();
                // アプリ名の表示
                setAppName();
            }
        });
    }

    /*************************
     * 画面表示＆api連携用のインターフェース定義
     *************************/
    public class JsInterface {
        @JavascriptInterface
        public void dropboxLogin() {
            utl.login();
        }

        public void JsInterface() {}
    }

    /**
     * The dialog is shown before the loader starts because the loader shows the same pdialog again
     * and sets its progress. The clsOrientationUtil is handed over so the loader can lock rotation
     * for the run and unlock it at the end.
     */
    private void StartExec() {
        // 処理中ダイアログの表示
        showWaitDialog(R.string.msg_backup_executing);

        // 画面の向きを固定
        clsOrientationUtil clsOri = new clsOrientationUtil(this);

        // バックアップ処理を起動
        DropboxBackupAsyncLoader backupLoader = new DropboxBackupAsyncLoader(DropboxBackupActivity.this, helper, pdialog, clsOri, utl);
        // An empty folder name puts the CSV files at the Dropbox root and the images under /image.
        backupLoader.execute("");
    }

    /**
     * Asks before backing up over a non-WIFI connection; only the positive button starts the
     * backup, and the negative button just closes the dialog.
     */
    private void checkAndStart() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setIcon(R.mipmap.caution);
        builder.setMessage(getResources().getString(R.string.msg_dropbox_not_wifi));
        builder.setPositiveButton(getResources().getString(R.string.btn_dropbox_not_wifi_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                StartExec();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.btn_dropbox_not_wifi_cancel), null);
        builder.show();
    }


    /*************************
     * リンク表示を決定する（state=0：非表示／state=1：表示）
     *************************/
    private void showLink() {
        if (utl.tokenExists()) {
            setLinkVisible(1);
            return;
        }
        setLinkVisible(0);
    }

    /*************************
     * リンクの表示をsw=0：非表示　1：表示
     *************************/
    private void setLinkVisible(final int sw) {
        // Wrapped in runOnUiThread so it can be called from any thread. sw 0 gives the button its
        // login label and 1 its start label, and the same value is passed to the page's
        // setLinkVisible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg1;
                if(sw == 0) msg1 = getResources().getString(R.string.btn_dropbox_login);
                else msg1 = getResources().getString(R.string.btn_dropbox_start);
                Button btn = findViewById(R.id.btn_start);
                btn.setText(msg1);
                //
                WebView mWebView = findViewById(R.id.web_page);
                String cmd = "javascript:setLinkVisible(" + sw + ");";
                mWebView.loadUrl(cmd);
            }
        });
    }

    /*************************
     * アプリ名の表示
     *************************/
    public void setAppName() {
        final String mName = getResources().getString(R.string.app_name);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView mWebView = findViewById(R.id.web_page);
                String cmd = "javascript:setAppname('" + mName + "');";
                mWebView.loadUrl(cmd);
            }
        });
    }

    /*************************
     * utlクラスのUSerNameが変更された時に呼ばれる
     * javascriptにユーザー情報を通知する
     *************************/
    @Override
    public void onUserNameChange(String mEmail, String mName) {

        // UIスレッドを表示に使うので
        DropboxBackupActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView mWebView = findViewById(R.id.web_page);
                // Both values go through escapeJs because they are placed inside single-quoted
                // JavaScript string literals.
                String cmd = "javascript:setUser('" + escapeJs(mEmail) + "','" + escapeJs(mName) + "');";
                mWebView.loadUrl(cmd);
            }
        });
    }

    // JavaScriptの文字列リテラル用にエスケープ
    private String escapeJs(String value) {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; O'Neil becomes O\'Neil. A null becomes the text null, which sits
        // inside quotes and reaches the page as the string 'null'.
        if (value == null) return "null";
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /*************************
     * 処理中ダイアログを表示
     *************************/
    private void showWaitDialog(int intMessageId) {
        // The dialog is built only once; later calls just reset its message and maximum and show
        // it again.
        if (pdialog == null) {
            pdialog = new ProgressDialog(this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdialog.setCancelable(false);
        }

        pdialog.setMessage(getResources().getString(intMessageId));
        pdialog.incrementProgressBy(0);
        pdialog.setMax(100);
        pdialog.show();
    }
}
