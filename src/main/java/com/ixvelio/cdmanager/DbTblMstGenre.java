/*
 * Keeps a genre master table that is filled once from the genre.json asset and read back as picker
 * lists. createInitialData counts the rows and, only on an empty table, calls create_data, which
 * parses the asset as a JSON array and inserts one row per object through addrec on the database
 * it was handed. getGenreList selects one level's genres whose gid starts with a given prefix,
 * placing a blank pair first, and findRownumInList turns a gid back into its position in such a
 * list.
 */
package com.ixvelio.cdmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*___________________________________________
 * ジャンル一覧
 ==========================================*/
public class DbTblMstGenre extends DbTblBase {
	public static String TBL_NAME = "dat_genre";

	// ジャンルのレベルと桁数
	public final int GENRE_LEVEL_PARENT = 2;
	public final int GENRE_LEVEL_CHILD = 3;
	public final int GENRE_LENGTH_PARENT = 6;
	public final int GENRE_LENGTH_CHILD = 9;

	/*################################*/
	//// コンストラクタ
	/*################################*/
	public DbTblMstGenre(Context con,DbHelper helper) {
		super(con, helper);
	}
	@Override
	public String TableName() {
		return TBL_NAME;
	}

	@Override
	protected void createColumnData() {
		columns.put("_id", "integer primary key autoincrement"); // ID

		columns.put("gid", "text not null");          // ジャンルID
		columns.put("name", "text not null");          // ジャンル表示名
		columns.put("level", "integer not null");        // ジャンルレベル
		columns.put("yb_str01", "text DEFAULT ''");    // 備考・文字列
		columns.put("yb_str02", "text DEFAULT ''");    // 備考・文字列
		columns.put("yb_int01", "text DEFAULT 0");    // 備考・整数
		columns.put("yb_int02", "text DEFAULT 0");    // 備考・整数
		columns.put("yb_real", "real   DEFAULT 0.0");  // 備考・実数
		
	}
	@Override
	protected List<String> getUsingColumns() {
		//// 利用カラム定義
		List<String> arrColumn = super.getUsingColumns();
    	arrColumn.add("_id");
		arrColumn.add("gid");
		arrColumn.add("name");
		arrColumn.add("level");
		arrColumn.add("yb_str01");
		arrColumn.add("yb_str02");
		arrColumn.add("yb_int01");
		arrColumn.add("yb_int02");
		arrColumn.add("yb_real");
		return arrColumn;
	}

	@Override
	public void createInitialData() {
		SQLiteDatabase db;
		try {
			db = helper.getWritableDatabase();
        } catch (Exception de) {
        	return;
        }
		try {
			String sql;
			sql  = "SELECT COUNT(*) FROM "+ TBL_NAME;
			// The cursor is closed in the inner finally even when counting or seeding throws; the
			// early return still passes through the outer finally that closes the database.
			Cursor cursor = null;
			try {
				cursor =  db.rawQuery(sql, null);
				cursor.moveToFirst();
				int cnt =cursor.getInt(0);
				if(cnt==0){
					this.create_data(db);
				}
			} catch(Exception e){
				return;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} finally {
			db.close();
		}		
	}
	
	//// ↓↓↓固有メソッド
    private void create_data(SQLiteDatabase db_c) {

		//添付データからテーブルデータ作成
		try {
			// JSON 文字列取得
			String json_text = getStringFromAssets("genre.json");
			// JSONParser作成
			JSONArray json_array = new JSONArray(json_text);
			// JSONArray から JSONObjectを取得しAddrec
			for (int i = 0; i < json_array.length(); i++) {
				// Each object must carry booksGenreId, booksGenreName and genreLevel; a
				// JSONException ends the loop silently and, with no transaction here, rows already
				// inserted stay. Empty asset text fails to parse, so nothing is inserted.
				JSONObject json_item = json_array.getJSONObject(i);
				addrec(db_c,
						json_item.getString("booksGenreId"),
						json_item.getString("booksGenreName"),
						json_item.getInt("genreLevel")
						);
			}
		}  catch (JSONException e) {
		} catch (Throwable e1) {
			// Errors other than JSONException reach the caller.
			throw e1;
		}
		
	} // create

	/*########################################
	 * getStringFromAssets()．テキストファイル読み込み
	 * パラメータ/* 指定されたAssetsのテキストファイル 
	 * return/* JSONテキスト
	 ========================================*/
	private String getStringFromAssets(String json_fname){
		
		// AssetManagerを取得
	    AssetManager as = con.getAssets();
	    // The buffer is sized from available() and filled by a single read, then decoded with the
	    // platform default charset; an IOException yields an empty string.
	    InputStream is;
	    try {
	      // Assets内の指定ファイルを取得
	      is = as.open(json_fname);
	      // InputStreamのサイズを取得
	      byte[] buf = new byte[is.available()];
	      // InputStreamをbyte[]に読み込み
	      is.read(buf);
	      is.close();
	 
	      // byte[]を文字列に変換
	      return new String(buf);
	    } catch (IOException e) {
	      // 例外が起きたら空文字を返す
	      return "";
	    }
	}
	
	/*########################################
	 * addrec().テーブル新規データ追加
	 * 
	========================================*/
	private long addrec(SQLiteDatabase db,
			String gid,
			String name,
			int genre_level
			) {
		// Returns the new row id, or -1 when insert fails.
		ContentValues values = new ContentValues();

		values.put("gid", gid);
		values.put("name", name);
		values.put("level", genre_level);
		
		// new データ作成
		long db_id;
		db_id = db.insert(TBL_NAME, null, values );
		
		return db_id;
	}

	/**
	 * ピッカー生成用のリストを作成
	 * @param level 
	 * @param parent_no
	 * @return
	 */
	public ArrayList<Pair<String, String>> getGenreList(
			int level,
			String parent_no) {
		SQLiteDatabase db;
		ArrayList<Pair<String, String>> ret_list = new ArrayList();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT gid, name");
		
		try {
			db = helper.getReadableDatabase();
		} catch(Exception de) {
			return ret_list;
		}

		// Compares the first parent_no.length() characters of gid: at the given level, parent_no
		// "12" matches "1201" and "1299" but not "1301".
		sb.append(" FROM " + TBL_NAME)
			.append(" WHERE level=" + String.valueOf(level))
			.append("   AND substr(gid, 1, " + parent_no.length() + ") = ?")
			.append(" ORDER BY gid");
		try {
			Cursor cursor = db.rawQuery(sb.toString(), new String[] { parent_no });
			// Added before any row, so position 0 is the empty choice whenever the query is
			// attempted; if the database cannot be opened the list comes back empty without it.
			ret_list.add(new Pair ("",""));
			while (cursor.moveToNext()) {
				String key = cursor.getString(0);
				String val = cursor.getString(1);
				ret_list.add(new Pair (key,val));
			}
			cursor.close();
		} catch(Exception e) {
		}finally{
			db.close();
		}
		return ret_list;
	}

	/**
	 * 選択リスト内のレコード号数を取得する
	 * @param list
	 * @param find_str
	 * @return 見つかったレコードNO・０～（見つからない場合-１)
	 */
	public int findRownumInList(
			ArrayList<Pair<String, String>> list,
			String find_str) {
		// Returns the first index whose key equals find_str; in a getGenreList list a found genre
		// sits at 1 or later, while an empty find_str matches the blank entry at 0.
		for(int i=0; i < list.size(); i++) {
			if (list.get(i).first.equals(find_str)) {
				return i;
			}
		}
		return -1;
	}
	
}
