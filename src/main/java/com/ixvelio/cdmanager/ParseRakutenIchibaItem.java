package com.ixvelio.cdmanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONを扱うクラス（楽天市場アイテム用）
 *
 */
public class ParseRakutenIchibaItem {
	// JANコード
	private String jan;
    
	public ParseRakutenIchibaItem(String strJSON){
		jan = "";
		try {
			JSONObject mainJsonObject = new JSONObject(strJSON);
			JSONArray mainJsonArray = mainJsonObject.getJSONArray("Items");
			int hits = Integer.valueOf(mainJsonObject.getInt("hits"));
			Iterator<String> it;
			String str1;
			String jancode;
			
			// 引用JSONデータのレイアウト
			// {"hits":30,
			//  "Items":[
			//   {"Item":{
			//     "itemName":"itemName-1",
			//     "itemUrl":"http://hoste...",
			//     "itemPrice":6364,
			//     "catchcopy":"catchcopy-1",
			//     "shopName":"shopName-1",
			//     "shopUrl":"http://hoste...",
			//     "itemCode":"shopName-1:1085",
			//     "itemCaption":"itemCaption-1",
			//     "imageFlag":1,
			//     "smallImageUrls":
			//      [{"imageUrl":"http://thu...png?_ex=64x64"},
			//       {"imageUrl":"http://thu...png?_ex=64x64"},
			//       {"imageUrl":"http://thu...png?_ex=64x64"}],
			//     "mediumImageUrls":
			//      [{"imageUrl":"http://thu...png?_ex=64x64"},
			//       {"imageUrl":"http://thu...png?_ex=64x64"}],
			//     "availability":1,
			//     "taxFlag":1,
			//     "postageFlag":1,
			//     "creditCardFlag":1,
			//     "shopOfTheYearFlag":0,
			//     "affiliateUrl":"http://h...html"
			//   }},
			//   {"Item":{
			//     ・・・・
			//   }}
			//  ]}
			
			for(Integer i = 0 ; (i < hits) && jan.equals("") ; i++){
				JSONObject topJsonObject = mainJsonArray.getJSONObject(i);
				JSONObject itemJsonObject = topJsonObject.getJSONObject("Item");
				
				it = itemJsonObject.keys();
				while(it.hasNext()){
					str1 = it.next();
					jancode = getJancode(itemJsonObject.getString(str1));
					if(!jancode.equals("")){
						jan = jancode;
						break;
					}
				}
			}
		} catch (Exception e) {
			jan = "";
		}
	}
	
	public ArrayList<LinkedHashMap<String, Object>> getContent() {
		ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
		LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("jan", jan);
		list.add(data);
        return list;
    }

	/**
	 * First looks for a 13-digit run within 30 characters after "JAN" or "EAN" (case-insensitive);
	 * failing that, takes the first 13-digit run in the whole text that starts with 4.
	 */
	private String getJancode(String str){
		String[] key = {"JAN", "EAN"};
		// The non-digits on both sides stop longer numbers from matching, but a code at the very
		// start or end of the text is not found. The trailing one is only looked at, not taken, so
		// it can lead the next match.
		Pattern p = Pattern.compile("([^0-9]+)(\\d{13})(?=[^0-9])");
		Matcher m;
		int i, j;
		String str1;
		String str2 = "";
		// キーワード位置から検索する文字数
		final int SEARCH_LENGTH = 30;
		
		for(i = 0 ; i < key.length ; i++){
			str1 = key[i];
			j = 0;
			while((j = str.toUpperCase().indexOf(str1, j)) >= 0){
				m = p.matcher(str.substring(j, Math.min(j + SEARCH_LENGTH, str.length())));
				if (m.find()) {
					str2 = m.group(2);
					return str2;
				}
				// Skips ahead past this hit so the search continues with the next occurrence.
				j = j + 4;
			}
		}

		m = p.matcher(str);
		while(m.find()){
			str2 = m.group(2);
			if(str2.substring(0, 1).equals("4")){
				return str2;
			}
		}
		
		return "";
	}
}
