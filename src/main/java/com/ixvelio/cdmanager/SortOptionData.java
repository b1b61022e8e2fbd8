/*
 * Builds the list of sortable record columns, merges in each column's saved position and direction
 * from SharedPreferences, and turns the result into an SQL ORDER BY clause. The constructor runs
 * loadData, which fills orgData through createInitialData and addData and then overrides each
 * element's defaults with stored values. A TreeMap keyed by position orders the elements into
 * resultData. Because loadData ends by nulling orgData, ReloadData rebuilds the list on every
 * call. saveData stores the order of whatever list it is given, so an edited copy of getData can
 * be written back.
 */
package com.ixvelio.cdmanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class SortOptionData {

	Context context;
	private ArrayList<SortElement> orgData;
	private ArrayList<SortElement> resultData;
	
	private final String FILE_NAME="sort.dat";
	private final String KEY_SORT="SKEY_1_";
	private final String KEY_ORDER ="SKEY_2_";
	
	public SortOptionData(Context context)
	{
		this.context = context;
		loadData();
	}
	
	public ArrayList<SortElement> getData()
	{
		return resultData;
	}
	
	private void loadData()
	{
		orgData = new ArrayList<SortElement>();
		resultData = new ArrayList<SortElement>();
		
		createInitialData();
				
		Integer sortId;
		Integer id;
		SharedPreferences pref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		Map<Integer, SortElement> map = new TreeMap<Integer, SortElement>();
		for(SortElement e : orgData)
		{
			id = e.getId();
			// A missing key yields -1, so the element keeps its default position from
			// createInitialData (11 to 25).
			sortId = pref.getInt(KEY_SORT + id, -1);
			if(sortId < 0)
				sortId = e.getSortId();
			
			// Positions must be unique TreeMap keys; a clash moves the element down. Example:
			// saved positions run 1 to 15, so a column with no saved value and default 12 collides
			// with saved 12 and becomes 13, or the first free value after it.
			while(map.containsKey(sortId))
				sortId ++;
			
			e.setSortId(sortId);
			// Direction defaults to 0 (ascending); getOrderBySql treats 1 as descending.
			e.setOrder(pref.getInt(KEY_ORDER + id, 0));
			map.put(sortId, e);
		}
		
		// TreeMap iterates keys in ascending order, so resultData lists elements by position.
		resultData.clear();
		for (Map.Entry<Integer, SortElement> e : map.entrySet()) {
			resultData.add(e.getValue());
		}
		
		orgData.clear();
		orgData = null;
	}
	
	public void ReloadData()
	{
		if(orgData == null)
			loadData();
	}
	
	/**
	 * Returns 1 on success and -1 if an exception is thrown while writing; apply commits to memory
	 * at once and writes to disk in the background.
	 */
	public Integer saveData(ArrayList<SortElement> data)
	{
		Integer result = -1, sId;
		try
		{
			int id;
			SharedPreferences.Editor edit = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
			// Positions are stored 1-based in list order, so loadData reproduces this order and,
			// with saved values below the defaults, places saved columns first.
			sId = 1;
			for(SortElement e : data)
			{
				id = e.getId();
				edit.putInt(KEY_SORT + id, sId );
				sId ++;
				edit.putInt(KEY_ORDER + id, e.getOrder());
			}
			edit.apply();
			result = 1;
		}
	    catch (Exception e)
	    {
	        result = -1;
	    }
		
		return result;
	}
	
	/**
	 * Joins every element's column in list order, adding DESC when its order is 1. Example:
	 * "artist_kana,sales_date DESC". An empty list gives an empty string.
	 */
	public String getOrderBySql()
	{
		StringBuilder result = new StringBuilder();
		for(SortElement e : resultData)
		{
			if(result.length() > 0)
				result.append(",");
			result.append(e.getColumn());
			if(e.getOrder() == 1)
				result.append(" DESC");
		}
		
		return result.toString();
	}
		
	private void createInitialData()
	{
		// Normalizes the kana title for sorting: drops spaces and maps small kana to full-size ones
		LinkedHashMap<String, String> converter = new LinkedHashMap<String, String>();
		converter.put("　", "");
		converter.put(" ", "");
		converter.put("-", "ー");
		converter.put("っ", "つ");
		converter.put("ゃ", "や");
		converter.put("ゅ", "ゆ");
		converter.put("ょ", "よ");
		converter.put("ッ", "ツ");
		converter.put("ャ", "ヤ");
		converter.put("ュ", "ユ");
		converter.put("ョ", "ヨ");
		converter.put("ぁ", "あ");
		converter.put("ぃ", "い");
		converter.put("ぅ", "う");
		converter.put("ぇ", "え");
		converter.put("ぉ", "お");
		converter.put("ァ", "ア");
		converter.put("ィ", "イ");
		converter.put("ゥ", "ウ");
		converter.put("ェ", "エ");
		converter.put("ォ", "オ");

		// Each entry wraps the previous expression in another replace call, so the first inserted
		// pair is innermost and applied first; LinkedHashMap keeps that insertion order.
		String key = "upper(title_kana)";
		String value = "";
		for (Map.Entry<String, String> con : converter.entrySet())
		{
			value = con.getValue();
			key = "replace(" + key + "," + "'" + con.getKey() + "'" + "," + "'" + value + "'" + ")";
		}	
		
		// Arguments are id, column expression, label resource, default position and default
		// direction; the default positions set the order when nothing has been saved.
		addData(140, "artist_kana", R.string.book_artist_kana, 11, 0);
		addData(114, key, R.string.book_title_kana_sub, 12, 0);
		addData(200, "sales_date", R.string.book_sales_date, 13, 0);
		addData(120, "jan", R.string.book_jan, 14, 0);
		
		
		addData(100, "title", R.string.book_title, 15, 0);
		// Sorts on the first five characters of the title after spaces are removed; SQL substr
		// counts from 1.
		addData(104, "substr(replace(replace(title,'　',''),' ',''), 1, 5)", R.string.book_title_sub, 16, 0);
		addData(110, "title_kana", R.string.book_title_kana, 17, 0);
		addData(130, "artist", R.string.book_artist, 18, 0);
		addData(150, "label", R.string.book_label, 19, 0);
		addData(160, "size", R.string.book_size, 20, 0);
		addData(170, "maker_code", R.string.book_maker_code, 21, 0);
		addData(180, "price", R.string.book_price, 22, 0);
		addData(190, "inmode", R.string.book_inmode, 23, 0);
		addData(210, "c_dtm", R.string.book_create_date, 24, 0);
		addData(220, "bdate", R.string.book_bdate, 25, 0);				
		
	}
	
	/**
	 * The display name is resolved from resources here, so the list carries readable labels for
	 * the adapter.
	 */
	private void addData(int id, String column, int resId, int sortId, int order)
	{
		String name = context.getResources().getString(resId);
		SortElement e = new SortElement(id, column, name, sortId, order);
		orgData.add(e);
	}
}
