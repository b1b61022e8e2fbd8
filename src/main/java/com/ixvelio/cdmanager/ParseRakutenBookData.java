/*
 * Turns a book search JSON response into a list of maps. The first map holds the total "count".
 * After it comes one map per entry in Items, for the first hits entries, with fields renamed to
 * local keys. The image URL size is chosen by reSize, and when isImage is INCLUCE_IMAGE the
 * picture is downloaded into the "image" key. Any missing field or failure sets the list to null.
 */
package com.ixvelio.cdmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONを扱うクラス（楽天ブックス用）
 *
 */
public class ParseRakutenBookData {
	// 画像 含む or 含まない
	public static final Boolean INCLUCE_IMAGE = true;
	public static final Boolean NOT_INCLUDE_IMAGE = false;
    
	private LinkedHashMap<String, Object> data;
    private ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
	
	/**
	 * reSize "0" picks the small image URL, "1" the medium one, and any other value the large one.
	 * Downloading images makes this constructor do network I/O for each item, so it must not run
	 * on the UI thread.
	 */
	public ParseRakutenBookData(String strJSON, Boolean isImage, String reSize){
		Map<String, String> search;
		Integer i;
		String key;
		String str1;
		try {
			JSONObject mainJsonObject = new JSONObject(strJSON);
			JSONArray mainJsonArray = mainJsonObject.getJSONArray("Items");
			int count = Integer.valueOf(mainJsonObject.getInt("count"));
			// The loop reads hits entries from Items, so Items must have at least that many or
			// parsing fails.
			int hits = Integer.valueOf(mainJsonObject.getInt("hits"));
			
			// ヘッダー情報を追加
			data = new LinkedHashMap<String, Object>();
			key = "count";
			data.put(key, count);
			list.add(data);
			
			// ボディ情報を追加
			// 引用JSONデータのレイアウト
			// {"count":93,
			//  "Items":[
			//   {"Item":{
			//     "title":"title-1",
			//     "artistName":"artist-1",
			// 	   "label":"エイベックス（株）",
			// 	   "size":"単行本",
			// 	   "booksGenreId":"000218;684924021;683187011;683244011;683357015",
			// 	   "salesDate":"2012年11月07日",
			// 	   "itemPrice":6364,
			// 	   "itemUrl":"http://hoste...",
			// 	   "affiliateUrl":"https://...",
			// 	   "smallImageUrl":"http://img...",
			// 	   "mediumImageUrl":"http://img...",
			// 	   "largeImageUrl":"http://img..."
			//   }},
			//   {"Item":{
			//   }}
			//  ]}
			for(i = 0 ; i < hits ; i++){
				JSONObject topJsonObject = mainJsonArray.getJSONObject(i);
				JSONObject bookJsonObject = topJsonObject.getJSONObject("Item");
				data = new LinkedHashMap<String, Object>();
				
				// Keys are the JSON field names and values are the names stored in the map. Every
				// listed field must be present, since getString throws on a missing one.
				search = new HashMap<String, String>();
				search.put("title", "title");
				search.put("titleKana", "title_kana");
				search.put("jan", "jan");
				search.put("artistName", "artist");
				search.put("artistNameKana", "artist_kana");
				search.put("label", "label");
				search.put("size", "size");
				search.put("makerCode", "maker_code");
				search.put("booksGenreId", "genre_id");
				search.put("playList", "playlist");
				search.put("salesDate", "sales_date");
				search.put("itemPrice", "price");
				search.put("itemUrl", "url");
				search.put("affiliateUrl", "aff_url");
				search.put("itemCaption", "itemCaption");
				switch(reSize){
				case "0":
					search.put("smallImageUrl", "img_url");
					break;
				case "1":
					search.put("mediumImageUrl", "img_url");
					break;
				default:
					search.put("largeImageUrl", "img_url");
					break;
				}
				
				for (Map.Entry<String, String> entry : search.entrySet()) {
					str1 = bookJsonObject.getString(entry.getKey());
					switch(entry.getValue()){
					case "playlist":
						// Turns the "###" separators between tracks into line breaks.
						str1 = str1.replace("###", "\n");
						break;
					case "genre_id":
						// Keeps only the part before the first "/", e.g. "001/002" becomes "001".
						// A value with no "/" is kept whole.
						String[] ary = str1.split("/");
						if(ary.length > 1){
							str1 = ary[0];
						}
						break;
					}
					data.put(entry.getValue(), str1);
					switch(entry.getValue()){
					case "img_url":
						// The image is fetched only when requested and the URL is not empty. A
						// failed download stores null under "image".
						if(isImage == ParseRakutenBookData.INCLUCE_IMAGE && !str1.isEmpty()){
							data.put("image", getUrlBitmap(str1));
						}
						break;
					}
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

	// URL の内容を BitMap化して返す
    private Bitmap getUrlBitmap(String imgUrl){
		// Opens a connection, decodes the response into a Bitmap and disconnects. Any exception or
		// out-of-memory error is printed and null is returned.
		URL url;
		HttpURLConnection urlConnection = null;
        try {
            url = new URL(imgUrl);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // The stream is fully decoded before the finally block disconnects, so the Bitmap does
            // not depend on the open connection.
            return BitmapFactory.decodeStream(urlConnection.getInputStream());
        } catch (OutOfMemoryError e) { 
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
