/*
 * Dialog-style screen that loads the URL from the url extra into a WebView with JavaScript
 * enabled, and finishes with RESULT_OK when the close button or its surrounding layout is tapped.
 */
package com.ixvelio.cdmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 *InterMessageActivity
 *
 * クラス概要  :　メッセージ表示クラス
 */
public class InterMessageActivity extends Activity{
    private WebView wView;
    /**
     * onCreate(Bundle)オーバーライド
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inter_message);

        // 引数を取得
        Bundle extras = getIntent().getExtras();
        //URL
        String url = extras.getString("url");

        // The intent must supply extras, because they are read without a null check.
        initWebView(url);
        //ボタンにリスナーを登録
        int[] btnId = { R.id.btn_inter_message_close, R.id.lay_inter_message};
        for ( int Id : btnId)
        {
            findViewById(Id).setOnClickListener( new ButtonClickListener() );
        }
    }
    private void initWebView(String url){
        wView = (WebView) findViewById(R.id.web_page);
        wView.getSettings().setJavaScriptEnabled(true);
        wView.loadUrl(url);
        // Setting any WebViewClient keeps link navigation inside this WebView rather than handing
        // it to another app; onPageFinished adds nothing.
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
    }
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //ボタン区別
            switch (v.getId()) {
                case R.id.btn_inter_message_close:
                case R.id.lay_inter_message:
                    //ダイアログ終了
                    setResult(RESULT_OK);
                    // RESULT_OK is returned whether the button or the background was tapped.
                    finish();
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        return true;
    }
}
