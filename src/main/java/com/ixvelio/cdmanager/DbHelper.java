/*
 * Opens the app's SQLite database and owns one table object per table. Those objects supply the
 * SQL used here and are reached by other classes through the public fields. When the database is
 * first created, onCreate runs each table's create statement; onUpgrade acts only on a move from
 * version 1 to 2.
 */
package com.ixvelio.cdmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    //データベース名とバージョン
    static final String DB_NAME         = "book_manager.db";
    static final int    DB_VERSION      = 1;

    // DBで使用する表
    public DbTblDatFolder   tblFolder;
    public DbTblDatBook     tblBook;
    public DbTblMstInmode   tblInmode;
    public DbTblMstGenre    tblGenre;

    // コンテキスト
    private Context con = null;

    // Constructer
    public DbHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);

        con = context;

        // Table generator
        tblFolder       = new DbTblDatFolder(con, this);
        // Table objects are built before the database is opened, so onCreate can use them when
        // SQLiteOpenHelper calls it on first access.
        tblBook         = new DbTblDatBook(con, this);
        tblInmode       = new DbTblMstInmode(con, this);
        tblGenre        = new DbTblMstGenre(con, this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //テーブルの作成
        db.execSQL(tblFolder.createTblSQL());
        db.execSQL(tblBook.createTblSQL());
        db.execSQL(tblInmode.createTblSQL());
        db.execSQL(tblGenre.createTblSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // バージョンアップ時の処理
        if(oldVersion == 1 && newVersion==2){
            db.execSQL(tblBook.createSqlUpdateBdate());
        }
    }

    public void deleteTblData(SQLiteDatabase db, String TBL_NAME, String strWhere){
        // strWhere is appended as is, so it must be empty or include the where keyword; for
        // example, "where _id=3" gives delete from T where _id=3.
        db.execSQL("delete from " + TBL_NAME + " " + strWhere);
    }
}
