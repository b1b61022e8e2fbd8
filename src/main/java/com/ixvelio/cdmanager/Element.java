/*
 * Holds one entry of a list that mixes folders and books. Each entry has a type flag, its own id,
 * its parent's id, a name, a sort key, a date-time string, a count, a selection flag and a
 * BookData. Every field has a plain getter and setter, and no value is checked.
 */
package com.ixvelio.cdmanager;

import android.graphics.Bitmap;

public class Element {
    /**
     * Meant to be TYPE_FOLDER or TYPE_BOOK, though setType accepts any int.
     */
    private int elementType;

    private String name;
    private long id;
    /**
     * Holds either a real parent id or one of the negative constants declared below.
     */
    private long parendId;

    private long sortId;

    private String cDtm;
    private int book_count;

    /**
     * Boxed, but set to false in the constructor and only ever assigned a primitive, so
     * getSelected never unboxes null.
     */
    private Boolean selected;

    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_BOOK = 1;

    /**
     * Special parent values, all negative.
     */
    public static final long NO_PARENT = -1;
    public static final long MULTI_PARENT = -2;
    public static final long FROM_WEB = -3;
    public static final long NULL_PARENT = -9;

    /**
     * Book details with package-private fields, set and read directly by code in this package; no
     * constructor fills them.
     */
    public static class BookData {
        String label;
        String artist;
        String artist_kana;
        String bdate;
        String title_kana;
        String jan;
        int price;
        String genre_pname;
        String sales_date;

        String maker_code;

        String genre_cname;
        String url;
        int size;

        String inmode;
        String playlist;

        /**
         * Image kept as a decoded bitmap.
         */
        Bitmap img;
    }

    private BookData book;

    /**
     * book is stored as given, null included, and selected always starts false.
     */
    public Element(int type, long id, long parendId, String name, long sortId, String cDtm, int book_count, BookData book) {
        this.elementType = type;
        this.id = id;
        this.parendId = parendId;
        this.name = name;
        this.sortId = sortId;
        this.cDtm = cDtm;
        this.book_count = book_count;
        selected = false;

        this.book = book;
    }

    public int getType(){
        return this.elementType;
    }

    public void setType(int type){
        this.elementType = type;
    }

    public long getId(){
        return this.id;
    }

    public void setId(long id){
        this.id = id;
    }

    public long getParendId(){
        return this.parendId;
    }

    public void setParendId(long parendId){
        this.parendId = parendId;
    }

    public String getName() { return this.name; }

    public void setName(String name) {
        this.name = name;
    }

    public long getSortId() {
        return this.sortId;
    }

    public void setSortId(long sortId) {
        this.sortId = sortId;
    }

    public String getCdtm(){
        return this.cDtm;
    }
    public void setCdtm(String cDtm){
        this.cDtm = cDtm;
    }

    public int getBookCount(){
        return this.book_count;
    }

    public void setBookCount(int book_count){
        this.book_count = book_count;
    }

    public boolean getSelected(){
        return this.selected;
    }
    public void setSelected(boolean val){
        this.selected = val;
    }

    public Element.BookData getBook(){
        return this.book;
    }
    public void setBook(Element.BookData book){
        this.book = book;
    }

}
