/*
 * Fetches one FAQ response by HTTP GET on a background thread and turns it into a list of maps
 * with ParseFaqData, passing on the mode the caller gave. Any exception yields null, which
 * FaqActivity treats like an empty result.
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

/**
 * HTTP通信用のアクセスローダー
 */
public class FaqHttpAsyncLoader extends AsyncTaskLoader<ArrayList<LinkedHashMap<String, Object>>> {
    private String url;
    /**
     * Handed to ParseFaqData together with the response text.
     */
    private Integer mode;

    // -----------------------------------------------------------------------------------------------------------------------------
    // コンストラクタ
    // @param context
    // @param url
    // @param mode(1=グループ取得、2=子データ取得)
    // -----------------------------------------------------------------------------------------------------------------------------
    public FaqHttpAsyncLoader(Context context, String url, Integer mode) {
        super(context);
        this.url = url;
        this.mode = mode;
    }

    @Override
    public ArrayList<LinkedHashMap<String, Object>> loadInBackground() {
        // データ読み込み
        StringBuffer buff = new StringBuffer();
        HttpURLConnection targetReq = null;
        BufferedReader buffReader = null;
        try {
            // Urlに接続するためのオブジェクト
            URL connectUrl = new URL(url);
            targetReq = (HttpURLConnection) connectUrl.openConnection();
            // Connecting and reading each time out after 20 seconds, which throws and so makes the
            // method return null.
            targetReq.setConnectTimeout(20000);
            targetReq.setReadTimeout(20000);
            targetReq.setRequestMethod("GET");
            targetReq.connect();
            // 応答データを取得
            InputStream stream = targetReq.getInputStream();
            // The body is read as UTF-8 line by line. readLine drops line terminators, so each
            // line is rejoined with \n before parsing.
            InputStreamReader inReader = new InputStreamReader(stream, "UTF-8");
            buffReader = new BufferedReader(inReader);
            String line = null;
            while ((line = buffReader.readLine()) != null) {
                buff.append(line).append("\n");
            }
            return parse(buff.toString());
        } catch (Exception e) {
            System.out.println(e.getMessage());
            // Network failures, an error status that makes getInputStream throw, and parse
            // exceptions all end here with null.
            return null;
        } finally {
            // Closing the reader also closes the underlying stream, and the connection is released
            // even when reading failed.
            try {
                if (buffReader != null) {
                    buffReader.close();
                }
            } catch (Exception e) {
            }
            if (targetReq != null) {
                targetReq.disconnect();
            }
        }
    }

    // 応答テキストを解析する（読込先ごとに解析クラスを替える）
    protected ArrayList<LinkedHashMap<String, Object>> parse(String text) {
        // A new parser is made for each response, with the mode handed on alongside the text.
        ParseFaqData parser = new ParseFaqData(text, mode);
        return parser.getContent();
    }
}
