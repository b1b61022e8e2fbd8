/*
 * Backs the in-app search result list. loadBook runs a book query against the local database and
 * fills folderData with one Element per row. getView turns each Element into a row showing the
 * title, the parent folder path, a sale/price/artist/label line, the import mode, the registration
 * date and a thumbnail. Selection state lives on the Elements themselves, and selectMode only
 * decides whether selected rows show their marker line. Switching to multi-select first pushes the
 * whole list into the BookMoveHelper and swaps the activity's button bar, and an optional colour
 * scheme from setColorName is reapplied to each row as it is drawn.
 */
package com.ixvelio.cdmanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * システム内検索結果表示用のカスタムのアダプタクラス
 *
 */
public class SysSearchAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Rows shown by the list; getCount, getItem and getView all index into it, and loadBook
	 * replaces its contents.
	 */
	private ArrayList<Element> folderData;

	private Context context;
    /**
     * Supplies the book table's SQL and column map, and the folder table used to turn a parent id
     * into a display path.
     */
    public DbHelper helper;
    private clsColor cColor;

    /**
     * Holds Elements pushed when multi-select starts or through pushElement(s), and hands them
     * back through popData.
     */
    public BookMoveHelper mvHelper = null;
    /**
     * Fixed key passed with every push to mvHelper; nothing in this class changes it from -2.
     */
    private long topId = -2;
    /**
     * Supplies the ORDER BY clause; it is reloaded before each query so the current sort setting
     * is used.
     */
    private SortOptionData clsSort;

    public SysSearchAdapter(
            Context context,
            DbHelper helperArg,
            LayoutInflater inflaterArg) {
        this.context = context;
        this.helper = helperArg;
        this.inflater = inflaterArg;

        cColor = new clsColor();
        folderData = new ArrayList<>();
        mvHelper = new BookMoveHelper();
        clsSort = new SortOptionData(context);
    }

    public ArrayList<Element> getFolderData(){
        return folderData;
    }

    /**
     * Casts the constructor's context, so it throws ClassCastException if the adapter was built
     * with a non-Activity context; setSelectMode relies on it to reach the activity's buttons.
     */
    public Activity getActivity(){
        return (Activity)context;
    }

    @Override
    public int getCount() {
        return folderData.size();
    }

    @Override
    public Object getItem(int position) {
        return folderData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not database ids; the book id is kept on the Element.
        return position;
    }

    /** 各データの表示 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //表示するデータを取得
        Element l_Element = (Element) getItem(position);
        ViewHolder holder;
        View view = convertView;

        // A new row is inflated only when there is no recycled view, and the holder caching its
        // child lookups is stored as the view's tag.
        if (view == null) {
            holder = new ViewHolder();
            // apply layout
            convertView = inflater.inflate(R.layout.view_item_sys, null, false);
            // set view holder for optimization
            holder.img = convertView.findViewById(R.id.small_img);
            holder.title = convertView.findViewById(R.id.bookName);
            holder.artistInfo = convertView.findViewById(R.id.artistInfo);
            holder.etcInfo = convertView.findViewById(R.id.etcInfo);
            holder.includeFile = convertView.findViewById(R.id.includeFile);
            holder.bdateText = convertView.findViewById(R.id.bdateText);
            holder.datetimeText = convertView.findViewById(R.id.datetimeText);
            holder.btn_detail = convertView.findViewById(R.id.btn_detail);

            // also store that view holder with that view for avoiding repeated lookup
            convertView.setTag(holder);
        } else {
            // Recycled rows reuse the holder stored when they were first inflated, so findViewById
            // is skipped.
            holder = (ViewHolder) convertView.getTag();
        }

        Boolean selected = l_Element.getSelected();

        // 選択されている場合、選択表示を行う.
        TextView tv = convertView.findViewById(R.id.select_line_main);
        // The marker line on a selected item appears only in multi-select mode; in normal mode it
        // stays hidden even for elements still flagged as selected.
        if (selectMode == SELMODE_MULTI) {
            if (selected) {
                tv.setVisibility(View.VISIBLE); //選択中アイテムの上に線を表示
            } else {
                tv.setVisibility(View.GONE);        //非表示とする
            }
        } else {
            tv.setVisibility(View.GONE);                //非表示とする
        }

        // Clears only the left padding and keeps the other three sides as they are.
        holder.img.setPadding(0, holder.img.getPaddingTop(), holder.img.getPaddingRight(),
                holder.img.getPaddingBottom());

        //アイテムの表示データ準備
        holder.title.setText(l_Element.getName());

        //ボタンは非表示とする
        holder.btn_detail.setVisibility(View.GONE);

        // Folder elements get just their title; every other type is treated as a book and must
        // carry BookData.
        if (l_Element.getType() != Element.TYPE_FOLDER) {
            Element.BookData book = l_Element.getBook();
            // Shows the path of the book's parent folder in brackets, e.g. a path P is displayed
            // as "[ P ]".
            String path = helper.tblFolder.getPathFromId(l_Element.getParendId());
            String info1 = "[ " + path + " ]";
            holder.artistInfo.setText("" + info1);

            // Builds one line from sale date, price, artist and label, each followed by its
            // separator only when non-empty; e.g. an empty sale date, price 0, artist "A" and
            // label "L" give "A  L".
            StringBuilder sb = new StringBuilder();
            sb.append(createDispStr(book.sales_date, "  "));
            int price = book.price;
            // A price of zero or less is left out; otherwise it follows the price label, grouped
            // by the default locale, e.g. 1500 becomes "1,500" in an English locale.
            if (price > 0) {
                NumberFormat numFormat = NumberFormat.getNumberInstance();
                String priceStr = numFormat.format(price);
                sb.append(convertView.getResources().getString(R.string.txt_websearch_price)).append(priceStr)
                        .append(" ");
            }
            sb.append(createDispStr(book.artist, "  "))
                    .append(createDispStr(book.label, ""));
            holder.etcInfo.setText(sb.toString());

            holder.includeFile.setText(book.inmode);

            //登録日
            holder.bdateText.setText(book.bdate);

            //画像表示
            Bitmap bmp = book.img;
            // Rows without a decoded thumbnail (missing or empty blob in loadBook) show the
            // noimage placeholder, which also replaces any bitmap left over from a recycled row.
            if (bmp == null){
                holder.img.setImageResource(R.mipmap.noimage);
            } else {
                holder.img.setImageBitmap(bmp);
            }
        }

        // Colours are reapplied on each bind because a recycled view may have been drawn before
        // the scheme changed.
        if (colorData != null) {
            changeColor(convertView);   //表示色を変更
        }

        return convertView;
    }

    /**
     * Appends the suffix only to non-empty text so blank fields leave no stray spaces; inStr must
     * not be null, since equals is called on it.
     */
    private String createDispStr(String inStr, String suffix){
        if (inStr.equals("")){
            return "";
        } else {
            return inStr + suffix;
        }
    }
    //////////////////////////
    // Holderクラス定義
    /////////////////////////
    static class ViewHolder {
        /**
         * Child views of one row, found once at inflation and reused on every rebind.
         */
        ImageView img;
        TextView title;
        TextView artistInfo;
        TextView etcInfo;
        TextView includeFile;
        TextView bdateText;     //登録日時
        TextView datetimeText;  //詳細表示　書込/更新
        Button btn_detail;

    }

    //////////////////////////
    //   Color監視関係
    //////////////////////////
    private String colorName;
    /**
     * Null until setColorName is called; while null, getView leaves the layout's own colours.
     */
    private clsColorData colorData = null;
    /**
     * Resolves the named scheme and redraws the list so visible rows pick up its colours.
     */
    public void setColorName(String cName){
        colorName = cName;
        if (cColor != null) {
            colorData = cColor.getColorData(colorName);
        }
        notifyDataSetChanged();
    }

    //行ビューの色を変更する
    public void changeColor(View view){

        // Called from getView only when colorData is set. The selection line gets the selected
        // background and selected text colour, while the five listed text views get the normal
        // text colour; artistInfo is not in the list and keeps its layout colour.
        Resources res = view.getResources();

        //選択時背景色
        int selBack = res.getColor(colorData.list_selbck);
        //背景色変更
        View sldv = view.findViewById(R.id.select_line_main);
        TextView st = (TextView) sldv;
        st.setBackgroundColor(selBack);

        //全体の文字色変更する
        int textForeColor = res.getColor(colorData.list_text);
        int[] list_tview = {
                R.id.bookName,              //タイトル
                R.id.etcInfo,               //アーティスト・レーベル
                R.id.includeFile,           //取込ファイル名
                R.id.datetimeText,          //c/u
                R.id.bdateText
        };
        for (int i : list_tview) {
            TextView tv = view.findViewById(i);
            tv.setTextColor(textForeColor);
        }

        //選択項目の文字色変更
        int selFore = res.getColor(colorData.list_seltext);
        View eview = view.findViewById(R.id.select_line_main);
        st = (TextView) eview;
        st.setTextColor(selFore);

    }

    ///////////////////////////
    //  選択モード切替
    ///////////////////////////
    public static final int  SELMODE_NORMAL=0;
    /**
     * selectMode starts at SELMODE_NORMAL, and getView compares it only against SELMODE_MULTI.
     */
    public static final int  SELMODE_MULTI=1;
    /* 単選択モード/複数選択モードのフラグ */
    private int selectMode = SELMODE_NORMAL;

    //選択アイテムの有無確認
    public Boolean isSelectedElement(){
        // Stops at the first selected element instead of counting them all.
        Boolean ret = false;
        //先頭から
        for(Element el : folderData){
            if (el.getSelected()){
                ret = true;
                break;
            }
        }
        return ret;
    }

    //選択アイテムの数を確認
    public int SelectedCount(){
        // Walks the whole list and counts every selected element, whatever its type.
        int sCount = 0;
        //先頭から
        for(Element el : folderData){
            if (el.getSelected()){
                sCount++;
            }
        }
        return sCount;
    }

    //全Element取り出し
    public ArrayList<Element> popData(){
        // Returns whatever mvHelper holds; folderData itself is left untouched.
        return mvHelper.popData();
    }

    //全Elementを保存する
    public int pushElements(){
        // Pushes the whole current list under topId and returns mvHelper's result.
        return mvHelper.pushDatas(topId, folderData);
    }

    //1つのElementを保存する
    public int pushElement(Element el) {
        return mvHelper.pushData(topId, el);
    }

    //選択モードの取得
    public int getSelectMode(){
        return selectMode;
    }
    //選択モードの設定
    public void setSelectMode(int val){
        // Entering multi-select snapshots the current list into mvHelper before the mode changes.
        if (val == SELMODE_MULTI) {
            //選択モードへの移行時に現在のデータを保存する
            mvHelper.pushDatas(topId, folderData);
        }

        // Any value other than SELMODE_NORMAL counts as selection mode for the buttons, while only
        // SELMODE_MULTI triggers the snapshot and the marker lines.
        boolean isNormal = false;
        if (val == SELMODE_NORMAL){
            isNormal = true;
        }
        selectMode = val;
        //移動/コピーボタンの切り替えを行う
        hScrollViewSetVisible(getActivity(), isNormal);
        // Redraws so the marker lines appear or disappear at once.
        notifyDataSetChanged();
    }

    public void setAllSelectMode(Boolean value){
        for(Element el : folderData){
            // Only book elements are marked; loadBook creates nothing else, so after a load this
            // touches every row.
            if (el.getType() == Element.TYPE_BOOK) {
                el.setSelected(value);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * スクロールビューの表示/非表示を行う
     *
     * @param activity  SysSearchActivity
     * @param isNormal　モードが通常（非選択モード）の場合はtrue
     */
    private void hScrollViewSetVisible(Activity activity, Boolean isNormal) {
        // Normal mode shows the single multi-select button and hides the scroll bar of action
        // buttons, and selection mode does the opposite.
        int showMainButton; //表示させるボタンの識別子
        int showScrollMain;

        if (isNormal) {
            //通常モード
            showMainButton = View.VISIBLE;
            showScrollMain = View.GONE;

        } else {
            //選択モード
            showMainButton = View.GONE;
            showScrollMain = View.VISIBLE;
        }
        // Both views are looked up in the activity on each call, so that activity's layout must
        // contain them.
        Button btn = activity.findViewById(R.id.btn_syssearch_u_multi_select);
        btn.setVisibility(showMainButton);
        HorizontalScrollView scrollView = activity.findViewById(R.id.buttons_syssearch_multi);
        scrollView.setVisibility(showScrollMain);
    }

    //////////////////////////////////////////
    //  データの読み込み
    //////////////////////////////////////////
    private String lastExecSql;
    /**
     * Filter and parameters of the latest loadBook call, kept so reloadBook can repeat it; both
     * are null before the first load.
     */
    private String[] lastParam;

    /**
     * 指定された条件で書籍を検索し、一覧データとして読み込む
     *
     * @param searchFilter  WHERE句の検索条件
     * @param searchParam   検索条件のパラメータ
     * @return 読み込んだ件数
     */
    public int loadBook(String searchFilter, String[] searchParam){
        int rowCount = 0;

        //レコードを全クリア
        lastExecSql = searchFilter;
        lastParam = searchParam;

        // The list is emptied before the database is opened, so a failed open returns 0 and leaves
        // an empty list.
        folderData.clear();

        // Maps column names to cursor indexes; each read below looks its column up here.
        LinkedHashMap<String, Integer> colMap = helper.tblBook.getColumns();

        // Refreshes the sort settings so getOrderBySql reflects the latest choice.
        clsSort.ReloadData();

        SQLiteDatabase db;
        //DataBase OPEN
        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return rowCount;
        }

        // searchFilter becomes the WHERE text and searchParam binds its ? placeholders, so the two
        // must agree in count.
        String execSql = helper.tblBook.getSelectSQL()
                + " WHERE " + searchFilter
                + " ORDER BY " + clsSort.getOrderBySql();
        try {
            Cursor cursor = db.rawQuery(execSql, searchParam);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(colMap.get("_id"));
                long parentId = cursor.getLong(colMap.get("parent_id"));
                String title = cursor.getString(colMap.get("title"));
                String c_dtm = cursor.getString(colMap.get("c_dtm"));
                // A null or zero-length blob leaves bmp null, which getView shows as the noimage
                // placeholder.
                byte[] blob = cursor.getBlob(colMap.get("img"));
                Bitmap bmp = null;
                if (blob != null) {
                    if (blob.length != 0) {
                        BitmapFactory.Options option = new BitmapFactory.Options();
                        bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length, option);
                    }
                }

                // Counts the rows read, which is the return value.
                rowCount++;

                Element.BookData book = new Element.BookData();
                book.img = bmp;
                book.title_kana = cursor.getString(colMap.get("title_kana"));
                book.genre_pname = cursor.getString(colMap.get("genre_pname"));
                book.genre_cname = cursor.getString(colMap.get("genre_cname"));
                book.jan = cursor.getString(colMap.get("jan"));
                book.artist = cursor.getString(colMap.get("artist"));
                book.artist_kana = cursor.getString(colMap.get("artist_kana"));
                book.label = cursor.getString(colMap.get("label"));
                book.size = cursor.getInt(colMap.get("size"));
                book.maker_code = cursor.getString(colMap.get("maker_code"));
                book.sales_date = cursor.getString(colMap.get("sales_date"));
                book.price = cursor.getInt(colMap.get("price"));
                book.url = cursor.getString(colMap.get("aff_url"));
                book.inmode = cursor.getString(colMap.get("inmode"));
                book.bdate = cursor.getString(colMap.get("bdate"));

                // Every row becomes a TYPE_BOOK Element, the type that setAllSelectMode marks.
                Element dat = new Element(Element.TYPE_BOOK, id, parentId, title, 0, c_dtm, 0, book);
                folderData.add(dat);
            }
            cursor.close();

            // The list is notified only after the whole cursor has been read.
            notifyDataSetChanged();

        } catch (Exception e) {
            // Query or read errors are shown as a toast, and the number of rows read up to that
            // point is still returned.
            Toast.makeText(
                    context, e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            // Once opened, the database is closed on both the success and the error path.
            db.close();
        }
        return rowCount;
    }

    /**
     * 前回検索した条件で、検索を再実行する.
     */
    public int reloadBook() {
        // Repeats the stored query; before any loadBook call both arguments are null.
        int ret = loadBook(lastExecSql, lastParam);
        notifyDataSetChanged();
        return ret;
    }

}
