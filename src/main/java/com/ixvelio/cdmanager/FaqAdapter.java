/*
 * Supplies an ExpandableListView with FAQ groups and, for each group, one child that shows the
 * group's answer as HTML. Groups are appended through addGroupData as maps wrapped in
 * groupElement. Answers are stored through addChildData as HTML strings keyed by group position. A
 * group reports a child only once its answer is stored, so it expands to nothing until then. The
 * adapter loads nothing itself; callers add data and then call notifyDataSetChanged.
 */
package com.ixvelio.cdmanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * FAQグループ親リスト
 */
public class FaqAdapter extends BaseExpandableListAdapter {

    private Context context;

    public DbHelper helper;

    private LayoutInflater inflater;

    /**
     * Kept in arrival order. Positions are list indices and never shift, because items are only
     * appended.
     */
    private ArrayList<groupElement> groupItems;

    /**
     * Maps a group position to its answer HTML. There is at most one answer per group, and a later
     * put for the same position replaces the earlier one.
     */
    private HashMap<Integer, String> childItems;

    // -----------------------------------------------------------------------------------------------------------------------------
    // コンストラクタ
    //
    // @param context
    // -----------------------------------------------------------------------------------------------------------------------------
    public FaqAdapter(Context context, DbHelper helper, LayoutInflater inflater) {
        this.context = context;
        this.helper = helper;
        this.inflater = inflater;
        groupItems = new ArrayList<groupElement>();
        childItems = new HashMap<Integer, String>();
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 選択された子画面要素の取得
    //
    // @param groupPosition 親の選択位置
    // @param childPosition 選択位置
    // @return
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because each group has at most one child. Returns null while no
        // answer is stored, which the activity uses to decide whether to fetch one.
        return childItems.get(groupPosition);
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 選択された子画面要素のID取得
    //
    // @param groupPosition 親の選択位置
    // @param childPosition 選択位置
    // @return ID
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Returns the position itself; with one child per group this is 0.
        return childPosition;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 選択された子画面要素の存在確認
    //
    // @param groupPosition 親の選択位置
    // -----------------------------------------------------------------------------------------------------------------------------
    public int getChildrenCount(int groupPosition) {
        int cnt = 0;
        // Returns 1 when an answer is stored for the group, otherwise 0.
        if (childItems.containsKey(groupPosition)) {
            cnt = 1;
        }
        return cnt;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 選択された位置の子画面要素の取得
    //
    // @param position
    // @return
    // -----------------------------------------------------------------------------------------------------------------------------
    public Object getChildItem(int position) {
        Object obj = null;
        if (childItems.containsKey(position)) {
            obj = childItems.get(position);
        }
        return obj;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 子画面要素の設定
    //
    // @param position
    // @param item 要素
    // -----------------------------------------------------------------------------------------------------------------------------
    public void setChildItem(int position, String item) {
        childItems.put(position, item);
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 子画面UIの処理
    //
    // @param groupPosition 親の選択位置
    // @param childPosition 選択位置
    // @param isLastChild
    // @param convertView
    // @param parent
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // childPosition is ignored; the answer is looked up by groupPosition.
        String html = (String) getChildItem(groupPosition);

        ViewHolder holder = null;
        // Inflates the child layout once and keeps its TextView in a ViewHolder tag, so a recycled
        // view reuses the holder.
        if (convertView == null) {
            // RowViewTagを設定する
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.view_item_faq_child, null, false);
            // html
            holder.html = (TextView) convertView.findViewById(R.id.html_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Html.fromHtml turns the stored markup into styled text.
        Spanned spanned = Html.fromHtml(html);
        holder.html.setText(spanned);
        // LinkMovementMethod makes links in the answer respond to taps.
        MovementMethod m = LinkMovementMethod.getInstance();
        holder.html.setMovementMethod(m);
        return convertView;
    }

    /**
     * Downloads and decodes an image from uri_path as blocking I/O on the calling thread, and
     * returns null on any exception, such as a malformed URL or a failed connection. In finally
     * the stream is closed and the connection released whether or not decoding succeeded.
     */
    public static Drawable doGetDrawable(String uri_path) {
        Drawable cur_drawable = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL cur_url = new URL(uri_path);
            connection = (HttpURLConnection) cur_url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            cur_drawable = Drawable.createFromStream(input, "");
        } catch (Exception e) {
            e.printStackTrace();
            cur_drawable = null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return cur_drawable;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 選択された親画面要素の取得
    //
    // @param groupPosition 親の選択位置
    // @return
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public Object getGroup(int groupPosition) {
        // Throws IndexOutOfBoundsException for a position that has not been loaded yet.
        return groupItems.get(groupPosition);
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 選択された親画面要素のカウント取得
    //
    // @return
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public int getGroupCount() {
        return groupItems.size();
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 選択された位置の親画面要素の取得
    //
    // @param position
    // @return
    // -----------------------------------------------------------------------------------------------------------------------------
    public Object getGroupItem(int position) {
        return groupItems.get(position);
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 選択された親画面要素のIDを取得
    //
    // @param groupPosition
    // @return
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, which stay stable because groups are only appended.
        return groupPosition;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 親画面UIの処理
    //
    // @param groupPosition
    // @param isExpanded
    // @param convertView
    // @param parent
    // @return
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // The cast holds because addGroupData is the only place groups are added.
        groupElement element = (groupElement) getGroupItem(groupPosition);

        ViewHolder holder = null;
        if (convertView == null) {
            // RowViewTagを設定する
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.view_item_faq_parent, null, false);

            // タイトル
            holder.title = (TextView) convertView.findViewById(R.id.title);

            // データ
            holder.datetext = (TextView) convertView.findViewById(R.id.date_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The map must hold title and date entries; a missing entry makes toString throw
        // NullPointerException.
        LinkedHashMap<String, Object> hash = element.getData();

        // タイトル
        holder.title.setText(hash.get("title").toString());

        // データ
        holder.datetext.setText(hash.get("date").toString());

        return convertView;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // グループのグリッド要素追加
    //
    // @param hash = データ
    // -----------------------------------------------------------------------------------------------------------------------------
    public void addGroupData(LinkedHashMap<String, Object> hash) {
        // The map is wrapped as passed; its title and date entries are read later in getGroupView.
        groupElement element = new groupElement(hash);
        groupItems.add(element);
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // 子グリッド要素追加
    //
    // @param childPosition
    // @param hash
    // -----------------------------------------------------------------------------------------------------------------------------
    public void addChildData(int childPosition, LinkedHashMap<String, Object> hash) {
        // Only the html entry is kept; the rest of the map is dropped.
        String html = (String) hash.get("html");
        setChildItem(childPosition, html);
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // リスト番号の静的状態取得
    // @return
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean hasStableIds() {
        // True because ids are positions, and neither groups nor a group's single child move once
        // added.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    //
    // グリッドの要素管理クラス
    //
    // -----------------------------------------------------------------------------------------------------------------------------
    static class ViewHolder {
        /**
         * Shared by both row layouts: group rows fill title and datetext, while child rows fill
         * only html.
         */
        TextView title;
        TextView html;
        TextView datetext;
    }

}
