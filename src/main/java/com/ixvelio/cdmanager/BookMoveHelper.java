/*
 * Stages elements for a move together with the id of the parent they came from. Each push clears
 * earlier entries and overwrites the parent id, so only the latest push is held. popData returns
 * the live list rather than a copy, so caller changes show up here. isIdAncestor checks the staged
 * folders against a target id through the folder table.
 */
package com.ixvelio.cdmanager;

import java.util.ArrayList;

public class BookMoveHelper
{
    /**
     * Stays -1 until the first push.
     */
    private long parent_id = -1;
    private ArrayList<Element> data = new ArrayList<>();

    /*========================================================================
	 * 目的: コンストラクタ
	 */
    public BookMoveHelper(){
    }

    /*========================================================================
     * 目的: データ登録
     * 返値: 登録数
     */
    public int pushDatas(long parent_id,ArrayList<Element> data){
        this.parent_id = parent_id;
        this.data.clear();
        int size = 0;
        // Only entries whose getSelected is true are staged; given three elements with one
        // selected, one is kept and 1 is returned.
        for(var e: data){
            if(e.getSelected()){
                this.data.add(e);
                size++;
            }
        }
        return size;
    }

    /*========================================================================
     * 目的: データ登録
     * 返値: 登録数
     */
    public int pushData(long parent_id,Element data){
        this.parent_id = parent_id;
        this.data.clear();
        // The element is stored as given, and 1 is returned even if it is null.
        this.data.add(data);
        return 1;
    }

    /*========================================================================
     * 目的: データ参照
     */
    public ArrayList<Element> popData(){return data;}

    /*========================================================================
     * 目的: 登録した親がidの親かどうかを調べる
     * 返値: true:ancestor/false:not
     */
    public boolean isIdAncestor(DbTblDatFolder dbFolder,long id){
        if(this.data == null){
            return false;
        }
        // Non-folder entries are skipped; the first folder whose check against id comes back below
        // 1 returns true, and an empty list gives false.
        for(var data : this.data){
            if(data.getType() != Element.TYPE_FOLDER){
                continue;
            }
            // only folder
            if( dbFolder.isIdAncestor(id,data.getId()) < 1){
                return true;
            }
        }
        // search all data & no ancestor -> safe
        return false;
    }

    /*========================================================================
     * 目的: クリア
     */
    public void clear(){this.data.clear();}

    /*========================================================================
     * 目的: 登録されたデータ数を返す
     */
    public int count(){return this.data.size();}

    /*========================================================================
     * 目的: 親IDを返す
     */
    public long getParentId(){return this.parent_id;}

}
