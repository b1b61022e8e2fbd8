/*
 * Builds book Element objects from rows of the helper's book table. Both load methods open a
 * database through the helper, query one _id, pass the cursor row to createBookElement, and close
 * the cursor and the database in finally. Each call therefore opens and closes its own connection.
 * createBookElement is public and takes a cursor the caller already holds, and it leaves that
 * cursor open. The skip_details flag lets a caller read only the ids, without the text columns and
 * without decoding the image blob.
 */
package com.ixvelio.cdmanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.LinkedHashMap;

/**
 * 商品情報の個々の要素情報クラス
 */
public class ElementBook {

	/**
	 * Supplies the database connection, and also the book table's SELECT text and its column-index
	 * map.
	 */
	public DbHelper helper = null;						// DBオブジェクト

	private clsImage cImage = null;							// 画像処理クラス
	/**
	 * Size bound passed to cImage.readSmallImageFromByteArray when a reduced image is requested.
	 */
	private static final int SMALL_IMAGE_SIZE = 128;		// 商品画像サイズ
	/**
	 * Default decode options, reused for every full-size decode in createBookElement.
	 */
	private BitmapFactory.Options opts = new BitmapFactory.Options();

	//-----------------------------------------------------------------------------------------------------------------------------
	// コンストラクタ
	// @param helper
	//-----------------------------------------------------------------------------------------------------------------------------
	public ElementBook( DbHelper helper ) {
		this.helper = helper;
		this.cImage = new clsImage();
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	// 商品情報をIDから読み込む
	// @param _id
	// @return 商品情報
	//-----------------------------------------------------------------------------------------------------------------------------
	public Element loadBookElement( Long _id ) {
		return loadBookElement( _id, false );
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	// 商品情報をIDから読み込む
	// @param _id
	// @param skip_details
	// @return 商品情報
	//-----------------------------------------------------------------------------------------------------------------------------
	public Element loadBookElement( Long _id, Boolean skip_details ) {

		Element book = null;
		SQLiteDatabase db = null;
		// If the database cannot be opened, the method returns null at once, the same result as an
		// id with no row.
		try { db = helper.getWritableDatabase();
		} catch( Exception e ) { return null; }

		String sql = helper.tblBook.getSelectSQL();
		// The id is concatenated into the SQL. A null _id gives "_id=null", which matches no row
		// in SQLite, so null is returned.
		sql += " WHERE _id=" + _id;
		sql += " ORDER BY title";

		LinkedHashMap<String,Integer> colhash = helper.tblBook.getColumns();
		Cursor cs = null;
		try {
			cs = db.rawQuery( sql, null );
			// Each row overwrites book, so if several rows matched, the last one in title order
			// would win. A unique _id yields at most one row.
			while ( cs.moveToNext() ) {
				// Always decodes the image at full size (s_img false), and passes skip_details
				// through so a caller can get just the ids.
				book = createBookElement( cs, colhash, false, skip_details );
			}
		} catch (Exception e) {
			// Any failure while reading is only logged, for example a column name missing from
			// colhash, where unboxing a null index throws. The method then returns whatever book
			// already held, usually null.
			Log.d( "", e.toString() );
		} finally {
			if ( cs != null ) { cs.close(); }
			db.close();
		}

		return book;
	}


	//-----------------------------------------------------------------------------------------------------------------------------
	// 商品情報をIDから読み込む
	// @param table_sql : SQL
	// @param colhash : カラムの順番
	// @param _id=ID
	// @return 商品情報
	//-----------------------------------------------------------------------------------------------------------------------------
	public Element loadBookElementWithDb( String table_sql, LinkedHashMap<String,Integer>  colhash, Long _id ) {

		Element book = null;
		SQLiteDatabase db = null;
		try { db = helper.getWritableDatabase();
		} catch( Exception e ) { return null; }

		// table_sql must be a SELECT without its own WHERE clause, because one is appended here,
		// and colhash must give the column positions of that SELECT.
		String sql = table_sql;
		sql += " WHERE _id=" + _id;

		Cursor cs = null;
		try {
			cs = db.rawQuery( sql, null );
			// Only the first row is read, and details and the full-size image are always loaded.
			if ( cs.moveToNext() ) {
				book = createBookElement( cs, colhash, false, false );
			}
		} catch (Exception e) {
			Log.d( "", e.toString() );
		} finally {
			if ( cs != null ) { cs.close(); }
			db.close();
		}

		return book;
	}

	
	//-----------------------------------------------------------------------------------------------------------------------------
	// 商品情報をカーソルから作成
	// @param cs = 商品情報
	// @param colhash = カラム情報
	// @param s_img = スモールイメージ
	// @param skip_details = 詳細設定はスキップ
	// @return = 商品情報
	//-----------------------------------------------------------------------------------------------------------------------------
	public Element createBookElement( Cursor cs, LinkedHashMap<String, Integer> colhash, Boolean s_img, Boolean skip_details) {
		// 商品情報のID
		long key = cs.getLong(colhash.get("_id"));

		// 商品情報の親ID
		long p_key = cs.getLong(colhash.get("parent_id"));

		// 詳細登録を行う場合
		String c_dtm = "";
		String title = "";
		Element.BookData book = null;
		// When skip_details is true, only _id and parent_id are read. title and c_dtm stay empty
		// strings and the BookData stays null, so callers get ids only.
		if (!skip_details) {
			// 商品情報のタイトル・登録日
			title = cs.getString(colhash.get("title"));
			c_dtm = cs.getString(colhash.get("c_dtm"));

			byte[] img_byte = cs.getBlob(colhash.get("img"));
			Bitmap img = null;
			// A null or zero-length blob leaves img null and no decode is attempted.
			if (img_byte != null && img_byte.length != 0) {
				if( s_img ) {
					// s_img true asks cImage for a bitmap bounded by SMALL_IMAGE_SIZE (128); s_img
					// false decodes the whole blob at full size.
					img = cImage.readSmallImageFromByteArray(img_byte, SMALL_IMAGE_SIZE, 0);

				} else {
					img = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length, opts);
				}
			}

			// 各要素をBookDataに設定
			book = new Element.BookData();
			book.img = img;
			book.title_kana = cs.getString(colhash.get("title_kana"));
			book.genre_pname = cs.getString(colhash.get("genre_pname"));
			book.genre_cname = cs.getString(colhash.get("genre_cname"));
			book.jan = cs.getString(colhash.get("jan"));
			book.artist = cs.getString(colhash.get("artist"));
			book.artist_kana = cs.getString(colhash.get("artist_kana"));
			book.label = cs.getString(colhash.get("label"));
			book.size = cs.getInt(colhash.get("size"));
			book.maker_code = cs.getString(colhash.get("maker_code"));
			book.sales_date = cs.getString(colhash.get("sales_date"));
			book.price = cs.getInt(colhash.get("price"));
			// The aff_url column is stored in the url field.
			book.url = cs.getString(colhash.get("aff_url"));
			book.inmode = cs.getString(colhash.get("inmode"));
			book.bdate = cs.getString(colhash.get("bdate"));
		}

		// 商品情報の作成
		return new Element( Element.TYPE_BOOK, key, p_key, title, 0L, c_dtm, 0, book);
	}

}
