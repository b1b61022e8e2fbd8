/*
 * Plain holder for the twelve resource ids that describe one theme, filled in by
 * clsColor.getColorData. Its fields are public and mutable, and they are read directly without
 * getters.
 */
package com.ixvelio.cdmanager;

public class clsColorData {
    //各項目の色リソースIDを格納するクラス
    //カラーリソース
    public int main_back;               //全体の背景色
    public int list_item;               //リストビューアイテムの背景色
    public int list_back;               //リストビューの背景色
    public int list_click;              //リストアイテムのクリック時の色
    public int list_selbck;             //リストアイテムの選択時の背景色
    public int list_div;                //リストアイテムの区切り線の色
    public int list_text;               //リストアイテムの表示文字色
    public int list_seltext;            //リストアイテムの選択時文字色
    public int btn_text;                //ボタンの表示文字色
    public int btn_drawable;            //ボタンのドローアブルリソースID
    public int btn_folder_text;         //フォルダーボタンの表示文字色
    public int btn_folder_drawable;     //フォルダーボタンのドローアブルリソースID

    /**
     * Zero is never a valid Android resource id, so any field still at 0 shows that nobody
     * assigned it.
     */
    public clsColorData(){
        //リソースIDの初期化
        this.main_back = 0;
        this.list_item = 0;
        this.list_back = 0;
        this.list_click = 0;
        this.list_selbck = 0;
        this.list_div = 0;
        this.list_text = 0;
        this.list_seltext = 0;
        this.btn_text = 0;
        this.btn_drawable = 0;
        this.btn_folder_text = 0;
        this.btn_folder_drawable = 0;
    }
}
