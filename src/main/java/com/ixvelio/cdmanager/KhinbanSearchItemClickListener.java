/*
 * Passes a tapped search result row on to one registered callback. It reads the WebElement at that
 * position from the adapter and the bitmap the row's thumbnail is showing, then hands both over
 * with the position. Setting a listener replaces any earlier one, and removing it makes taps do
 * nothing.
 */
package com.ixvelio.cdmanager;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.EventListener;

public class  KhinbanSearchItemClickListener implements AdapterView.OnItemClickListener {
	private KhinbanSearchAdapter adapter;
	private BookAddListenerInterface bookAddlistener = null;

	public KhinbanSearchItemClickListener(KhinbanSearchAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WebElement e = (WebElement) adapter.getItem(position);
		ImageView imv = ((ImageView)view.findViewById(R.id.ImageThumb));
		// The thumbnail must hold a BitmapDrawable. What the listener receives is whatever is
		// shown at tap time, which may be the placeholder while loading is still running.
		BitmapDrawable bmd = (BitmapDrawable)imv.getDrawable();
		Bitmap bmp = bmd.getBitmap();

		if(bookAddlistener != null){
			bookAddlistener.addBookData(e,position,bmp);
		}
	}
	public void setBookAddListener(BookAddListenerInterface listener){
		this.bookAddlistener = listener;
	}
	public void removeBookAddListener(){
		this.bookAddlistener = null;
	}
	
	/**
	 * Receives the tapped element, its position in the list and the thumbnail's current bitmap.
	 */
	public interface BookAddListenerInterface extends EventListener {
		abstract void addBookData(WebElement elem,int position,Bitmap bmp);
	}
}
