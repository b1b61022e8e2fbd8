/*
 * Feeds string pairs to a spinner. It shows each pair's second value in both the closed view and
 * the drop-down, while getKey returns the first value, so callers can show labels and store keys.
 * Rows come from the base ArrayAdapter with the given resource, which must produce a TextView
 * because each row is cast to one. getList hands back the same list object the constructor
 * received.
 */
package com.ixvelio.cdmanager;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * スピナーで選択された項目の「キー」と「値」を扱うためのクラス
 *
 */
public class KeyValuePairAdapter extends ArrayAdapter<Pair<String, String>> {
	private ArrayList<Pair<String, String>> _list; 
	/**
	 * コンストラクタ
	 */
	public KeyValuePairAdapter(Context context, int textViewResourceId,
			ArrayList<Pair<String, String>> objects) {
		super(context, textViewResourceId, objects);
		this._list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class's view is reused and only its text is replaced, e.g. the pair ("01",
		// "Pop") shows Pop.
		TextView label = (TextView) super.getView(position, convertView, parent);
		Pair<String, String> item = getItem(position);
		label.setText(item.second);
		return label;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView label = (TextView) super.getDropDownView(position,
				convertView, parent);
		Pair<String, String> item = getItem(position);
		label.setText(item.second);
		return label;
	}

	/**
	 * 選択された項目の「キー」を取得する
	 */
	public String getKey(int position) {
		// Uses the position the spinner reports, e.g. the pair ("01", "Pop") at position 0 gives
		// 01.
		Pair<String, String> item = getItem(position);
		return item.first;
	}
	
	public ArrayList<Pair<String, String>> getList(){
		return _list;
	}
}
