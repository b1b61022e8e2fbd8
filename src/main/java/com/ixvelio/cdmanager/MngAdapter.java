/*
 * Backs a ListView with book Elements read page by page from the book table and draws each row
 * with a thumbnail, folder path, sales date, price, artist, label and two further fields. loadBook
 * records its WHERE clause, parameters and ORDER BY so that reloadBook, loadBookByPosition and
 * countBookSub can re-run the same query to refresh a single row. countBook stores the total, and
 * reloadBook compares against it to decide whether a row vanished from the result. Selection flags
 * live on each Element, and pushing elements into the BookMoveHelper always passes topId. Row
 * colours come from the colour data set by setColorName.
 */
package com.ixvelio.cdmanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/* アダプタ */
public class MngAdapter extends BaseAdapter {
    /**
     * Values for selectMode; only SELMODE_MULTI lets getView show the selection bar.
     */
    public static final int SELMODE_NORMAL = 0;
    public static final int SELMODE_MULTI = 1;
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Element> folderData;
    private String colorName;       //現在の色
    private clsColorData colorData; //現在の色データ
    private static final int SMALL_IMAGE_SIZE = 64;
    private clsImage cImage = null;
    private clsColor cColor;
    /**
     * Passed with every push into mvHelper; no code in this class reassigns it.
     */
    private long topId = -2;
    private SortOptionData clsSort;
    private String[] lastParam;             /* 最後に実行された検索文のパラメータ */
    private String lastExecSql;             /* 最後に実行された検索文 */
    private String lastOrderBy;             /* 最後に実行された検索文のソート順 */
    /**
     * Stays -1 until countBook runs; reloadBook compares a fresh count against it.
     */
    private int lastTotalCount = -1;        /* 最後に実行された検索文の合計数 */
    public DbHelper helper = null;      /* データベースヘルパー */
    public BookMoveHelper mvHelper = null;

    private int selectMode = SELMODE_NORMAL;
    public ArrayList<Element> getFolderData() {return folderData; }
    public Activity getActivity(){
        return (Activity)context;
    }
    public MngAdapter(Context _con, DbHelper _helper, LayoutInflater _inflater)
    {
        this.colorData = null;
        this.context = _con;
        this.helper = _helper;
        this.inflater = _inflater;
        this.cImage = new clsImage();
        this.cColor = new clsColor();
        this.folderData = new ArrayList<>();
        this.mvHelper = new BookMoveHelper();
        this.clsSort = new SortOptionData(_con);
    }

