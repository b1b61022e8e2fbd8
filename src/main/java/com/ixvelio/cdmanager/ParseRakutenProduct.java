/*
 * Turns a product search JSON response into the same list-of-maps shape used for books. The first
 * map holds "count", and one map follows for each of the first hits entries in Products. Each
 * value comes from a top-level product field, from a ProductDetails entry picked by name, or from
 * a fixed value given through the key itself, such as the jan passed in. Optional image download
 * and the null-on-error rule work as in the book parser.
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
 * JSONを扱うクラス（楽天プロダクト用）
 *
 */
public class ParseRakutenProduct {
	// 画像 含む or 含まない
	public static final Boolean INCLUCE_IMAGE = true;
	public static final Boolean NOT_INCLUDE_IMAGE = false;

	private LinkedHashMap<String, Object> data;
    private ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
	
	/**
	 * jan is copied into every item unchanged. reSize "0" selects the small image URL, and any
	 * other value selects the medium one.
	 */
	public ParseRakutenProduct(String strJSON, Boolean isImage, String reSize, String jan){
		Map<String, String> search;
		Integer i;
		String str1;
		try {
			JSONObject mainJsonObject = new JSONObject(strJSON);
			JSONArray mainJsonArray = mainJsonObject.getJSONArray("Products");
			int count = Integer.valueOf(mainJsonObject.getInt("count"));
			int hits = Integer.valueOf(mainJsonObject.getInt("hits"));
			
			// ヘッダー情報を追加
			data = new LinkedHashMap<String, Object>();
			str1 = "count";
			data.put(str1, count);
			list.add(data);
			
			// ボディ情報を追加
			// 引用JSONデータのレイアウト
			// {"totalResults":2,
			//  "count":2,
			//  "Products":[
			//   "Product":{
			//     "productName":"productName-1",
			//     "makerName":"makerName-1",
			//     "makerUrl":"http://www.rakuten...",
			//     "productNo":"34416393",
			//     "releaseDate":"2012年11月07日",
			//     "smallImageUrl":"http://thu...l?_ex=64x64",
			//     "mediumImageUrl":"http://thu...?_ex=180x180",
			//     "productUrlPC":"http://vo...html",
			//     "productUrlMobile":"http://vo...html",
			//     "ProductDetails":[
			//      {"detail":{"name":"販売元","value":"株式会社ｘｘｘｘｘ"}},
			//      {"detail":{"name":"型番","value":"ACD-2314-000241"}},
			//      {"detail":{"name":"分類","value":"オーディオ"}},
			//      {"detail":{"name":"ジャンル1","value":"CD"}},
			//      {"detail":{"name":"ジャンル2","value":"邦楽"}},
			//      {"detail":{"name":"アーティスト","value":"artist-1"}},
			//      {"detail":{"name":"曲名","value":"playlist-1"}},
			//     ],
			//     "cdJacket":{
			//      "small":"https://costco.g..../jacket.png?128x128",
			//      "medium":"https://costco.g..../jacket.png?180x180",
			//      "large":"https://costco.g..../jacket.png"
			//     },
			//     "affiliateUrl":"https:/..."
			//   },
			//  ]
			// }
			for(i = 0 ; i < hits ; i++){
				JSONObject topJsonObject = mainJsonArray.getJSONObject(i);
				JSONObject productJsonObject = topJsonObject.getJSONObject("Product");
				// A product without ProductDetails throws, which sets the whole list to null.
				JSONArray productDetailsJsonArray = productJsonObject.getJSONArray("ProductDetails");
				
				data = new LinkedHashMap<String, Object>();
				
				// The prefix on each key decides where the value comes from. "/" looks the name up
				// in ProductDetails, "#" stores the text after it as is, so "#0" gives price "0",
				// and anything else is read from the product object.
				search = new HashMap<String, String>();
				search.put("productName", "title");
				search.put("*1", "title_kana");
				search.put("/アーティスト", "artist");
				search.put("*2", "artist_kana");
				search.put("makerName", "label");
				search.put("#" + jan, "jan");
				search.put("*3", "size");
				search.put("productNo", "maker_code");
				search.put("releaseDate", "sales_date");
				search.put("*4", "genre_id");
				search.put("*5", "genre_pname");
				search.put("*6", "genre_cname");
				search.put("/曲名", "playlist");
				search.put("#0", "price");
				search.put("productUrlPC", "url");
				search.put("affiliateUrl", "aff_url");
				search.put("タイアップ情報", "itemCaption");
				switch(reSize){
				case "0":
					search.put("smallImageUrl", "img_url");
					break;
				default:
					search.put("mediumImageUrl", "img_url");
					break;
				}
				
				for (Map.Entry<String, String> entry : search.entrySet()) {
					if(entry.getKey().startsWith("/")){
						// "/"で始まる文字列は、ProductDetails からキー項目を抽出。
						str1 = getDetail(productDetailsJsonArray, entry.getKey().substring(1));
					}else if(entry.getKey().startsWith("#")){
						// "#"で始まる文字列は、レイアウトに含まず独自に付加した項目
						str1 = entry.getKey().substring(1);
					}else{
						// レイアウト中のキーは、そのまま読み込み
						if(productJsonObject.has(entry.getKey())){
							// Keys with no prefix, including "*1" and "タイアップ情報", give "" when the
							// product lacks them instead of failing.
							str1 = productJsonObject.getString(entry.getKey());
						}else{
							str1 = "";
						}
					}
					// 値部分の加工
					if(entry.getValue().equals("playlist")){
						// The regex matches a backslash followed by n, the two characters
						// themselves, and replaces each with the platform line separator.
						str1 = str1.replaceAll("\\\\n", System.getProperty("line.separator"));
					}
					data.put(entry.getValue(), str1);
					switch(entry.getValue()){
					case "img_url":
						// The image is downloaded only when requested and a URL was found. A
						// failed download stores null under "image".
						if(isImage == ParseRakutenProduct.INCLUCE_IMAGE && !str1.isEmpty()){
							data.put("image", getUrlBitmap(str1));
						}
						break;
					}
				}
				
			    list.add(data);
			}
		} catch (Exception e) {
			// A null list signals a parse failure. Entries parsed before the error are dropped.
			list = null;
		}
	}
	
	public ArrayList<LinkedHashMap<String, Object>> getContent() {
        return list;
    }

	// URL の内容を BitMap化して返す
    private Bitmap getUrlBitmap(String imgUrl){
		URL url;
		HttpURLConnection urlConnection = null;
        try {
            url = new URL(imgUrl);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // Decoding finishes before finally disconnects. Any exception or out-of-memory error
            // yields null.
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
    
    // キー項目は "name"、値は "value"
    private String getDetail(JSONArray jsnArray, String keyName){
    	// Stays "" when no entry has the requested name or when reading the array fails partway.
    	String str = "";
    	JSONObject js1;
    	JSONObject js2;
		try {
			for(int i = 0 ; i < jsnArray.length() ; i++){
				js1 = jsnArray.getJSONObject(i);
				js2 = js1.getJSONObject("detail");
				// Stops at the first entry whose detail name matches, so a repeated name returns
				// its first value.
				if(js2.getString("name").equals(keyName)){
					str = js2.getString("value");
					break;
				}
			}
		} catch (Exception e) {
		}
		return str;
    }
}
