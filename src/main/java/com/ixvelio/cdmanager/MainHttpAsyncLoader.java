/*
 * Fetches the given URL with a GET request on the loader's background thread and reads the whole
 * body as UTF-8 text. The text is handed to one of two parsers, chosen by rakutenMode, and the
 * loader delivers that parser's list of maps. Any failure during connecting, reading or parsing
 * ends with a null result.
 */
package com.ixvelio.cdmanager;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MainHttpAsyncLoader extends AsyncTaskLoader<ArrayList<LinkedHashMap<String,Object>>> {

    private String url = null;
    private Boolean includeImage = ParseRakutenBookData.INCLUCE_IMAGE;
    private String imageMode = null;
    private Integer rakutenMode = null;
    private String isbn;

    public MainHttpAsyncLoader(Context context, String url, Boolean includeImg, String imgsize, Integer rakutenmode, String isbn) {
        super(context);
        this.url = url;
        this.includeImage = includeImg;
        this.imageMode = imgsize;
        this.rakutenMode = rakutenmode;
        this.isbn = isbn;
    }

    @Override
    public ArrayList<LinkedHashMap<String, Object>> loadInBackground() {
        // バックグラウンドで非同期通信を実行する
        StringBuffer inputBuf = new StringBuffer();
        HttpURLConnection con = null;

        try {

            //接続処理
            URL urlStr = new URL(url);
            con = (HttpURLConnection) urlStr.openConnection();
            // Connecting and reading each give up after 20 seconds, and the exception then leads
            // to the null return.
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
            con.setRequestMethod( "GET" );
            con.connect();

            //データを取得
            InputStream is = con.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);

            String inpuitText = "";
            while( ( inpuitText = br.readLine() ) != null ){
                // readLine strips line endings, so a newline is added back to keep the parsers'
                // input split into the same lines.
                inputBuf.append(inpuitText).append("\n");
            }

            // The value 0 selects ParseRakutenBookData, and any other value selects
            // ParseRakutenProduct, which also receives the isbn.
            if(rakutenMode == 0) {
                ParseRakutenBookData parsedata = new ParseRakutenBookData(inputBuf.toString(), includeImage, imageMode);
                //データを戻す
                return parsedata.getContent();
            }else{
                ParseRakutenProduct parsedata = new ParseRakutenProduct(inputBuf.toString(), includeImage, imageMode, isbn);
                //データを戻す
                return parsedata.getContent();
            }

        } catch (Exception e) {
            // The exception is only printed and not rethrown, so callers see a null result instead
            // of an error.
            System.out.println(e.getMessage());
        } finally {
            //切断
            if (con != null) {
                // This runs in the finally block, so the connection is also closed after a
                // successful return from either parser branch.
                con.disconnect();
            }
        }
        return null;
    }
}