    @Override
    public int getCount() {
        return this.folderData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.folderData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Caches one row's child views so findViewById runs only once per inflated row; the holder is
     * kept in the row's tag.
     */
    static class ViewHolder{
        ImageView img;
        TextView title;
        TextView artistInfo;
        TextView etcInfo;
        TextView includeFile;
        TextView bdateText;
        TextView datetimeText;
        Button btn_detail;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Element element= (Element) getItem(position);
        if(convertView==null){
            //最初はViewHolderを生成する
            holder= new ViewHolder();

            convertView = inflater.inflate(R.layout.view_item_sys, null, false);
            holder.img = convertView.findViewById(R.id.small_img);
            holder.title = convertView.findViewById(R.id.bookName);
            holder.artistInfo = convertView.findViewById(R.id.artistInfo);
            holder.etcInfo = convertView.findViewById(R.id.etcInfo);
            holder.includeFile= convertView.findViewById(R.id.includeFile);
            holder.bdateText = convertView.findViewById(R.id.bdateText);
            holder.datetimeText = convertView.findViewById(R.id.datetimeText);
            holder.btn_detail=convertView.findViewById(R.id.btn_detail);

            //作ったViewHolderはViewに入れておく
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder)convertView.getTag();
        }


        // The selection bar is visible only when multi-select mode is on and this element is
        // selected; in normal mode it is always hidden.
        Boolean selected = element.getSelected();
        TextView select_line = convertView.findViewById(R.id.select_line_main);
        if (selectMode == SELMODE_MULTI) {
            if (selected) {
                select_line.setVisibility(View.VISIBLE);
            }
            else
            {
                select_line.setVisibility(View.GONE);
            }
        }
        else
        {
            //選択しない。
            select_line.setVisibility(View.GONE);
        }

        // Forces the left padding to zero while keeping the other three sides.
        holder.img.setPadding(0, holder.img.getPaddingTop(), holder.img.getPaddingRight(), holder.img.getPaddingBottom());
        holder.title.setText(element.getName());
        holder.btn_detail.setVisibility(View.GONE);
        // Folder rows get only their title; the book fields below are filled only for other
        // element types.
        if (element.getType() != Element.TYPE_FOLDER)
        {
            Element.BookData book = element.getBook();
            // Shows the parent folder's path in brackets, as "[ path ]".
            String pathstr = "[ " + helper.tblFolder.getPathFromId(element.getParendId()) + " ]";
            holder.artistInfo.setText(pathstr + "");
            StringBuilder sb = new StringBuilder();
            // With sales_date "2020/01/01", price 2500, artist "A" and label "L", the text is
            // "2020/01/01  ", then the price label, then "2,500 A  L" (grouping follows the
            // default locale).
            sb.append(createDispStr(book.sales_date, "  "));
            int price = book.price;
            // A zero or negative price leaves out both the label and the number.
            if (price > 0)
            {
                String sprice = NumberFormat.getNumberInstance().format(price);
                sb.append(convertView.getResources().getString(R.string.txt_websearch_price));
                sb.append(sprice);
                sb.append(" ");
            }
            sb.append(createDispStr(book.artist, "  "));
            sb.append(createDispStr(book.label, ""));
            holder.etcInfo.setText(sb.toString());
            holder.includeFile.setText(book.inmode);
            holder.bdateText.setText(book.bdate);
            Bitmap img = book.img;
            if (img == null){
                holder.img.setImageResource(R.mipmap.noimage);
            }else {
                holder.img.setImageBitmap(img);
            }
        }
        // Colours are applied only after setColorName has produced colour data.
        if (colorData != null) {
            changeColor(convertView);
        }
        return convertView;
    }
    /**
     * Returns an empty word unchanged, without the separator, so missing fields leave no extra
     * spaces.
     */
    private String createDispStr(String dispword, String usesep)
    {
        if (dispword.equals(""))
        {
            return dispword;
        }
        return dispword + usesep;
    }
    /**
     * Refreshes every row so that getView reapplies the new colours through changeColor.
     */
    public void setColorName(String colorName) {
        this.colorName = colorName;
        if (cColor != null) {
            this.colorData = cColor.getColorData(colorName);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the selection bar's background and text colour, and gives the five listed text views
     * the normal list text colour.
     */
    public void changeColor(View view) {
        Resources res = view.getResources();

        //選択ラインの背景
        int selection_line_color = res.getColor(this.colorData.list_selbck);
        TextView select_line = view.findViewById(R.id.select_line_main);
        select_line.setBackgroundColor(selection_line_color);

        //項目全般
        int normal_text = res.getColor(this.colorData.list_text);
        int[] textIdList = new int[] {R.id.bookName, R.id.etcInfo, R.id.includeFile, R.id.datetimeText, R.id.bdateText};
        for (int idno: textIdList)
        {
            TextView work = view.findViewById(idno);
            work.setTextColor(normal_text);
        }
        //選択ラインの文字
        int select_line_text = res.getColor(this.colorData.list_seltext);
        select_line = view.findViewById(R.id.select_line_main);
        select_line.setTextColor(select_line_text);
    }

    /**
     * Stops at the first selected element.
     */
    public Boolean isSelectedElement()
    {
        Boolean ret = false;
        for (Element fe : this.folderData) {
            if (fe.getSelected())
            {
                ret = true;
                break;
            }
        }
        return ret;
    }
    public int SelectedCount()
    {
        int ret = 0;
        for (Element fe : this.folderData) {
            if (fe.getSelected())
            {
                ret++;
            }
        }
        return ret;
    }
    public ArrayList<Element> popData()
    {
        return this.mvHelper.popData();
    }
    /* 選択している項目を保存 */
    public int pushElements()
    {
        return this.mvHelper.pushDatas(topId, this.folderData);
    }
    public int pushElement(Element e)
    {
        return this.mvHelper.pushData(topId, e);
    }
    public int getSelectMode()
    {
        return this.selectMode;
    }
    /**
     * Entering multi mode first pushes the current list into the move helper, then swaps the
     * button bar and redraws the rows.
     */
    public void setSelectMode(int mode)
    {
        if (mode == SELMODE_MULTI) {
            this.mvHelper.pushDatas(this.topId, this.folderData);
        }
        boolean hor_visi = (mode == SELMODE_NORMAL) ? true : false;
        this.selectMode = mode;
        hScrollViewSetVisible(getActivity(), hor_visi);
        notifyDataSetChanged();
    }
    /**
     * Only book elements change; folders keep their current flag.
     */
    public void setAllSelectMode(Boolean sel)
    {
        for (Element fe : this.folderData) {
            if (fe.getType() == Element.TYPE_BOOK)
            {
                fe.setSelected(sel);
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Normal mode shows the single multi-select button and hides the scrolling button strip; multi
     * mode does the reverse. Both views must exist in the hosting activity.
     */
    private void hScrollViewSetVisible(Activity parent, Boolean normal_mode)
    {
        int mode = View.GONE, resmode = View.VISIBLE;
        if (!normal_mode)
        {
            mode = View.VISIBLE;
            resmode = View.GONE;
        }
        Button normal_button = parent.findViewById(R.id.btn_syssearch_u_multi_select);
        normal_button.setVisibility(resmode);

        HorizontalScrollView scr = parent.findViewById(R.id.buttons_syssearch_multi);
        scr.setVisibility(mode);
    }

    /**
     * Caches the total so reloadBook can later tell whether rows were added or removed.
     */
    public int countBook(String execSql, String[] param)
    {
        this.lastTotalCount = countBookSub(execSql, param);
        return this.lastTotalCount;
    }
    /**
     * execSql is placed after WHERE as written, and param binds its ? placeholders. It returns 0
     * if the database cannot be opened, and 0 with a toast if the query fails.
     */
    private int countBookSub(String execSql, String[] param)
    {
        int rowCount = 0;
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return 0;
        }

        /* SQL文字列作成 */
        String sql = " SELECT COUNT(*) FROM " + this.helper.tblBook.TableName() + " WHERE " + execSql;
        try {
            final Cursor cursor = db.rawQuery(sql, param);
            if (cursor.moveToNext())
            {
                rowCount = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(this.context, e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            db.close();
        }
        return rowCount;
    }
    /**
     * Returns the number of rows added, -1 on a query error, or -9 when memory runs out. fromPage
     * is used directly as the row OFFSET: fromPage 40 with howMany 20 asks for the result rows at
     * offsets 40 through 59.
     */
    public int loadBook(String execSql, String[] param, String orderBy, int fromPage, int howMany)
    {
        // Stored before the query runs, so later single-row reloads use the same filter and order.
        this.lastExecSql = execSql;
        this.lastParam = param;
        this.lastOrderBy = orderBy;
        // A first-page load replaces the list; later pages append to it.
        if (fromPage <= 1) {
            this.folderData.clear();
        }
        int rowCount = 0;
        LinkedHashMap<String, Integer> columnName = this.helper.tblBook.getColumns();
        // Refreshes the user's sort options, whose SQL follows orderBy as a secondary order.
        this.clsSort.ReloadData();
        SQLiteDatabase db;
        try {
            db =  helper.getReadableDatabase();
        } catch (Exception e) {
            return 0;
        }

        /* SQL文字列作成 */
        String sql = this.helper.tblBook.getSelectSQL() + " WHERE " + execSql + " ORDER BY " + orderBy + "," + this.clsSort.getOrderBySql()
                + " LIMIT " + String.valueOf(howMany) + " OFFSET " + String.valueOf(fromPage);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, param);
            while (cursor.moveToNext()) {
                Element element = getElement(cursor, columnName);
                this.folderData.add(element);
                rowCount++;
            }
        } catch (java.lang.OutOfMemoryError e) {
            /* メモリ不足 */
            int elementCount = this.folderData.size();
            // Trims the list after a memory failure. For example, 250 elements gives mofset 50 and
            // offsetStart 200, which lowers to 100, so indices 249 down to 100 are removed and 100
            // remain; 80 elements gives offsetStart 0, which is below 100 and becomes 10, so 10
            // remain.
            Integer offsetStart = 0;
            int mofset = elementCount % 100;
            offsetStart = elementCount - mofset;
            if (offsetStart < 100 ) {
                offsetStart = 10;
            }
            else if (offsetStart == elementCount && elementCount >= 100)
            {
                offsetStart = elementCount - 100;
            }
            else {
                offsetStart = offsetStart - 100;
            }
            // Removes from the end so the indices still to be removed do not shift.
            for(int i = elementCount - 1; i > offsetStart - 1; i--)
            {
                this.folderData.remove(i);
            }
            return -9;
        } catch (Exception e) {
            rowCount = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return rowCount;
    }
    /* 指定位置の項目を再読み込みする */
    public int reloadBook(int position)
    {
        Element e = this.folderData.get(position);
        /* 項目の再読み込み */
        int newCount = countBookSub(this.lastExecSql, this.lastParam);
        int ret = -1;
        Element element;
        // An unchanged total is taken to mean the row still belongs in this result, so it is
        // refreshed in place.
        if (newCount == this.lastTotalCount)
        {
            element = loadBookById(e.getId());
            // If the book was deleted or could not be read, the old element is kept.
            if (element != null) {
                this.folderData.set(position, element);
            }
            ret = 0;
        }
        else {
            this.lastTotalCount = newCount;
            int e_count = this.folderData.size();
            this.folderData.remove(position);
            ret = 1;
            element = loadBookByPosition(e_count - 1);
            if (element != null)
            {
                this.folderData.add(element);
            }
        }
        notifyDataSetChanged();
        return ret;
    }
    /* 指定位置の項目を読み込む */
    public Element loadBookByPosition(int position)
    {
        LinkedHashMap<String, Integer> columnName = this.helper.tblBook.getColumns();
        SQLiteDatabase db;
        try {
            db =  helper.getReadableDatabase();
        } catch (Exception e) {
            return null;
        }

        /* SQL文字列作成 */
        String sql = this.helper.tblBook.getSelectSQL() + " WHERE " + this.lastExecSql
                + " ORDER BY " + this.lastOrderBy + "," + this.clsSort.getOrderBySql()
                + " LIMIT 1 OFFSET " + String.valueOf(position);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, this.lastParam);

            Element element = null;
            // Only the first row is read; the break ends the loop.
            while (cursor.moveToNext())
            {
                element = getElement(cursor, columnName);
                break;
            }
            return element;
        } catch (java.lang.OutOfMemoryError e) {
            /* メモリ不足 */
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }
    /* 指定項目を読み込む */
    public Element loadBookById(long targetId)
    {
        LinkedHashMap<String, Integer> columnName = this.helper.tblBook.getColumns();
        SQLiteDatabase db;
        try {
            db =  helper.getReadableDatabase();
        } catch (Exception e) {
            return null;
        }

        /* SQL文字列作成 */
        String sql = this.helper.tblBook.getSelectSQL() + " WHERE _id=" + String.valueOf(targetId);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);

            Element element = null;
            while (cursor.moveToNext())
            {
                element = getElement(cursor, columnName);
                break;
            }
            return element;
        } catch (java.lang.OutOfMemoryError e) {
            /* メモリ不足 */
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }
    /* 列情報から項目自体を作る */
    private Element getElement(Cursor cursor, LinkedHashMap<String, Integer> columnName)
    {
        long idX = cursor.getLong(columnName.get("_id"));
        long pid = cursor.getLong(columnName.get("parent_id"));
        String name = cursor.getString(columnName.get("title"));
        String regDatetime = cursor.getString(columnName.get("c_dtm"));
        byte[] imgByte = cursor.getBlob(columnName.get("img"));
        Bitmap smallimg = null;
        // A null or empty image blob leaves img null, which makes getView show the noimage
        // placeholder.
        if(imgByte == null || imgByte.length == 0)
        {
            smallimg = null;
        }
        else
        {
            // Decodes the blob into a thumbnail bounded by SMALL_IMAGE_SIZE (64).
            smallimg = cImage.readSmallImageFromByteArray(imgByte, SMALL_IMAGE_SIZE, 0);
        }
        Element.BookData book = new Element.BookData();
        book.img = smallimg;
        book.artist = cursor.getString(columnName.get("artist"));
        book.label = cursor.getString(columnName.get("label"));
        book.size = cursor.getInt(columnName.get("size"));
        book.maker_code = cursor.getString(columnName.get("maker_code"));
        book.sales_date = cursor.getString(columnName.get("sales_date"));
        book.price = cursor.getInt(columnName.get("price"));
        book.inmode = cursor.getString(columnName.get("inmode"));
        book.bdate = cursor.getString(columnName.get("bdate"));

        // Elements built here are always TYPE_BOOK, so getView fills in their book fields.
        Element element = new Element(Element.TYPE_BOOK, idX, pid, name, 0L, regDatetime, 0, book);
        return element;
    }

}
