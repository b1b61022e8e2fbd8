/*
 * Holds one web search result: its field map, an optional thumbnail, and whether the item is
 * already registered along with the mode it was registered under.
 */
package com.ixvelio.cdmanager;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

/**
 * WebCD検索リストの一件分のアイテムクラス.
 */
public class WebElement {
    public Bitmap img;      //登録済みアイテムは取込ずみ画像

    private LinkedHashMap<String, Object> data;

    private Boolean isRegisterd; //既登録かどうか

    private String inmode;  //登録済みの場合に登録モード

    public WebElement(LinkedHashMap<String, Object> objData, Boolean registered, String regMode){
        data = objData;

        isRegisterd = registered;
        inmode = regMode;
    }

    public LinkedHashMap<String, Object> getData() {
        return data;
    }

    public void setData(LinkedHashMap<String, Object> data) {
        this.data = data;
    }

    public String getInmode() {
        return inmode;
    }

    public void setInmode(String inmode) {
        this.inmode = inmode;
    }

    public Bitmap getImg() {
        return img;
    }

    public void setImg(Bitmap img) {
        this.img = img;
    }

    public Boolean getIsRegisterd() {
        return isRegisterd;
    }

    public void setIsRegisterd(Boolean value) {
        isRegisterd = value;
        // Clearing the registered flag also blanks inmode, so an unregistered item shows no
        // leftover mode.
        if (isRegisterd == false) {
            inmode = "";
        }
    }

}
