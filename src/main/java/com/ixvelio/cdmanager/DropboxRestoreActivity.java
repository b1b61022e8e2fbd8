/*
 * Screen that starts a restore from Dropbox. A local HTML page in a WebView shows the link state
 * and the account, and a native button either logs in or starts the restore. onResume and the
 * page-finished callback both refresh the button text and the page through showLink, so the screen
 * follows the current token. Starting a restore checks the connection and asks for confirmation
 * when it is not Wi-Fi. It then shows a shared progress dialog and hands it, with the database
 * helper and the Dropbox helper, to DropboxRestoreAsyncLoader.
 */
package com.ixvelio.cdmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;

import java.util.Objects;

/**
 * Implements the listener so clsDropboxUtl can push the account's email and name into the page.
 */
public class DropboxRestoreActivity extends AppCompatActivity implements clsDropboxUtl.OnUserNameChangeListener {

    private clsDropboxUtl utl;

    private DbHelper helper = null;
    private WebView wView;
    private ProgressDialog pdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_restore);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The same Dropbox helper is later passed to the loader in StartExec, which downloads
        // through its client.
        utl = new clsDropboxUtl(this);
        utl.setOnUserNameChangeListener(this);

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

        // Credentials are resumed before showLink so that its tokenExists check sees any
        // credential gained while the screen was away.
        utl.resumeCredential();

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
     * Click handler for the close and start buttons; any other id is ignored.
     */
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.btn_close:
                this.finish();
                break;
            case R.id.btn_start:
                String sts = utl.isInternetConnectEnabled();
                // An empty status from isInternetConnectEnabled means no connection, so nothing
                // starts.
                if ( Objects.equals(sts, "") ) {
                    Toast.makeText(this, this.getResources().getString(R.string.err_dropbox_connect), Toast.LENGTH_LONG).show();
                    break;
                }

                // With a token, "WIFI" starts at once and any other status asks first; without a
                // token the same button runs the login instead.
                if (utl.tokenExists()) {
                    if (!sts.equals("WIFI")) {
                        checkAndStart();
                        break;
                    }
                    StartExec();
                } else {
                    utl.login();
                }
                break;

            default:

        }

    }

    private void initWebView() {
        wView = (WebView) findViewById(R.id.web_page);
        wView.getSettings().setJavaScriptEnabled(true);

        // Exposes JsInterface to the page's script as webapi, so the page can call dropboxLogin.
        wView.addJavascriptInterface(new JsInterface(), "webapi");
        wView.loadUrl("file:///android_asset/cloud_restore.html");

        // Page functions exist only after loading, so link state and app name are pushed from
        // onPageFinished.
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                showLink();
                setAppName();
            }
        });
    }

    public class JsInterface {
        public void JsInterface() {
        }

        @JavascriptInterface
        public void dropboxLogin() {
            utl.login();
        }

    }

    private void StartExec() {
        showWaitDialog(R.string.msg_restore_executing);

        clsOrientationUtil clsOri = new clsOrientationUtil(this);

        // The loader receives the dialog shown above and updates and dismisses it itself; the
        // empty folder name makes it read from the Dropbox root.
        DropboxRestoreAsyncLoader loader = new DropboxRestoreAsyncLoader(this, helper, pdialog, clsOri, utl);
        loader.execute("");
    }

    /**
     * Shown when the connection is not Wi-Fi; only the positive button starts the restore, and the
     * negative one just closes the dialog.
     */
    private void checkAndStart() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("");
        builder.setIcon(R.mipmap.caution);
        builder.setMessage(getResources().getString(R.string.msg_dropbox_not_wifi));
        builder.setPositiveButton(getResources().getString(R.string.btn_dropbox_not_wifi_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StartExec();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.btn_dropbox_not_wifi_cancel), null);
        builder.show();
    }

    private void showLink() {

        if (utl.tokenExists()) {
            setLinkVisible(1);
        } else {
            setLinkVisible(0);
        }

    }

    /**
     * visible is 0 without a token and 1 with one; it picks the native button label and is passed
     * unchanged to the page's setLinkVisible function, on the UI thread because views must be
     * touched there.
     */
    private void setLinkVisible(int visible) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String s = "";
                if (visible == 0) {
                    s = getResources().getString(R.string.btn_dropbox_login);
                } else {
                    s = getResources().getString(R.string.btn_dropbox_start);
                }
                Button btn = (Button)findViewById(R.id.btn_start);
                btn.setText(s);

                WebView wv = (WebView)findViewById(R.id.web_page);
                wv.loadUrl("javascript:setLinkVisible(" + visible + ");");

            }
        });

    }

    /**
     * Passes the app name to the page's setAppname function as a single-quoted script string.
     */
    public void setAppName() {
        String mName = getResources().getString(R.string.app_name);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView wv = (WebView)findViewById(R.id.web_page);
                wv.loadUrl("javascript:setAppname('" + mName + "');");

            }
        });

    }

    @Override
    public void onUserNameChange(String mEmail, String mName) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // values are quoted as JS string literals so quotes in names cannot break the script
                WebView wv = (WebView)findViewById(R.id.web_page);
                wv.loadUrl("javascript:setUser(" + JSONObject.quote(mEmail) + "," + JSONObject.quote(mName) + ");");

            }
        });
    }

    /**
     * The dialog is built once and reused on later starts. It cannot be cancelled, and its maximum
     * is 100 until the loader changes it.
     */
    private void showWaitDialog(int messageId){
        if (pdialog == null) {
            pdialog = new ProgressDialog(this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdialog.setCancelable(false);
        }

        pdialog.setMessage(getResources().getString(messageId));
        pdialog.incrementProgressBy(0);
        pdialog.setMax(100);

        pdialog.show();
    }

}
