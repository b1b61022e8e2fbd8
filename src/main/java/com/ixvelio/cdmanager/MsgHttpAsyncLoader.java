/*
 * Reuses FaqHttpAsyncLoader with the given URL and a null third argument, overriding only parse so
 * ParseMsgData turns the response text into row maps.
 */
package com.ixvelio.cdmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * HTTP通信用のアクセスローダー（メッセージ用）
 */
public class MsgHttpAsyncLoader extends FaqHttpAsyncLoader {

    public MsgHttpAsyncLoader(Context context, String url) {
        super(context, url, null);
    }

    @Override
    protected ArrayList<LinkedHashMap<String, Object>> parse(String text) {
        ParseMsgData parser = new ParseMsgData(text);
        return parser.getContent();
    }
}
