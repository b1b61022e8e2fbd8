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
 * Background loader for a result row's thumbnail, with the image cache checked first.
 */
public class JancodeSearchImageAsyncLoader extends AsyncTask<String, Void, Bitmap> {
	 
	private JancodeSearchAdapter adapter; // アダプター
    private ProgressBar pbar;
    private ImageView imv;
    private String tag;
	
	public JancodeSearchImageAsyncLoader(JancodeSearchAdapter c, ImageView iv,ProgressBar pb) {
		adapter = c;
		this.pbar = pb;
		this.imv = iv;
		// The view's tag must already hold the item's URL, as getView sets it, or this throws.
		this.tag = iv.getTag().toString();
	}
	
	// バックグラウンド処理
	@Override
	public Bitmap  doInBackground(String... params) {
		Bitmap bitmap = null;
		// Locks on the adapter, so loaders for one adapter download one at a time.
		synchronized (adapter) {
	        //画像読み込み(通常通りの読み込み処理)
			try {
				String imageUrl = params[0];
				bitmap = ImageCache.getImage(imageUrl);
				if (bitmap == null) {
					HttpURLConnection conn = null;
					try {
			            conn = (HttpURLConnection)new URL(imageUrl).openConnection();
			            conn.setDoInput(true);
			            conn.connect();
			            InputStream inputStream = conn.getInputStream();
			            bitmap = BitmapFactory.decodeStream(inputStream);
						ImageCache.setImage(params[0], bitmap);
					} catch(OutOfMemoryError e){
					 	e.printStackTrace();
					} 
					catch (Exception e) {
			            e.printStackTrace();
				    } finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
				Log.d("ListViewTest", "画像読み込み完了");	
			}
			catch(Exception e){
				Log.d("ListViewTest", "画像読み込みタスクで例外発生：" + e.toString());
				return null;
			}
		}
		return  bitmap;
	}
	
	/** 読み込んだ画像をビューにセットする */ 
	@Override
	protected void   onPostExecute(Bitmap bmp) {
		// A row rebound to another item since the load started is left alone. On failure the wait
		// bar is hidden and the placeholder the adapter set is shown.
		if (tag.equals(imv.getTag())) {
			if( bmp != null ){
				Log.d("ListViewTest", "ビューに画像をセット");
				imv.setImageBitmap(bmp);
			}
			imv.setVisibility(View.VISIBLE);
			pbar.setVisibility(View.GONE);
		}
	}
}
