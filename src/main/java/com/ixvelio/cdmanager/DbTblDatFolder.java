/*
 * Stores folders as a tree in one table, each row naming its parent through parent_id, and every
 * upward climb stops at a negative parent_id or a missing row. Name, path and ancestor lookups
 * climb that chain one query per level, while deletion walks it downwards inside one transaction,
 * removing each folder's books from the book table before the folder rows themselves. Every method
 * that touches the database opens it from helper and closes it before returning, except
 * changeParent, which works on a database the caller supplies and leaves open. A search method
 * joins books to folders to list the folders holding books with similar artist or title text.
 */
package com.ixvelio.cdmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/*___________________________________________
 * フォルダデータテーブル
 ==========================================*/
public class DbTblDatFolder extends DbTblBase {
	/**
	 * Separator put before every folder name by getPathFromId, and returned alone as the path when
	 * no folder row is found.
	 */
	public static final String SEP_DIR = "/";
	public static String TBL_NAME = "dat_folder";
	
	/*################################*/
	//// コンストラクタ
	/*################################*/
	public DbTblDatFolder(Context con, DbHelper helper) {
		super(con, helper);
	}
	@Override
	public String TableName() {
		return TBL_NAME;
	}

	@Override
	protected void createColumnData() {
		columns.put("_id", "integer primary key autoincrement");    // ID
		columns.put("parent_id", "integer not null");  // 親フォルダID
		columns.put("name", "text not null");          // フォルダ表示名
		columns.put("sort_id", "integer DEFAULT 0");   // ソートID
		columns.put("img", "blob");                    // フォルダ画像
		columns.put("yb_str01", "text DEFAULT ''");    // 備考・文字列
		columns.put("yb_str02", "text DEFAULT ''");    // 備考・文字列
		columns.put("yb_int01", "integer DEFAULT 0");  // 備考・整数
		columns.put("yb_int02", "integer DEFAULT 0");  // 備考・整数
		columns.put("yb_real", "real   DEFAULT 0.0");  // 備考・実数
		columns.put("c_dtm", "text DEFAULT ''");       // フォルダ作成日時
	}
	@Override
	protected List<String> getUsingColumns() {
		//// 利用カラム定義
		List<String> arrColumn = super.getUsingColumns();
    	arrColumn.add("_id");
		arrColumn.add("parent_id");
		arrColumn.add("name");
		arrColumn.add("sort_id");
		arrColumn.add("img");
		arrColumn.add("yb_str01");
		arrColumn.add("yb_str02");
		arrColumn.add("yb_int01");
		arrColumn.add("yb_int02");
		arrColumn.add("yb_real");
		arrColumn.add("c_dtm");
		return arrColumn;
	}

