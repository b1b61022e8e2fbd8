/*
 * Turns a paged FAQ JSON response into a list of maps. The first map holds "hits", which is set to
 * 0 when no further page should be requested. After it comes one map per item, holding id with
 * title and date when mode is 1, or id with html otherwise. Any parse error leaves getContent
 * returning null.
 */
package com.ixvelio.cdmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONを扱うクラス（FAQ用）
 *
 */
public class ParseFaqData {
	private LinkedHashMap<String, Object> data;
    private ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
	
	public ParseFaqData(String strJSON, Integer mode){
		Map<String, String> search;
		Integer i;
		String key;
		try {
			JSONObject jsonObject = new JSONObject(strJSON);
			JSONArray jsonArray = jsonObject.getJSONArray("Items");
			int count = Integer.valueOf(jsonObject.getInt("count"));
			int hits = Integer.valueOf(jsonObject.getInt("hits"));
			int start = Integer.valueOf(jsonObject.getInt("start"));
			
			// ヘッダー情報を追加
			data = new LinkedHashMap<String, Object>();
			// With count 2, start 1 and hits 2, 2 <= 1+2-1 holds, so hits is stored as 0 and no
			// next page is requested. With count 50, start 1 and hits 20, it stores 20.
			if((hits == 0) || (count > 0 && count <= start + hits - 1)){
				// 最終ページなので次ページなし
				// または件数がヒット件数より小さいので次ページは取らない
				key = "hits";
				data.put(key, 0);
			}else{
				key = "hits";
				data.put(key, hits);
			}
			list.add(data);
			
			// ボディ情報を追加
			// 引用JSONデータのレイアウト
			// {"count":2,
			//  "hits":2,
			//  "start":1,
			//  "Items":[
			//   {"id":"7",
			//    "date":"2015-10-21 09:00:00",
			//    "title":"title-1",
			// 	  "html":"html-1-1<br />html-1-2"},
			//   {"id":"6",
			//    "date":"2015-10-19 12:00:00",
			//    "title":"title-2",
			// 	  "html":"html-2-1<br />html-2-2"}
			//  ]}
			for(i = 0 ; i < hits ; i++){
				JSONObject topJsonObject = jsonArray.getJSONObject(i);
				data = new LinkedHashMap<String, Object>();
				// The map is a HashMap, so the keys go into each item's map in hash order, not in
				// the order they are put here.
				search = new HashMap<String, String>();
				search.put("id", "id");
				if(mode == 1){
					search.put("title", "title");
					search.put("date", "date");
				}else{
					search.put("html", "html");
				}
				for (Map.Entry<String, String> entry : search.entrySet()) {
					key = topJsonObject.getString(entry.getKey());
					data.put(entry.getValue(), key);
				}
				list.add(data);
			}
		} catch (Exception e) {
			// A null list tells callers that parsing failed. Items already added are dropped.
			list = null;
		}
	}
	
	public ArrayList<LinkedHashMap<String, Object>> getContent() {
        return list;
    }
	
}
