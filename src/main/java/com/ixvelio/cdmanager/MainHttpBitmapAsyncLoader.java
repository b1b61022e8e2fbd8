/*
 * Downloads the image at the given URL and decodes it into a Bitmap on the loader's background
 * thread. It wraps the Bitmap in a one-entry list of maps under the key "image", the same
 * list-of-maps shape used by the other loader.
 */
package com.ixvelio.cdmanager;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MainHttpBitmapAsyncLoader extends AsyncTaskLoader<ArrayList<LinkedHashMap<String,Object>>> {

    private String url = null;
    private String imageMode;
    private ArrayList<LinkedHashMap<String,Object>> list;
    private LinkedHashMap<String,Object> data;

    public MainHttpBitmapAsyncLoader(Context context, String url, String imageMode) {
        super(context);
        this.url = url;
    }

    @Override
    public ArrayList<LinkedHashMap<String, Object>> loadInBackground() {

        // A new list and map are built on every load, so results from an earlier load are never
        // reused.
        list = new ArrayList<LinkedHashMap<String, Object>>();
        data = new LinkedHashMap<String, Object>();

        // バックグラウンドで非同期通信を実行する
        Bitmap bmp = getUrlBitmap(url);

        // bmp is null when the download or decoding fails, but the entry is still added, so the
        // list always holds exactly one map.
        data.put("image", bmp);
        list.add(data);

        //データを戻す
        return list;
    }

    private Bitmap getUrlBitmap( final String url ){
        HttpURLConnection con = null;
        try {
            URL imageUrl = new URL(url);
            con         = (HttpURLConnection)imageUrl.openConnection();
            con.setDoInput(true);
            con.connect();
            InputStream is = con.getInputStream();
            // The stream is decoded directly, with no sizing options, so the whole image is
            // decoded at its full dimensions.
            return      BitmapFactory.decodeStream(is);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch( Exception e ){
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }
}
