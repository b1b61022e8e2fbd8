/*
 * Backs a list of web search results. addElement wraps each result's field map, registered flag
 * and mode in a WebElement and appends it; ClearData empties the list, and neither one notifies
 * the list view, so refreshing is left to the caller. getView reuses rows through a ViewHolder
 * kept as the row's tag and fills the texts from the map's keys. It then starts a
 * JancodeSearchImageAsyncLoader on every bind, and the loader matches its row by the URL placed in
 * the image view's tag.
 */
package com.ixvelio.cdmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class JancodeSearchAdapter extends BaseAdapter {
    private Context context;	// コンテキスト
	
	private LayoutInflater inflater;
	public DbHelper helper;
	
	/**
	 * Results in display order; the index in this list is both the row id and, plus one, the
	 * ordinal shown.
	 */
	private ArrayList<WebElement> items;
	
	public JancodeSearchAdapter(Context c ,DbHelper h,LayoutInflater inf){
		this.context = c;
		this.helper = h;
		this.inflater = inf;
		this.items = new ArrayList<WebElement>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is just the position, so it follows the item's place in the list and not the
		// item.
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
	    ViewHolder holder;
		WebElement element = (WebElement) getItem(pos);
		
	    // Inflating and looking up the children happens only for a fresh row. A recycled row
	    // brings its old holder and old contents, so every child below must be set again on each
	    // bind.
	    if (convertView == null) {
            holder = new ViewHolder();
	        // Inflated with no parent, so layout params from the layout's root element are not
	        // applied.
	        convertView = inflater.inflate(R.layout.view_item_web_search, null, false);
	    
            holder.waitbar = (ProgressBar) convertView.findViewById(R.id.WaitBar);
            holder.img	= (ImageView) convertView.findViewById(R.id.ImageThumb);
            holder.title	= (TextView)  convertView.findViewById(R.id.bookName);
            holder.etcInfo  = (TextView)  convertView.findViewById(R.id.etcInfo);
            holder.sort_number = (TextView) convertView.findViewById(R.id.sort_number);
            holder.status   = (ImageView)  convertView.findViewById(R.id.status);
            holder.inmode   = (TextView)  convertView.findViewById(R.id.inmode);
            holder.btn_shop   = (ImageButton)  convertView.findViewById(R.id.btn_shop);
            convertView.setTag(holder);
	    } else {
            holder = (ViewHolder) convertView.getTag();             
	    }

	    // The ordinal is 1-based, e.g. position 0 shows 1.
	    String strSortNum = String.valueOf(pos + 1);
	    holder.sort_number.setText(strSortNum);
	    // The title and price keys must be present, because their values are used directly. The
	    // other keys go through append, which writes a missing value as the text null.
	    LinkedHashMap ld = element.getData();
		holder.title.setText(ld.get("title").toString());
		StringBuilder info1 = new StringBuilder();
			// First line: artist, label, size and maker code, each pair separated by two
			// full-width spaces.
			info1.append(ld.get("artist") )
			.append("　　")
			.append(ld.get("label"))
			.append("　　")
			.append(ld.get("size"))
			.append("　　")
			.append(ld.get("maker_code"))
			.append("\n");
		String pric = (String)ld.get("price");
		if(pric.length() > 0)	{  // 空値のときは、価格情報を非表示にする
			// A non-empty price must be plain integer text for parseInt. The default-locale number
			// format then groups it, e.g. 2500 shows as 2,500 where commas group digits.
			int price = Integer.parseInt(pric);
		    NumberFormat nfnum = NumberFormat.getNumberInstance();
	        String formatPrice = nfnum.format(price);
			info1.append(convertView.getResources().getString(R.string.txt_websearch_price))
			.append(formatPrice);
		}
		// Second line: the optional price, then the sales date, then the caption on its own line.
		info1.append("　　")
			.append(ld.get("sales_date"))
			.append("\n")
			.append(ld.get("itemCaption"));
		holder.etcInfo.setText(info1.toString());
				
		// マイライブラリーに登録されているかどうかで、登録済みマークを表示する
		if(element.getIsRegisterd()){
		    holder.status.setVisibility(View.VISIBLE);
		}
		else{ 
		    holder.status.setVisibility(View.GONE);
		}
		
		// 検索モードを表示する
		holder.inmode.setText(element.getInmode());
		
		// 書籍画像は、デフォルトで、ダミー書籍画像を表示しておく
		holder.waitbar.setVisibility(View.VISIBLE);
		// The image stays hidden behind the wait bar until the loader reports back. The
		// placeholder is set now, so it is what shows if the load fails or never starts.
		holder.img.setVisibility(View.GONE);
		holder.img.setImageDrawable(context.getResources().getDrawable(R.mipmap.noimage));
		try {
			// A new loader starts on every bind; the URL is stored as the image tag first, so an
			// earlier loader of a recycled row finds another tag and leaves the view alone.
			holder.img.setTag(ld.get("img_url"));
			new JancodeSearchImageAsyncLoader(this,holder.img,holder.waitbar).execute((String) ld.get("img_url"));
		}
		catch(Exception e){
			  // If storing the tag or starting the loader throws, the wait bar goes away and the
			  // placeholder shows at once.
			  holder.waitbar.setVisibility(View.GONE);
		      holder.img.setVisibility(View.VISIBLE);
		}

		// 購入ボタンを非表示にする
		holder.btn_shop.setVisibility(View.GONE);
		
	    return convertView;
	}
	
    /**
     * Child views of one inflated row, looked up once and reused on every later bind of that row.
     */
    static class ViewHolder {
        TextView    sort_number;
        ImageView   status;
    	TextView    title;
    	TextView    etcInfo;
    	TextView   inmode;
        ImageView   img;
        ImageButton   btn_shop;
        String      url;
        ProgressBar waitbar;
    }
    
	public void ClearData(){
		items.clear();
	}

	/**
	 * Appends at the end, so the new row's ordinal is the previous count plus one; duplicate
	 * results become separate rows.
	 */
	public void addElement(LinkedHashMap<String,Object> ld,Boolean isRegisterd,String inMode){
		WebElement e = new WebElement(ld,isRegisterd,inMode);
		items.add(e);
	}

	/**
	 * A second loader that reads the URL stream directly and shows a cross image on failure
	 * instead of keeping the placeholder. It copies the image view's tag at construction, so the
	 * tag must already be set.
	 */
	class ImageGetTask extends AsyncTask<String, Void, Bitmap> {

		private String tag;
		private ImageView image;
		private ProgressBar progress;
		
		public ImageGetTask(ImageView image,ProgressBar progress) {
			this.image = image;
			this.progress = progress;
			this.tag = image.getTag().toString();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap;
			// Holding the context's lock means only one such download runs at a time, and a later
			// task for the same URL finds the bitmap the earlier task cached.
			synchronized (context) {
				try {
					bitmap = ImageCache.getImage(params[0]);
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeStream(new URL(params[0]).openStream());
						ImageCache.setImage(params[0], bitmap);
					}
				} catch (MalformedURLException e) {
					return null;
				} catch (IOException e) {
					return null;
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The result is used only if the view still carries the tag it had when this task was
			// created.
			if (tag.equals(image.getTag())) {
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				}else{
					image.setImageDrawable(context.getResources().getDrawable(R.drawable.book_search_x));
				}
				progress.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				
			}
		}
	}
}
