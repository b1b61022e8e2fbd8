/*
 * Turns a paged message JSON response into a list of maps. The first map holds "hits", which
 * becomes 0 on the last page or when nothing was found. After it comes one map per item with the
 * string fields id, date, url and min. Any parse error, including a missing field or fewer Items
 * than hits, makes getContent return null.
 */
package com.ixvelio.cdmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONを扱うクラス（メッセージ用）
 *
 */
public class ParseMsgData {
	private LinkedHashMap<String, Object> data;
    private ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
	
	public ParseMsgData(String strJSON){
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
			// For example, count 6, start 1 and hits 6 gives 6 <= 6, so hits is stored as 0 and no
			// further page is fetched. A larger count keeps the hits value.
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
			// {"count":6,
			//  "hits":6,
			//  "start":1,
			//  "Items":[
			//   {"id":"9",
			//    "date":"2014-06-13 13:04:49",
			//    "url":"https://www.google.co.jp/maps",
			//    "min":"22"},
			//   {"id":"8",
			//    "date":"2014-06-13 13:04:15",
			//    "url":"https://map.yahoo.co.jp",
			//    "min":"22"}
			//  ]}
			for(i = 0 ; i < hits ; i++){
				JSONObject topJsonObject = jsonArray.getJSONObject(i);
				data = new LinkedHashMap<String, Object>();
				
				// Each JSON field is stored under the same name. getString throws if any of the
				// four is missing, which discards the whole result.
				search = new HashMap<String, String>();
				search.put("id", "id");
				search.put("date", "date");
				search.put("url", "url");
				search.put("min", "min");
				
				for (Map.Entry<String, String> entry : search.entrySet()) {
					key = topJsonObject.getString(entry.getKey());
					data.put(entry.getValue(), key);
				}
				
			    list.add(data);
			}
		} catch (Exception e) {
			list = null;
		}
	}
	
	public ArrayList<LinkedHashMap<String, Object>> getContent() {
        return list;
    }
	
}
