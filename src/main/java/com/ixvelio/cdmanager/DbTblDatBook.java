/*
 * Reads and writes the "dat_book" SQLite table of album records: titles, artists, labels, JAN
 * codes, purchase dates and a thumbnail blob. Two overrides supply the base class with this
 * table's column definitions and the list of columns in use. Most public methods get a connection
 * from the shared helper, run one statement built by string concatenation, and close the
 * connection in a finally block. Failures are mostly caught and turned into a sentinel value: an
 * empty string, -1, 0, false, null or a partial list. The changeParent overload that takes a
 * database works on the caller's connection and leaves opening, transactions and closing to the
 * caller.
 */
package com.ixvelio.cdmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DbTblDatBook extends DbTblBase {
    /**
     * Every SQL string in this class is built from this name, so changing it redirects all queries
     * and updates here.
     */
    public static String TBL_NAME = "dat_book";                     // テーブル名

    public DbTblDatBook(Context context, DbHelper _helper) {
        super(context, _helper);
    }

    @Override public String TableName() {
        return TBL_NAME;
    }

    // カラム定義
    @Override protected void createColumnData() {
        // Every lookup, update and delete below selects a single row by comparing this key with a
        // number appended to the SQL.
        columns.put("_id",                 "integer primary key autoincrement");           // ID
        // Links an album to its parent volume; both changeParent overloads rewrite only this
        // column.
        columns.put("parent_id",           "integer not null");                            // 親グループのID
        columns.put("title",               "text not null");                               // タイトル
        // Text columns default to the empty string, which is why the grouping queries below treat
        // '' as "not set" and filter it out with <>''.
        columns.put("title_kana",          "text DEFAULT ''");                             // タイトル(カナ）
        columns.put("artist",              "text DEFAULT ''");                             // アーティスト
        columns.put("artist_kana",         "text DEFAULT ''");                             // アーティスト(カナ）
        columns.put("label",               "text DEFAULT ''");                             // レーベル
        columns.put("size",                "integer DEFAULT 0");                           // 種類
        columns.put("jan",                 "text DEFAULT ''");                             // JANコード
        columns.put("maker_code",          "text DEFAULT ''");                             // 品番
        columns.put("sales_date",          "text DEFAULT ''");                             // 発売日
        columns.put("genre_id",            "text DEFAULT ''");                             // ジャンルID
        columns.put("genre_pname",         "text DEFAULT ''");                             // ジャンル名（親
        columns.put("genre_cname",         "text DEFAULT ''");                             // ジャンル名（子
        columns.put("playlist",            "text DEFAULT ''");                             // プレイリスト
        columns.put("price",               "integer DEFAULT 0");                           // 価格
        columns.put("url",                 "text DEFAULT ''");                             // ページURL
        columns.put("aff_url",             "text DEFAULT ''");                             // アフィリエイトURL
        columns.put("yb_str01",            "text DEFAULT ''");                             // 予備文字1
        columns.put("yb_str02",            "text DEFAULT ''");                             // 予備文字2
        columns.put("yb_int01",            "integer DEFAULT 0");                           // 予備数値1
        columns.put("yb_int02",            "integer DEFAULT 0");                           // 予備数値2
        columns.put("yb_real",             "real   DEFAULT 0.0");                          // 予備小数1
        columns.put("star",                "real   DEFAULT 0.0");                          // 評価
        // loadPurchasingYearData reads the first four characters of this value as the year, and
        // the SQL from createSqlUpdateBdate fills it when it is empty.
        columns.put("bdate",               "text DEFAULT ''");                             // 購入日
        columns.put("sd_conv",             "text DEFAULT ''");                             // 発売日(変換）
        columns.put("inmode",              "text DEFAULT ''");                             // 登録方法
        // createSqlUpdateBdate copies the first ten characters of this value into bdate when bdate
        // is empty.
        columns.put("c_dtm",               "text DEFAULT ''");                             // 登録日時
        columns.put("memo",                "text DEFAULT ''");                             // メモ
        // The only column declared with no DEFAULT, so a row inserted without an image stores NULL
        // here.
        columns.put("img",                 "blob");                                        // サムネイル画像データ
    }

    /**
     * Appends to the base class's list every column declared in createColumnData, in the same
     * order.
     */
    @Override protected List<String> getUsingColumns(){
        //  対象カラムを保持したものを返却する
        List<String> tgt_columns;
        tgt_columns = super.getUsingColumns();

        tgt_columns.add("_id");
        tgt_columns.add("parent_id");
        tgt_columns.add("title");
        tgt_columns.add("title_kana");
        tgt_columns.add("artist");
        tgt_columns.add("artist_kana");
        tgt_columns.add("label");
        tgt_columns.add("size");
        tgt_columns.add("jan");
        tgt_columns.add("maker_code");
        tgt_columns.add("sales_date");
        tgt_columns.add("genre_id");
        tgt_columns.add("genre_pname");
        tgt_columns.add("genre_cname");

        tgt_columns.add("playlist");
        tgt_columns.add("price");
        tgt_columns.add("url");
        tgt_columns.add("aff_url");
        tgt_columns.add("yb_str01");
        tgt_columns.add("yb_str02");
        tgt_columns.add("yb_int01");
        tgt_columns.add("yb_int02");
        tgt_columns.add("yb_real");
        tgt_columns.add("star");

        tgt_columns.add("bdate");
        tgt_columns.add("sd_conv");
        tgt_columns.add("inmode");
        tgt_columns.add("c_dtm");
        tgt_columns.add("memo");
        tgt_columns.add("img");
        return tgt_columns;
    }


    /**
     * アルバム名の取得
     * @param album_id 取得対象のアルバムID
     * @return アルバム名
     */
    public String getBookName(long album_id) {
        // Delegates to getBookColunnData with the "title" column, so it returns "" when the album
        // is missing or the read fails.
        return getBookColunnData(album_id, "title");
    }

    /**
     * 登録モードの取得
     * @param album_id 取得対象のアルバムID
     * @return 登録モード
     */
    public String getBookInmode(long album_id) {
        return getBookColunnData(album_id, "inmode");
    }


    /**
     * アルバム情報のデータ取得
     * @param album_id 取得対象のアルバムID
     * @param col_name 取得対象のカラム名
     * @return 該当データ or Null
     */
    public String getBookColunnData(long album_id, String col_name) {
        // Stays "" when the database can't be opened, no row matches, or the query throws. It can
        // become null if the stored value is NULL, because Cursor.getString returns null for NULL
        // columns.
        String wk_str = "";
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return wk_str;
        }

        // 処理内容の定義
        StringBuilder wk_sb = new StringBuilder();
        // col_name is pasted into the SQL text, so it must be a real column of this table. For
        // example, album_id 12 with "title" gives "SELECT title FROM dat_book WHERE _id=12".
        wk_sb.append("SELECT " + col_name + " FROM " + TBL_NAME);
        wk_sb.append(" WHERE " + "_id" + "=" + album_id);
        String sql = wk_sb.toString();

        // 処理実行
        try {
            Cursor cur = null;
            cur = db.rawQuery(sql, null);
            // _id is the primary key, so at most one row can match and only the first column of
            // that row is read.
            if (cur.moveToNext()) {
                wk_str = cur.getString(0);
            }
            cur.close();
        } catch (Exception e) {
            ;
        } finally {
            db.close();
        }
        return wk_str;
    }



    /**
     * アルバム削除
     */
    public long deleteBook(long book_id) {
        // Stays -1 if the database can't be opened or the delete throws. Otherwise it becomes the
        // number of rows removed: 1 for an existing id, 0 for an unknown one.
        long deleteCount = -1;

        SQLiteDatabase db;
        try{
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            return deleteCount;
        }
        try{
            // The delete is committed only if setTransactionSuccessful is reached. endTransaction
            // in the finally block rolls it back when an exception skips that call.
            db.beginTransaction();

            // 削除実行
            deleteCount = db.delete(TBL_NAME, "_id" + "=" + book_id, null);
            db.setTransactionSuccessful();

        } catch (Exception e) {

            Log.d("BuseyApplication", "エラー " + e.toString());
            deleteCount = -1;
            // Returning from the catch block still runs the finally block, so the transaction is
            // ended and the connection closed on the error path too.
            return deleteCount;

        } finally {
            db.endTransaction();
            db.close();
        }
        return deleteCount;
    }


    /**
     * ボリューム移動
     * @param dist_vol_id   移動先のボリュームID ( > 0)
     * @param chg_book_id   移動するアルバムのID一覧
     * @return 移動したアルバム数
     */
    public int changeParent(SQLiteDatabase db, long dist_vol_id, ArrayList<Element> chg_book_id){
        // A single ContentValues is cleared and refilled for each element rather than allocated
        // per row.
        ContentValues values = new ContentValues();
        String whereClause = "";
        int wk_cnt = 0;
         // アルバムの数ループ
        for(Element el : chg_book_id) {
            // Skips elements that are not books, so a mixed selection of books and volumes can be
            // passed in unchanged.
            if(el.getType() != Element.TYPE_BOOK){continue;}

            values.clear();
            values.put("parent_id", dist_vol_id);
            whereClause = "_id" + "=" + el.getId();
            // Counts only updates that changed a row. For example, three books (one of them
            // already deleted) plus one volume give a result of 2.
            if(db.update(TBL_NAME, values, whereClause, null) > 0){
                wk_cnt ++;
            }

        }
        return wk_cnt;
    }

    /**
     * アルバム移動
     * @param src_album_id   移動対象のアルバムID ( > 0)
     * @param dist_id        移動先のボリュームID ( > 0)
     * @return 成功時 true
     */
    public boolean changeParent(long src_album_id, long dist_id){

        // Uses its own connection, unlike the overload above. execSQL reports no row count, so
        // true means only that the statement ran without throwing, even if no row has
        // src_album_id.
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return false;
        }
        StringBuilder wk_sb = new StringBuilder();

        // アルバムIDの変更
        wk_sb.setLength(0);
        // For example, src_album_id 5 and dist_id 3 give "UPDATE dat_book SET parent_id=3 WHERE
        // _id=5".
        wk_sb.append("UPDATE " + TBL_NAME + " SET ");
        wk_sb.append("parent_id" + "=" + dist_id);
        wk_sb.append(" WHERE " + "_id" + "=" + src_album_id);

        String sql = wk_sb.toString();


        // 処理実行
        try {

            db.execSQL(sql);

        } catch (Exception e) {
            return false;
        }finally {
            db.close();
        }
        return  true;
    }


    /**
     * jan_codeから登録済みのメディアが取得可能か
     * @param jan_code        取得対象のjanコード
     * @param target_media_id 対象メディア以外を検索するための対象メディアID
     * @return        ミートしたid（該当なしは0）
     */
    public long getIdFromJan(String jan_code, long target_media_id) {
        // Returns -1 when the database can't be opened or the query throws, 0 when nothing
        // matches, and the matching _id otherwise.
        int hit_id = -1;

        SQLiteDatabase db;
        try{
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return hit_id;
        }

        // 処理内容の定義
        StringBuilder wk_sb = new StringBuilder();
        wk_sb.append("SELECT " + "_id" + " FROM " + TBL_NAME);
        wk_sb.append(" WHERE " + "jan" + "=?");
        // Excluding target_media_id keeps a record from matching itself when its own JAN code is
        // checked while editing it.
        wk_sb.append("   AND " + "_id" + "<>" + target_media_id);
        String sql = wk_sb.toString();

        // 処理実行
        try {
            Cursor cur = null;
            // The JAN code is bound as a parameter instead of being concatenated, while the
            // numeric exclusion id is appended directly.
            cur = db.rawQuery(sql, new String[]{String.valueOf(jan_code)});
            hit_id = 0;
            // With no ORDER BY, if several records share the code, which one's id is returned is
            // up to SQLite.
            if (cur.moveToNext()) {
                hit_id = cur.getInt(0);
            }
            cur.close();
        } catch (Exception e) {
            hit_id = -1;
        }finally {
            db.close();
        }
        return hit_id;
    }


    /**
     * メディアデータ（登録方法別）取得
     * @return        ミートした登録方法  登録数
     */
    public List<String> loadGroupingModeData() {
        // An open failure returns null, while a query failure or no rows returns an empty list, so
        // callers have to handle both.
        List<String> wk_list = new ArrayList<String>();

        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return null;
        }

        // 処理内容の定義
        StringBuilder wk_sb = new StringBuilder();
        // Groups non-empty registration modes, most frequent first with ties in name order. Only
        // the mode names are read; the ct count is not used.
        String sql = wk_sb.append("SELECT " + "inmode" + ", count(*) as ct FROM " + TBL_NAME)
                .append(" WHERE " + "inmode" + "<>''")
                .append(" GROUP BY " + "inmode")
                .append(" ORDER BY count(*) DESC, " + "inmode")
                .toString();
        // 処理実行
        try {
            Cursor cur = db.rawQuery(sql, null);
            while (cur.moveToNext()) {
                wk_list.add(cur.getString(0));
            }
            cur.close();
        } catch (Exception e) {
            ;
        }finally {
            db.close();
        }
        return wk_list;
    }


    /**
     * メディアデータ(アーティスト別）取得
     * @return        ミートしたアーティスト  アルバム数
     */
    public List<String> loadGroupingArtistData(){
        List<String> wk_list = new ArrayList<String>();
        SQLiteDatabase db;
        try{
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return null;
        }

        // 処理内容の定義
        StringBuilder wk_sb = new StringBuilder();
        String sql = null;
        wk_sb.setLength(0);
        // The subquery removes full-width and ASCII spaces before grouping, so names that differ
        // only in spacing form one group and are shown without spaces. Only the 50 largest groups
        // come back.
        sql = wk_sb.append("SELECT " + "artist" + ", count(*) as ct")
            .append(" FROM ")
                .append("( SELECT replace(replace(")
                .append("artist")
                .append(", '　','')")
                .append(",' ', '') ")
                .append("artist")
                .append(" FROM ")
                .append(TBL_NAME)
                .append(") X")
            .append(" WHERE " + "artist" + "<>''")
            .append(" GROUP BY " + "artist")
            .append(" ORDER BY count(*) DESC, " + "artist")
            .append(" LIMIT 50")                                    // ※上位50件のみ
            .toString();

        // 処理実行
        try {
            Cursor cur = db.rawQuery(sql, null);
            while (cur.moveToNext()) {
                wk_list.add(String.format(Locale.JAPAN, "%5d", cur.getInt(1)) + "枚　" + cur.getString(0));
            }
            cur.close();
        } catch (Exception e) {
            ;
        }finally {
            db.close();
        }
        return wk_list;
    }


    /**
     * メディアデータ(レーベル別）取得
     * @return        ミートしたレーベル  アルバム数
     */
    public List<String> loadGroupingLabelData(){
        List<String> wk_list = new ArrayList<String>();

        SQLiteDatabase db;
        try{
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return null;
        }

        // 処理内容の定義
        StringBuilder wk_sb = new StringBuilder();
        wk_sb.setLength(0);
        // Same approach as the artist grouping, applied to the label column: spaces are stripped,
        // empty values dropped, and the 50 largest groups are kept.
        String sql = wk_sb.append("SELECT " + "label" + ", count(*) as ct")
                .append(" FROM ")
                    .append("( SELECT replace(replace(")
                    .append("label")
                    .append(", '　','')")
                    .append(",' ', '') ")
                    .append("label")
                    .append(" FROM ")
                    .append(TBL_NAME)
                    .append(") X")
                .append(" WHERE " + "label" + "<>''")
                .append(" GROUP BY " + "label")
                .append(" ORDER BY count(*) DESC, " + "label")
                .append(" LIMIT 50")                                    // ※上位50件のみ
                .toString();

        // 処理実行
        try {
            Cursor cur = db.rawQuery(sql, null);
            while (cur.moveToNext()) {
                wk_list.add(String.format(Locale.JAPAN,"%5d", cur.getInt(1)) + "枚　" + cur.getString(0));
            }
            cur.close();
        } catch (Exception e) {
            ;
        }finally {
            db.close();
        }
        return wk_list;
    }


    /**
     * メディアデータ(購入年別）取得
     * @return        ミートした年  アルバム数
     */
    public List<String> loadPurchasingYearData(){
        List<String> wk_list = new ArrayList<String>();

        SQLiteDatabase db;
        try{
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return null;
        }

        // 処理内容の定義
        StringBuilder wk_sb = new StringBuilder();
        // Takes the year as the first four characters of bdate and sorts those strings in
        // descending text order. Rows with an empty bdate are left out.
        String sql = wk_sb.append("SELECT substr(" + "bdate" + ", 1, 4), count(*) as ct ")
                .append(" FROM " + TBL_NAME)
                .append(" WHERE " + "bdate" + "<>''")
                .append(" GROUP BY substr(" + "bdate" + ", 1, 4)")
                .append(" ORDER BY substr(bdate, 1, 4) DESC")
                .toString();

        // 処理実行
        try {
            Cursor cur = db.rawQuery(sql, null);
            while (cur.moveToNext()) {
                wk_list.add(String.format(Locale.JAPAN,"%4d", cur.getInt(1)) + "枚　" + cur.getString(0));
            }
            cur.close();
        } catch (Exception e) {
            ;
        }finally {
            db.close();
        }
        return wk_list;
    }

    /**
     * 管理アルバム数の取得
     */
    public Integer getBookTotalCount() {
        // Stays 0 when the database can't be opened or the query fails, which looks the same as an
        // empty table.
        Integer  count = 0;
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return count;
        }

        // 処理内容の定義
        StringBuilder wk_sb = new StringBuilder();
        wk_sb.append("SELECT count(*) FROM " + TBL_NAME);

        String sql = wk_sb.toString();

        // 処理実行
        try {
            Cursor cur = null;
            cur = db.rawQuery(sql, null);
            if (cur.moveToNext()) {
                count = cur.getInt(0);
            }
            cur.close();
        } catch (Exception e) {
            ;
        } finally {
            db.close();
        }
        return count;
    }

    /**
     * 購入日（BDATE）への更新SQL文字列作成
     */
    public String createSqlUpdateBdate() {
        // Only builds the statement; the caller must execute it. It matches rows whose bdate is
        // exactly '', so rows holding NULL there are not updated.
        String sql = null;
        StringBuilder wk_sb = new StringBuilder();

        sql = wk_sb.append("UPDATE " + TBL_NAME)
                    .append(" set " + "bdate" + "=substr(" + "c_dtm" + ", 1, 10)")
                    .append(" WHERE " + "bdate" + "=''")
                    .toString();
        return sql;
    }

}
