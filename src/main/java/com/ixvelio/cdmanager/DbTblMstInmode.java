/*
 * Keeps a small master list of mode names, seeded with two rows when the table is empty and read
 * back in id order. createInitialData checks the row count and only then calls create_data, which
 * inserts through addrec on the same open database; loadData returns the names ordered by _id.
 */
package com.ixvelio.cdmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/*___________________________________________
 * モードマスタテーブル
 ==========================================*/
public class DbTblMstInmode extends DbTblBase {
	public static String TBL_NAME = "mst_inmode";

	/*################################*/
	//// コンストラクタ
	/*################################*/
	public DbTblMstInmode(Context con, DbHelper helper) {
		super(con,  helper);
	}

	@Override
	protected void createColumnData() {
		columns.put("_id", "integer primary key autoincrement"); // ID

		columns.put("name", "text not null");          // モード表示名
	}
	@Override
	public String TableName() {
		return TBL_NAME;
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
	
	//初期データのAdd
    private void create_data(SQLiteDatabase db) {
    	// Insertion order fixes the ids, and loadData orders by _id, so these two names lead its
    	// list in this order.
    	addrec(db, "未選択");
    	addrec(db, "購入予定");
    }
	
    // 新規テーブルデータ作成
	private long addrec(SQLiteDatabase db, String name) {

		ContentValues values = new ContentValues();
		// 初期設定項目
		values.put("name", name);             // モード名
		
		// new データ作成
		long db_id;
		db_id = db.insert(TBL_NAME, null, values );
		
		return db_id;
	}
	
	// テーブルデータのList取得
	public List<String> loadData() {
	
		List<String> result = new ArrayList<String>();
		SQLiteDatabase db;
		// null only when the database cannot be opened; a failed query returns the names read so
		// far.
		try {
			db = helper.getReadableDatabase();
		} catch(Exception de) {
			return null;
		}
		
		try {
			String sql  = "SELECT name FROM " + TBL_NAME + " ORDER BY _id";
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
			cursor.close();
		} catch(Exception e) {
			return result;
		}finally{
			db.close();
		}
		
		return result;
	}
	
}