	/**
	 * Seeds the table only when it holds no rows; create_data adds nothing, so the table starts
	 * empty. Failures to open or query are swallowed, and the finally block still closes the
	 * database.
	 */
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
			try {
				Cursor cursor =  db.rawQuery(sql, null);
				cursor.moveToFirst();
				int cnt =cursor.getInt(0);
				if(cnt==0){
					this.create_data(db);
				}
				cursor.close();
			} catch(Exception e){
				return;
			}
		} finally {
			db.close();
		}		
	}
	
	//// ↓↓↓固有メソッド
	private void create_data(SQLiteDatabase db_c) {
	} // create
	
	/**
	 * Returns the parent_id stored on row self_id, or -1 when that row is absent or the database
	 * cannot be opened or queried.
	 */
	public long getParentParentId(long self_id){
		long ret_id = -1;
		SQLiteDatabase db;
		try {
			db = helper.getReadableDatabase();
		} catch(Exception de) {
			return ret_id;
		}
		try {
			String sql  = "SELECT parent_id FROM " + TBL_NAME + " WHERE _id=" + self_id;

			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()==true) {
				ret_id = cursor.getLong(0);
			}
			cursor.close();
		} catch(Exception e) {
			return ret_id;
		}finally{
			db.close();
		}
		return ret_id;
    }
	
	/**
	 * フォルダ名を取得
	 * @param folder_id
	 * @return
	 */
	public String getFolderName(long folder_id){
		// Empty both when the id has no row and when the database fails, so callers cannot tell
		// these cases apart.
		String ret_str = "";
		SQLiteDatabase db;
		try {
			db = helper.getReadableDatabase();
		} catch(Exception de) {
			return ret_str;
		}
		try {
			String sql  = "SELECT name FROM " + TBL_NAME + " WHERE _id=" + folder_id;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()==true) {
				ret_str = cursor.getString(0);
			}
			cursor.close();
		} catch(Exception e) {
			return ret_str;
		}finally{
			db.close();
		}
		return ret_str;
    }
	
	/**
	 * 階層形式でフォルダ名をListとして取得
	 * @param fromdir_id
	 * @return LinkedHashMap<String, Long>
	 */
	public LinkedHashMap<String, Long> getPathListFromId(long fromdir_id){
		LinkedHashMap<String, Long> ret_lst = new LinkedHashMap<String, Long>();
		SQLiteDatabase db;
		ArrayList<String> lst_name = new ArrayList<String>();
		ArrayList<Long>   lst_id   = new ArrayList<Long>();
		Boolean flg =true;
		// Climbs from the start folder towards the top, one query per level, collecting names and
		// ids child-first; an exception keeps whatever was collected so far.
		long dir_id =fromdir_id;
		try {
			db = helper.getReadableDatabase();
		} catch(Exception de) {
			// null only when the database cannot be opened; a start id with no row yields an empty
			// map.
			return null;
		}
		try {
			while(flg){
				String sql  = "SELECT  name ,_id ,parent_id FROM " + TBL_NAME + " WHERE _id=" + dir_id;
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor.moveToNext()==true) {
					lst_name.add(cursor.getString(0));
					lst_id.add(cursor.getLong(1));
					dir_id = cursor.getLong(2);
					if(dir_id<0){
						flg = false;
					}
				}else{
					flg =false;
				}
				cursor.close();
			}
		} catch(Exception e) {
		}finally{
			db.close();
		}
		// Reverses into the map so it runs top-first: starting at 5 "B", whose parent 3 "A" has
		// parent -1, collects [B, A] and [5, 3], giving {A=3, B=5}. Names are keys, so two levels
		// with the same name share one entry that keeps the upper position but holds the deeper
		// id.
		for (int i=lst_name.size(); i>0; i--) {
			ret_lst.put(lst_name.get(i-1), lst_id.get(i-1));
		}

		return ret_lst;
    }
	
	

	/*########################################
	 * getPathFromId().フォルダパス取得
	 * パラメータ/* フォルダID
	 * return/* ルートからのパス文字列
	 ========================================*/
	public String getPathFromId(long _id){
		String path = "";
		SQLiteDatabase db;
		Boolean flg =true;
		long dir_id =_id;
		try {
			db = helper.getReadableDatabase();
		} catch(Exception de) {
			return "";
		}
		try {
			// Builds the path by prepending each level's name: folder 5 "B" under 3 "A" gives
			// "/B", then "/A/B".
			while(flg){
				String sql  = "SELECT  name ,parent_id FROM " + TBL_NAME + " WHERE _id=" + dir_id;
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor.moveToNext()==true) {
					path = SEP_DIR  + cursor.getString(0) + path;
					dir_id = cursor.getLong(1);
					if(dir_id<0){
						flg = false;
					}
				}else{
					flg =false;
				}
				cursor.close();
			}
		} catch(Exception e) {
		}finally{
			db.close();
		}
		// path still refers to the initial empty literal only when no row was found, since every
		// concatenation adds at least the separator; that case returns "/".
		if(path==""){
			path=SEP_DIR;
		}
		return path;
		
	}
	/*########################################
	 * isIdAncestor().指定フォルダIDの祖先に
	 * 対象フォルダIDがあるかどうか
	 * パラメータ/* フォルダID, 対象フォルダID
	 * return /* 0=祖先(または同一) 1=祖先でない -1=error
	 ========================================*/
	public int isIdAncestor(long fromdir_id ,long targetdir_id){
		// 0 covers both equal ids and a target found while climbing from fromdir_id.
		int ret_val =0;
		SQLiteDatabase db;
		if (fromdir_id==targetdir_id){ return ret_val;}// 同じであれば戻る
		long dir_id =fromdir_id;
		try {
			db = helper.getReadableDatabase();
		} catch(Exception de) {
			return -1;
		}
		Cursor cursor = null;
		try {
			// The target is compared before the negative test, so a negative targetdir_id such as
			// -1 matches when the climb reaches a top-level folder and the result is 0.
			while(true){
				String sql  = "SELECT parent_id FROM " + TBL_NAME + " WHERE _id=" + dir_id;
				cursor = db.rawQuery(sql, null);
				if (cursor.moveToNext()==true) {
					dir_id = cursor.getLong(0);
					if(dir_id==targetdir_id){
						break;
					}
					if(dir_id<0){
						ret_val = 1;
						break;
					}
				}else{
					// A missing row ends the climb and reports the target as not an ancestor.
					ret_val = 1;
					break;
				}
				cursor.close();
			}
		} catch(Exception e) {
			ret_val = 1;
		}finally{
			// A break skips the close inside the loop, so the last cursor is closed here.
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return ret_val;
		
	}
	/*########################################
	 * createFolder()．フォルダ作成
	 * パラメータ/* 親フォルダID, フォルダ名
	 * return/* フォルダID
	 ========================================*/
	public long createFolder(long parent_id, String dirname){
		// Stays -1 when the database cannot be opened, insert fails or an exception is logged;
		// otherwise it becomes the new row id returned by insert.
		long ins_id = -1;
		SQLiteDatabase db;
		try {
			db = helper.getWritableDatabase();
		} catch(Exception de) {
			return ins_id;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("parent_id", parent_id);						// 親ID
			values.put("name", dirname);									// フォルダ名
	
			// 自動設定項目
			String ctime =(String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());
			values.put("c_dtm", ctime);										// 作成日時

			// new データ作成
			ins_id = db.insert(TBL_NAME, null, values );
		} catch(Exception e) {
			Log.d("BuseyApplication","エラー "+e.toString());
		}finally{
			db.close();
		}
		return ins_id;
	}

	/*########################################
	 * deleteFolderData()．.
	 * 　フォルダ削除
	 * 　(配下フォルダがあってもフォルダ配下の本も一緒に削除)
	 * パラメータ/* dir_id
	 * return/* 削除件数(エラー時は-1)
	 ========================================*/
	public long deleteFolderData(long dir_id) {
		long int_cnt = 0;
		Boolean f_Transaction = true;
		SQLiteDatabase db;
		try {
			db = helper.getWritableDatabase();
		} catch(Exception de) {
			return -1;
		}
		try {
			try {
				// Books and descendant folders go first, then the folder itself; if
				// setTransactionSuccessful is not reached, endTransaction rolls back every delete
				// made here.
				db.beginTransaction();
				//フォルダツリーから削除した件数を取得
				int_cnt += deleteFolderTree(db, dir_id);
				//指定フォルダを削除
				int_cnt += db.delete(TBL_NAME, "_id=" + dir_id, null);
			    db.setTransactionSuccessful();
			} catch(Exception e) {
				Log.d("BuseyApplication","エラー "+e.toString());
				f_Transaction = false;
			}
		} finally {
			db.endTransaction();
			db.close();
		}
		// -1 replaces any partial count when an exception aborted the transaction.
		if(f_Transaction==false){
			int_cnt = -1;
		}
		return int_cnt;
	}
	
	/**
	 * フォルダごと削除する
	 * @param db
	 * @param dir_id
	 * @return
	 */
	private int deleteFolderTree(SQLiteDatabase db, long dir_id) {
		// Counts deleted books and folder rows together: folder 3 holding 2 books and child 7
		// holding 1 book gives 2, plus 1 for 7's book, plus 1 for row 7, so 4, and
		// deleteFolderData adds 1 for row 3 to return 5.
		int int_cnt = 0;
		//フォルダ配下の書籍を削除する。
		int_cnt += db.delete(DbTblDatBook.TBL_NAME, "parent_id=" + dir_id, null);
		// Each child's subtree is emptied before the child row itself is deleted.
		ArrayList<Long> arr_id = getFolderIds(db, dir_id);
		if(arr_id==null){
			return -1;
		}
		try {
			for (long target_dir_id :arr_id) {
				int_cnt += deleteFolderTree(db, target_dir_id);
				int_cnt += db.delete(TBL_NAME, "_id=" + target_dir_id, null);
			}
			return int_cnt;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Lists only direct children; null means the query failed, an empty list means there are no
	 * children.
	 */
	private ArrayList<Long> getFolderIds(SQLiteDatabase db, long dir_id){
		ArrayList<Long> arr_id = new ArrayList<Long>();
		String sql  = "SELECT _id FROM " + TBL_NAME + " WHERE parent_id=" + dir_id;
		try {
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()==true) {
				arr_id.add(cursor.getLong(0));
			}
			cursor.close();
		} catch (Exception e) {
			return null;
		}
		
		return arr_id;
	}

	//フォルダ配下の親IDのChange
	public int changeParent(
			SQLiteDatabase db,
			long neo_parent_id, 
			ArrayList<Element> treeLst) {
		// Only folder elements are moved; the count includes an element only when its update
		// touched a row, so ids with no row are left out.
		int edit_count = 0;
		ContentValues values = new ContentValues();
		for(Element item :treeLst) {
			// フォルダ要素のみ対象
			if (item.getType() == Element.TYPE_FOLDER) {
				values.clear();
				values.put("parent_id", neo_parent_id);
				String where = "_id=" + item.getId();
				if (db.update(TBL_NAME, values, where, null)>0){
					edit_count = edit_count + 1;
				}
			}
		}
		return edit_count;
	}

	/**
	 * フォルダ配下に存在する本の件数を取得する。
	 * @param long parent_id 親ID
	 * @return
	 */
	public int countBookInFolder(long parent_id) {
		// Counts only books whose parent_id is this folder, not those in its subfolders; -1 on any
		// database failure.
		SQLiteDatabase db;
		int ret_cnt = 0;
		try {
			db = helper.getReadableDatabase();
		} catch(Exception de) {
			return -1;
		}
		
		try {
			String sql  = "SELECT count(*) FROM "+ DbTblDatBook.TBL_NAME + " WHERE parent_id=" + parent_id ;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				ret_cnt = cursor.getInt(0);
			}
			cursor.close();
		} catch(Exception e) {
			return -1;
		}finally{
			db.close();
		}
		return ret_cnt;
	}

	
	/**
	 * 同じ属性の本を所有するフォルダを取得して
	 * リスト形式で取得する
	 * @param String artist
	 * @param String artist_kana
	 * @param String title
	 * @param String title_kana
	 * @return LinkedHashMap<Long, String>
	 */
	public LinkedHashMap<Long, String> getFoldersInBookAttr(
			String artist,
			String artist_kana,
			String title,
			String title_kana
			) {
		LinkedHashMap<Long, String> ret_list = new LinkedHashMap<Long, String>();

		// Null arguments become empty so the trims below cannot fail; when all four are blank
		// after trimming, no query runs.
		if(artist==null) {
			artist="";
		}
		if(artist_kana==null) {
			artist_kana="";
		}
		if(title==null) {
			title="";
		}
		if(title_kana==null) {
			title_kana="";
		}
		
		if (artist.trim().length()
			+artist_kana.trim().length()
			+title.trim().length()
			+title_kana.trim().length() == 0) {
			return ret_list;
		}
		
		SQLiteDatabase db;
		try {
			db = helper.getReadableDatabase();
		} catch(Exception de) {
			return ret_list;
		}
		
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();

		// Artist text may hold several names split by "/"; each piece of two or more characters
		// adds one OR'd LIKE, with half- and full-width spaces removed from both column and
		// pattern. For "AB/C" only "AB" is used, as "%AB%".
		if (artist.trim().length() > 0){
			String[] arr_artist = artist.split("/");
			for (int i=0; i<arr_artist.length; i++){
				if (isExceptString(arr_artist[i])==false){
					if (sb.length() > 0) {
						sb.append(" or ");
					}
					
					sb.append(
							"(replace(replace(b.artist,' ',''),'　','') like ?)"
							);
					args.add("%" + arr_artist[i].replace(" ","").replace("　","") + "%");
				}
				
			}
		}
		if (artist_kana.trim().length() > 0){
			String[] arr_artist_kana = artist_kana.split("/");
			for (int i=0; i<arr_artist_kana.length; i++){
				if (isExceptString(arr_artist_kana[i])==false){
					if (sb.length() > 0) {
						sb.append(" or ");
					}
					
					// Commas are stripped from the stored kana as well, but not from the pattern.
					sb.append(
							"(replace(replace(replace(b.artist_kana,' ',''),'　',''),',','') like ?)"
							);
					args.add("%" + arr_artist_kana[i].replace(" ","").replace("　","") + "%");
				}
				
			}
		}
		// A title counts only when at least 5 characters remain after removing spaces, and is cut
		// to its first 10: "The Best Of Us" becomes "TheBestOfUs" (11), then "TheBestOfU",
		// searched as "%TheBestOfU%".
		String temp01 = title.replace(" ","").replace("　","");
		if(temp01.length()>4){
			//サジェストにより抽出件数が増えることと比較処理速度を速めるために、
			//長い部分は処理対象としない。
			if(temp01.length()>10){
				temp01=temp01.substring(0,10);//MAX10文字まで	
			}
			if (sb.length() > 0) {
				sb.append(" or ");
			}
			sb.append(
					"(replace(replace(b.title,' ',''),'　','') like ?)"
					);
			args.add("%" + temp01 + "%");
		}
		String temp02 = title_kana.replace(" ","").replace("　","");
		if(temp02.length()>4){
			//サジェストにより抽出件数が増えることと比較処理速度を速めるために、
			//長い部分は処理対象としない。
			if(temp02.length()>10){
				temp02=temp02.substring(0,10);//MAX10文字まで	
			}
			if (sb.length() > 0) {
				sb.append(" or ");
			}
			sb.append(
					"(replace(replace(b.title_kana,' ',''),'　','') like ?)"
					);
			args.add("%" + temp02 + "%");
		}

		
		try {
			// The left join keeps books whose parent_id matches no folder row, with null folder
			// columns. When every piece was skipped the WHERE clause is empty, the query throws,
			// and the caught exception leaves the map empty.
			String sql  = "SELECT f._id, f.name"
					+ " FROM "+ DbTblDatBook.TBL_NAME +" b"
					+ " LEFT OUTER JOIN "+TBL_NAME+" f"
					+ " ON (f._id=b.parent_id)"
					+ " WHERE "+sb+""
					+ " GROUP BY f._id, f.name"
					+ " ORDER BY f.name";
			Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
			int out_count=0;
			while (cursor.moveToNext()==true) {
				long dir_id = cursor.getLong(0);
				String dir_name = "";
				// A null folder id reads as 0 from the cursor, so such books are reported under
				// key -1 with the top-folder label.
				if (dir_id == 0){
					dir_id = -1;
					dir_name = "　>> トップフォルダ(ホーム)";
				}else{
					dir_name = cursor.getString(1);
				}
				ret_list.put(dir_id,dir_name);
				out_count = out_count +1;
				// The check runs after the put, so at most 31 folders are returned.
				if(out_count > 30){
					break;//30件を超えたら処理を抜ける。
				}
			}
			cursor.close();
		} catch(Exception e) {
		}finally{
			db.close();
		}
		
		return ret_list;
	} 
	
	/**
	 * 除外キーワードの確認を行う。
	 * true の返却の場合は除外キーワード
	 * @param src
	 * @return
	 */
	private boolean isExceptString(String src){
		// Pieces of one character or none, such as the empty piece between "//", are left out of
		// the artist search.
		if(src.length() <=1){
			return true;
		}
		return false;
	}
	
}
