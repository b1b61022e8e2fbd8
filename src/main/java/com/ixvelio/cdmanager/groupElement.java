/*
 * Holds one ordered key-value map, kept by reference as given to the constructor and returned as
 * is by getData.
 */
package com.ixvelio.cdmanager;

import java.util.LinkedHashMap;

/**
 * FAQリストのグループ（質問）一件分のアイテムクラス.
 */
public class groupElement {

    private LinkedHashMap<String, Object> data;

    public groupElement(LinkedHashMap<String, Object> objData) {
        data = objData;
    }

    public LinkedHashMap<String, Object> getData() {
        return data;
    }
}
