/*
 * Reuses FaqHttpAsyncLoader with the given URL and a null third argument. Only parse is
 * overridden, so ParseRakutenIchibaItem turns the response text into row maps.
 */
package com.ixvelio.cdmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * HTTP通信用のアクセスローダー（楽天市場アイテム検索用）
 */
public class KhinbanHttpAsyncLoader extends FaqHttpAsyncLoader {

    public KhinbanHttpAsyncLoader(Context context, String url) {
        super(context, url, null);
    }

    @Override
    protected ArrayList<LinkedHashMap<String, Object>> parse(String text) {
        ParseRakutenIchibaItem parser = new ParseRakutenIchibaItem(text);
        return parser.getContent();
    }
}
