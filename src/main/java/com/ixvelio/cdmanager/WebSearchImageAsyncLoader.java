/*
 * Downloads one thumbnail for a web search row in the background and puts it into that row's
 * ImageView. The constructor copies the ImageView's tag (its image URL). onPostExecute updates the
 * view only if that tag is unchanged, so a row recycled for another item ignores the stale result.
 * Lookups go through ImageCache first, and loaders sharing one adapter run their cache checks and
 * downloads one at a time under its lock.
 */
package com.ixvelio.cdmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 画像取得用のクラス
 */
public class WebSearchImageAsyncLoader extends AsyncTask<String, Void, Bitmap> {

    private ImageView imv;
    private ProgressBar pbar;
    private WebSearchAdapter adapter;
    /**
     * URL tag captured at construction and compared with the view's current tag when the result
     * arrives.
     */
    private String tag;

    public WebSearchImageAsyncLoader(WebSearchAdapter adapter, ImageView imv, ProgressBar pbar) {
        this.adapter = adapter;
        this.pbar = pbar;
        this.imv = imv;
        // Throws if the ImageView has no tag, so the tag must be set first.
        tag = imv.getTag().toString();
    }

    ////////////////////////////////////////////////////////
    //  AsyncTask用のオーバーライドしたロジック メソッド群
    ////////////////////////////////////////////////////////
    // 待ち時間のかかる処理を実装します
    @Override
    public Bitmap doInBackground(String... urls) {
        //ここではUI処理を行ってはいけない

        Bitmap dat = null;
        try {
            // Locking on the adapter serialises the cache checks and downloads of every loader
            // built for that adapter.
            synchronized (adapter) {
                String url = urls[0];

                //キャッシュに登録されているかどうか
                dat = ImageCache.getImage(url);

                // Only a cache miss goes to the network, and the decoded bitmap is then stored in
                // the cache under the same URL.
                if (dat == null) {
                    HttpURLConnection conn = null;
                    try {
                        URL myFileUrl = new URL(url);
                        conn = (HttpURLConnection) myFileUrl.openConnection();
                        conn.setDoInput(true);
                        conn.connect();

                        //Web上から画像を取得
                        InputStream is = conn.getInputStream();
                        dat = BitmapFactory.decodeStream(is);

                        //取得した画像はキャッシュにセット
                        ImageCache.setImage(urls[0], dat);
                    } catch (OutOfMemoryError e) {
                        // Out-of-memory and other download errors are logged and leave dat null,
                        // so the row keeps getView's placeholder.
                        e.printStackTrace();
                    } catch (Exception ez) {
                        ez.printStackTrace();
                    } finally {
                        // The connection is released whether or not the download succeeded.
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }

                Log.d("ListViewTest","画像読み込み完了");
            }
        } catch (Exception se) {
            Log.d("ListViewTest","画像読み込みタスクで例外発生：" + se.toString());
            // Any failure outside the download block returns null.
            return null;
        }

        return dat;
    }

    // doInBackground のあとに呼び出されるメソッド
    //特徴的なのが doInBackground 内で関数の戻り値を返しているのに
    //そのメソッドの引数としてすぐ後の onPostExecute に渡されることです。
    //onPostExecuteの引数がdoInBackgroundからの戻り値であることが暗黙的に保 証されています。
    @Override
    protected void onPostExecute(Bitmap result) {

        //ここから下の処理はUIの処置を行う
        if (tag.equals(imv.getTag())) {
            //アイテムにセットするImageViewとこのスレッドで受け持っているImageViewが
            //同じかどうかのタグチェックだけは行う
            //取得できなかったときは、getViewがセットしたダミー画像を表示する
            if (result != null) {
                // A null result leaves the placeholder set by getView in place.
                Log.d("ListViewTest", "ビューに画像をセット");
                imv.setImageBitmap(result);
            }
            // These run for null results too, so the spinner never stays up once this row's load
            // finishes.
            imv.setVisibility(View.VISIBLE);
            pbar.setVisibility(View.GONE);
        }
    }
}
