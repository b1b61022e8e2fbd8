/*
 * Base for table definitions. A subclass sets tblName and fills columns with name-to-type pairs in
 * createColumnData, and the builders here read that ordered map to produce create, select and drop
 * statements. The insertion order of columns fixes the column order in every generated statement
 * and the positions returned by getColumns.
 */
package com.ixvelio.cdmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DbTblBase {
    public String tblName;
    protected Context con;
    protected DbHelper helper;
    /**
     * The key is the column name, and the value is the type and constraint text placed after it in
     * create table.
     */
    protected LinkedHashMap<String, String> columns = new LinkedHashMap<>();

    public DbTblBase (Context trg, DbHelper arg){
        con = trg;
        helper = arg;
        // Called from the base constructor, so an override runs before the subclass's own field
        // initializers and constructor body.
        createColumnData();
    }

    public String TableName(){
        return tblName;
    }

    // 復元時に使用する列の一覧（基底クラスでは空）
    protected List<String> getUsingColumns() {
        return new ArrayList<>();
    }

    public String createTblSQL(){
        StringBuilder sql = new StringBuilder();
        // With tblName T and the columns _id integer primary key and title text, the result is
        // create table T (_id integer primary key,title text);
        sql.append("create table " + TableName() + " (");
        int i = 0;
        Iterator<Map.Entry<String, String>> iter = columns.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            if(i>0){sql.append(",");}
            sql.append(entry.getKey());
            sql.append(" ");
            sql.append(entry.getValue());
            i++;
        }
        sql.append(");");
        return sql.toString();
    }

    public String getSelectSQL(){
        // Ends with a space so that a where or order by clause can be appended directly.
        return "SELECT " + createColumnList() + " FROM " + TableName() + " ";
    }

    public String getDropSQL(){
        return "drop table " + TableName() + ";";
    }

    protected void createColumnData(){
        ;
    }
    protected String createColumnList(){
        StringBuilder sql = new StringBuilder();
        int i = 0;
        Iterator<Map.Entry<String, String>> iter = columns.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            if(i>0){sql.append(",");}
            sql.append(entry.getKey());
            i++;
        }
        return sql.toString();
    }

    public LinkedHashMap<String, Integer> getColumns() {
        LinkedHashMap<String, Integer> rst = new LinkedHashMap<>();
        Integer i = 0;
        Iterator<Map.Entry<String, String>> iter = columns.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            // Positions start at 0 in map order, so _id maps to 0 and title to 1.
            rst.put(entry.getKey(), i);
            i++;
        }
        return rst;
    }

    // データテーブルの初期化処理
    public void createInitialData(){
        return;
    }

}
