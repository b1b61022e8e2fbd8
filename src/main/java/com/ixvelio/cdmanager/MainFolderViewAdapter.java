/*
 * Drives the main folder list: it loads the subfolders and then the books of the current folder
 * (topId) from SQLite into folderData and renders each row. It also rebuilds the breadcrumb path
 * buttons, keeps a back/forward history of folder ids, and remembers each folder's scroll
 * position. changeFolderData is the central path: it saves the old scroll position, reloads the
 * data, redraws the path buttons, stores the folder id in preferences, and restores the scroll
 * after layout. The home/up/down navigation methods call it and then push onto the history.
 * Multi-select mode registers the current folder's elements with mvHelper, and popElement later
 * runs PasteDatasAsyncTask to reparent them under the folder now shown.
 */
package com.ixvelio.cdmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainFolderViewAdapter extends BaseAdapter {
	/**
	 * Lower bound for the LIMIT that loadFolderBook puts on the book query. For example, a
	 * configured maximum of 50 with 45 folders already loaded gives 5, which is raised to 10.
	 */
	public int FOLDER_MAX_BASE = 10;		// フォルダ内の最小表示件数

	public DbHelper helper = null;		// ＤＢＨｅｌｐｅｒ
	public BookMoveHelper mvHelper = null;		// 移動ヘルパー

	/**
	 * Scroll snapshot for one folder, in the form setSelectionFromTop takes it. pos is the adapter
	 * index of the first visible row, and top is that row's pixel offset below the list's top
	 * padding.
	 */
	class listpos {
		public int pos;
		public int top;
		public listpos(int argPos, int argTop) {
			pos = argPos;
			top = argTop;
		}
	}

	private Context                 context = null;				// コンテキスト
	private LayoutInflater          inflater = null;
	private SharedPreferences       sp;
	/**
	 * "0" counts books from the DB each time a folder row is drawn. "1" uses the subtree count
	 * computed in loadFolderData. Any other value uses that count only while counter_flg is true.
	 */
	private String folder_count_method;						// フォルダ内図書カウント方法

	/**
	 * -1 stands for the home (root) folder and is used directly as the parent_id value in the
	 * folder and book queries.
	 */
	private long topId = -1;					// 表示対象トップID
	private ArrayList<Element> folderData;		// フォルダ内データ
	String selectSql;							// データ選択SQL
	LinkedHashMap<String, Integer> allcol;		// 全カラム

	final static public int SELMODE_NORMAL = 0;			// ノーマルモード
	final static public int SELMODE_MULTI = 1;			// マルチセレクト
	/**
	 * Keyed by folder id. recreateFirstPos prunes it so only home and the folders on the current
	 * path keep a saved position.
	 */
	LinkedHashMap<Long, listpos> firstPos;		// 表示スタート位置

	/**
	 * Set by startDrag/doDrag and reset to -1 by stopDrag.
	 */
	private int currentPosition = -1;			// ドラッグ中ＩＤ

	private int selectMode = SELMODE_NORMAL;	// ノーマルモード
	/**
	 * Read by the runnable posted in changeFolderData, which runs after layout, to pick the saved
	 * position to restore.
	 */
	long currId;								// カレントID

	/**
	 * History of visited folder ids. stackPos counts the entries up to and including the current
	 * one, so the current folder is stackIds.get(stackPos - 1), and any entries after it are
	 * forward history.
	 */
	private ArrayList<Long> stackIds = new ArrayList<Long>();		// スタック
	private int stackPos = 0;									// スタック位置

	private clsColor cColor;
	private clsColorData colorData = null;
	private String colorName;

	private SortOptionData clsSort;
	/**
	 * Stored inverted in the "ini_value_folder_calc" preference, where "1" means counting is off.
	 */
	private boolean counter_flg = true;				// フォルダカウンター計算

	public MainFolderViewAdapter(Context context, DbHelper dbhelper, LayoutInflater inflater) {
		this.context = context;
		this.helper = dbhelper;
		this.inflater = inflater;

		// 設定値の取得
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		folder_count_method = sp.getString("ini_value_folder_count", "0");	// フォルダ内図書カウント方法
		String syukei_flg = sp.getString("ini_value_folder_calc", "0");	// 集計フラグ
		// Only "1" turns counting off; the default "0" or any other string leaves it on.
		counter_flg = (syukei_flg.equals("1") ? false : true);	// フォルダカウンター計算

		// Passing false neither toggles nor saves the flag; it only sets the counter button icon.
		// This needs the Activity layout to be available, because the icon is looked up through
		// context.
		changeCounterFlg(false);

		//アイテムSQL
		this.selectSql = dbhelper.tblBook.getSelectSQL();

		this.allcol = dbhelper.tblBook.getColumns();

		//フォルダーデータ
		// データ抽出
		firstPos = new LinkedHashMap<Long, listpos>();
		topId = -1;

		cColor = new clsColor();

		folderData = new ArrayList<Element>();

		mvHelper = new BookMoveHelper();

		// スタック・プッシュ
		this.stackPush(topId);

		// ソート
		clsSort = new SortOptionData(context);
	}

	public ArrayList<Element> getFolderData() {
		return this.folderData;
	}

	// フォルダ内図書カウント方法変更
	public void setFolderCountMethod(String methd) {
		this.folder_count_method = methd;
		reloadFolderData();
	}

	// フォルダ変更
	//  argId : 表示対象のＩＤ
	public void changeFolderData(long argId)
	{
		// 表示スタート位置の保存
		ListView listView = (ListView)((Activity) context).findViewById(R.id.folderView);
		// The position is saved under the old topId before topId is reassigned, so it belongs to
		// the folder being left.
		int idx = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
		// A reload of the same folder overwrites its own entry here, and the posted runnable then
		// restores it, so the list stays where it was.
		firstPos.put(topId, new listpos(idx, top));

		folderData.clear();

		topId = argId;

		this.loadFolderData();

		createFolderButtons(argId);

		// 戻の矢印
		if (argId == -1) {
			this.setImgArrowUp(false);
		} else {
			this.setImgArrowUp(true);
		}

		// 設定ファイルに保存
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("ini_value_folder_id", argId);
		editor.apply();

		this.notifyDataSetChanged();

		//表示スタート位置を復元
		currId = argId;
		// Pruning happens before the post, so returning to a folder that is off the current path
		// (for example, a sibling visited earlier) starts at the top.
		recreateFirstPos(argId);					// 表示位置の再構築

		// 描画終了後の処理
		listView.post(new Runnable() {
			@Override
			public void run() {
				// 表示スタート位置
				ListView listview = (ListView)((Activity) context).findViewById(R.id.folderView);
				if (firstPos.containsKey(currId)) {
					listpos pos = firstPos.get(currId);
					listview.setSelectionFromTop(pos.pos, pos.top);
				} else {
					listview.setSelection(0);
				}
			}
		});
	}

	/**
	 * Builds a fresh map with the home entry first, followed by the saved entries of each folder
	 * returned by getPathListFromId, in path order. Example: path 5→9 with saved keys -1, 5, 7 and
	 * 9 keeps -1, 5 and 9 and drops 7.
	 */
	private void recreateFirstPos(long currId) {
		LinkedHashMap<Long, listpos> keep = new LinkedHashMap<Long, listpos>();
		if (firstPos.containsKey((long)-1)) {
			keep.put((long)-1, firstPos.get((long)-1));
		}
		LinkedHashMap<String, Long> lst = helper.tblFolder.getPathListFromId(currId);
		for( Map.Entry<String, Long> entry : lst.entrySet() ) {
			long folderId = entry.getValue();
			if (firstPos.containsKey(folderId)) {
				keep.put(folderId, firstPos.get(folderId));
			}
		}

		firstPos.clear();
		for( Map.Entry<Long, listpos> entry : keep.entrySet() ) {
			firstPos.put(entry.getKey(), entry.getValue());
		}
	}

	//　フォルダ階層ボタン作成
	private void createFolderButtons(long currId) {
		int idx;
		String nm;
		Activity act = (Activity) context;
		//リソース
		final Resources r = act.getResources();
		//インフレータ
		LayoutInflater factory = (LayoutInflater)act.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// ボタンエリア
		LinearLayout lay = (LinearLayout)act.findViewById(R.id.buttons_folder_path);
		lay.removeAllViews();

		// ホームボタン
		createFolderButton(factory, lay, r, "/", (long)-1, true);

		// フォルダボタン
		idx = 0;
		LinkedHashMap<String, Long> lst = helper.tblFolder.getPathListFromId(currId);
		for( Map.Entry<String, Long> entry : lst.entrySet() ) {
			nm = entry.getKey();
			long folderId = entry.getValue();
			// idx is 0 only for the first path folder, so no separator follows the home button.
			if (idx > 0) {
				// セパレータ作成
				TextView txt = new TextView(context);
				txt.setText("/");
				lay.addView(txt);
			}

			createFolderButton(factory, lay, r, nm, folderId, false);
			idx++;
		}
		lay.post(new Runnable() {
			@Override
			public void run() {
				HorizontalScrollView scrollView = (HorizontalScrollView)((Activity) context).findViewById(R.id.folder_path_scroll);
				scrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	// 個別ボタン作成
	private void createFolderButton(LayoutInflater factory, LinearLayout tbl, Resources r, String nm, long folderId, boolean home) {
		View v;

		// インフレーター
		v = factory.inflate(R.layout.inc_btn_folder, null, false);
		Button btn = (Button)v.findViewById(R.id.btn_folder);
		btn.setText(nm);
		// The tag carries the folder id that onClick unboxes to navigate.
		btn.setTag(folderId);

		// 色設定
		if (colorData != null) {
			btn.setBackgroundResource(colorData.btn_folder_drawable);
			btn.setTextColor(r.getColor(colorData.btn_folder_text));
		}

		// レイアウト追加
		if (home) {
			int width = r.getDimensionPixelSize(R.dimen.folderbtn_home_width);
			int height = r.getDimensionPixelSize(R.dimen.folderbtn_height);
			tbl.addView(v, new LinearLayout.LayoutParams(width, height));
		} else {
			tbl.addView(v);
		}

		// Breadcrumb clicks call changeFolderData without stackPush, so these jumps do not add
		// entries to the back/forward history.
		btn.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				changeFolderData((long)v.getTag());
				notifyDataSetChanged();
			}
		});
	}

	// リロードフォルダデータ
	public void reloadFolderData() {
		// Re-running changeFolderData on the same id also re-applies the current count method and
		// sort order, while the scroll position is saved and restored.
		this.changeFolderData(this.topId);
		this.notifyDataSetChanged();
	}

	public MainActivity getActivity() {
		return ((MainActivity)context);
	}

	/**
	 * Changes the target folder without reloading; the new id only takes effect on the next load.
	 */
	public void setId(long argId) {
		this.topId = argId;
	}

	@Override
	public int getCount() {
		return folderData.size();
	}

	//アイテムのデータ型
	@Override
	public Object getItem(int position) {
		return folderData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids are not stable across reloads.
		return position;
	}

	// 要素タイプ
	// 0:フォルダ
	// 1:図書ファイル

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		ElementBook eBook;

		Element obj = (Element) getItem(position);

		//初回のみ行う処理
		if( convertView == null ){

			holder = new ViewHolder();		// ホルダーの生成

			// レイアウトファイルからViewを生成
			view = inflater.inflate(R.layout.view_item_main, null, false);
			// ViewからImageViewを取得し保持
			holder.img = (ImageView)view.findViewById(R.id.small_img);
			holder.title = (TextView)view.findViewById(R.id.bookName);
			holder.artistInfo = (TextView)view.findViewById(R.id.artistInfo);
			holder.etcInfo = (TextView)view.findViewById(R.id.etcInfo);
			holder.includeFile = (TextView)view.findViewById(R.id.includeFile);
			holder.bdateText = (TextView)view.findViewById(R.id.bdateText);
			holder.datetimeText = (TextView)view.findViewById(R.id.datetimeText);
			holder.btn_detail = (Button)view.findViewById(R.id.btn_detail);

			// ビューにホルダーをセット
			view.setTag(holder);
		} else {
			// ビューからホルダーを取得
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}

		// 選択ライン
		Boolean b = obj.getSelected();
		// The selection line is looked up on every call because ViewHolder does not cache it.
		TextView line = (TextView)view.findViewById(R.id.select_line_main);
		// The line is shown only in multi-select mode for selected elements; recycled rows are
		// always reset to GONE otherwise.
		if (this.selectMode == SELMODE_MULTI) {
			if (b) {
				line.setVisibility(View.VISIBLE);
			} else {
				line.setVisibility(View.GONE);
			}
		} else {
			line.setVisibility(View.GONE);
		}

		if( obj.getType() == Element.TYPE_FOLDER ){
			holder.img.setImageResource(R.mipmap.folder);
			holder.artistInfo.setText("");

			holder.etcInfo.setText("");
			// 計算
			long parent_id = obj.getId();
			// -1 marks "no count", which only the default branch can leave in place when counting
			// is off, producing an empty label.
			int sumCnt = -1;
			switch(this.folder_count_method) {
				case "0":		// ＤＢカウント
					// Mode "0" queries the database for every folder row each time it is drawn;
					// loadFolderData leaves the stored count at 0 in this mode.
					sumCnt = helper.tblFolder.countBookInFolder(parent_id);
					break;
				case "1":		// 表示ビュー：フォルダ除去
					sumCnt = obj.getBookCount();
					break;
				default:		// 表示ビュー：フォルダ含む
					if (counter_flg) {
						sumCnt = obj.getBookCount();
					}
					break;
			}
			String nm = "";
			if (sumCnt >= 0) {
				nm = sumCnt + context.getResources().getString(R.string.msg_list_book_tani);
			}
			holder.includeFile.setText(nm);
			holder.bdateText.setText("");
		}else{
			// Book rows are re-read from the DB by id on every getView through selectSql. obj is
			// replaced, so the title below comes from the fresh record.
			eBook = new ElementBook(helper);
			obj = eBook.loadBookElementWithDb(selectSql, allcol, obj.getId());
			Element.BookData c = obj.getBook();

			holder.artistInfo.setText("");
			// 発売日・作家・レーベル
			String saleDate = c.sales_date == "" ? "" : createDispStr(c.sales_date, "　");

			// createDispStr adds each separator only after a non-empty value. For example, sales
			// date S, artist A and an empty label give S, a full-width space, A and two spaces.
			holder.etcInfo.setText(""
					+ saleDate
					+ createDispStr(c.artist, "  ")
					+ createDispStr(c.label, ""));

			holder.includeFile.setText(c.inmode);
			holder.bdateText.setText(c.bdate);

			if(c.img == null)
			{
				holder.img.setImageResource(R.mipmap.noimage);
			}else
			{
				holder.img.setImageBitmap(c.img);
			}
		}

		// Zeroes only the left padding and keeps the other three sides.
		holder.img.setPadding(0, holder.img.getPaddingTop(), holder.img.getPaddingRight(), holder.img.getPaddingBottom());
		holder.title.setText(obj.getName());			// ファイル名
		// The detail button carries the row's element so its click handler can find the record.
		holder.btn_detail.setTag(obj);

		//選択解除からの色変更処理
		if (this.colorData != null) {
			changeColor(view);
		}

		return view;
	}

	// 表示文字列の作成
	private String createDispStr(String str, String spacer) {
		// An empty value returns "" so no stray separator is appended.
		if (str.equals("")) {
			return "";
		}
		return str + spacer;
	}

	//選択ブックの色変更処理
	public void setColorName(String colName) {
		this.colorName = colName;
		if (cColor != null) {
			this.colorData = cColor.getColorData(colName);
		}
		// The refresh redraws the visible rows through getView, which calls changeColor with the
		// new colorData.
		this.notifyDataSetChanged();
	}

	// 色変更
	public void changeColor(View view) {
		// Requires colorData to be non-null. It colors the selection line's background and text,
		// then sets one text color on all six text fields of the row.
		int i, p;
		int id;
		int[] ids;
		Resources r = view.getResources();

		// 選択ライン
		p = r.getColor(colorData.list_selbck);
		TextView line = (TextView)view.findViewById(R.id.select_line_main);
		line.setBackgroundColor(p);
		line.setTextColor(r.getColor(colorData.list_seltext));

		// 名称・数量
		p = r.getColor(colorData.list_text);
		ids = new int[] { R.id.bookName, R.id.artistInfo, R.id.etcInfo, R.id.includeFile, R.id.datetimeText, R.id.bdateText };
		for (i = 0; i < ids.length; i++) {
			id = ids[i];
			TextView txt = (TextView) view.findViewById(id);
			txt.setTextColor(p);
		}
	}

	// ホルダークラス
	static class ViewHolder {
		/**
		 * Caches the row's child views so recycled rows skip the findViewById lookups.
		 */
		ImageView img;				// 画像
		TextView title;
		TextView artistInfo;
		TextView etcInfo;
		TextView datetimeText;
		TextView includeFile;
		TextView bdateText;
		Button btn_detail;
	}

	// 要素選択ありチェック
	public Boolean isSelectedElement() {
		// Stops at the first selected element; an empty folderData gives false.
		Boolean ret = false;
		for(Element elm : this.folderData) {
			if (elm.getSelected()) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	// 選択数取得
	public int SelectedCount() {
		int ret = 0;
		for(Element elm : this.folderData) {
			if (elm.getSelected()) {
				ret++;
			}
		}
		return ret;
	}

	// Elementをバックアップスタック
	public int pushDatas(Long oldParentId, ArrayList<Element> pushElements) {
		// After delegating to mvHelper, the paste button is shown whenever mvHelper holds at least
		// one entry.
		int ret = mvHelper.pushDatas(oldParentId, pushElements);
		if (mvHelper.count() > 0) {
			((Button)((MainActivity)context).findViewById(R.id.btn_u_paste)).setVisibility(View.VISIBLE);
		}
		return ret;
	}

	// 複数移動ブックのスタック
	public int pushElements() {
		// Hands the whole folderData, with the current folder as the old parent, to mvHelper;
		// which elements it keeps is decided there.
		int ret = mvHelper.pushDatas(topId, this.folderData);
		return ret;
	}

	// １ブックのスタック
	public int pushElement(Element targetBook) {
		int ret = mvHelper.pushData(topId, targetBook);
		return ret;
	}

	// 複数移動のポップ
	public int popElement() {
		// 同一フォルダ
		if (this.mvHelper.getParentId() == topId) {
			Toast.makeText(context, context.getResources().getString(R.string.err_pop_sameparent), Toast.LENGTH_SHORT).show();
			return 0;
		}
		// 自身の下には貼り付け不可
		if (this.mvHelper.isIdAncestor(helper.tblFolder, topId)) {
			Toast.makeText(context, context.getResources().getString(R.string.err_pop_place), Toast.LENGTH_SHORT).show();
			return 0;
		}

		MainActivity act = this.getActivity();
		ArrayList<Element> datas = this.getFolderData();

		// Any exception while starting the task is swallowed. The method returns 0 in every path,
		// and the visible result arrives when the task reloads the folder.
		try {
			// 移動が完了したら閉じる
			new PasteDatasAsyncTask(act, this, datas).execute("start");
		} catch (Exception e) {
		}

		return 0;
	}

	//ドラッグ対象の指定
	//0はヘッダ部
	public void startDrag(int position)
	{
		currentPosition = position;
	}

	//ドラッグ位置の保存
	public void doDrag(int position)
	{
		// Position 0 is the header, so the last real row stays recorded.
		if (position == 0) {
			// ヘッダーは無し
			return;
		}
		currentPosition = position;
	}

	//ドラッグの終了
	public void stopDrag()
	{
		currentPosition = -1;
	}
	public int getSelectMode() {
		return this.selectMode;
	}

	public void setSelectMode(int argSelectMode) {
		// マルチセレクトに切り替えるときは移動対象の指定
		if (argSelectMode == SELMODE_MULTI) {
			// Entering multi mode registers the current folder's elements with mvHelper before the
			// user selects anything.
			mvHelper.pushDatas(topId, this.folderData);
		}

		Boolean vflg = false;
		// Normal mode shows the normal button bar; multi mode shows the multi bar.
		if (argSelectMode == SELMODE_NORMAL) {
			vflg = true;
		}

		this.selectMode = argSelectMode;
		this.hScrollViewSetVisible(this.getActivity(), vflg);		// スクロール
		this.notifyDataSetChanged();
	}


	// 全選択モードの設定
	public void setAllSelectMode(Boolean selectFlg) {
		for(Element elm : this.folderData) {
			elm.setSelected(selectFlg);
		}
		this.notifyDataSetChanged();
	}
	// スクロールビュー選択表示
	//  flg : true=ノーマル表示、false=マルチ表示
	private void hScrollViewSetVisible(Activity act, Boolean flg) {
		// The defaults hide the normal bar and show the multi bar; flg true swaps them.
		int scrId1 = R.id.buttons_normal;		// 非表示側
		int scrId2 = R.id.buttons_multi;		// 表示側

		if (flg) {
			scrId1 = R.id.buttons_multi;
			scrId2 = R.id.buttons_normal;
		}

		// スクロールビュー
		HorizontalScrollView scroll2 = (HorizontalScrollView)act.findViewById(scrId1);
		scroll2.setVisibility(View.GONE);

		scroll2 = (HorizontalScrollView)act.findViewById(scrId2);
		scroll2.setVisibility(View.VISIBLE);
	}

	// ホームフォルダへの移動
	public long moveHomeFolder() {
		long gid = 0;
		this.setImgArrowUp(false);
		gid = -1;
		// The folder is loaded first and then recorded in history; the method returns -1, the home
		// id.
		this.changeFolderData(gid);
		this.stackPush(gid);
		this.notifyDataSetChanged();
		return gid;
	}

	// 下位フォルダへの移動
	public long moveDownFolder(Element targetElm) {
		long gid = 0;
		gid = targetElm.getId();
		this.changeFolderData(gid);
		this.stackPush(gid);
		this.notifyDataSetChanged();
		return gid;
	}

	// 上位フォルダへの移動
	public long moveUpFolder(Element targetElm) {
		long gid = 0;
		if (targetElm == null) {
			// 直下にいる場合
			gid = topId;
		} else {
			// Elementを選択して上に移動
			gid = targetElm.getParendId();
		}

		// フォルダＩＤ取得
		gid = helper.tblFolder.getParentParentId(gid);

		// 移動
		this.changeFolderData(gid);			// 移動
		this.stackPush(gid);
		this.notifyDataSetChanged();		// リフレッシュ
		return gid;
	}

	// 前フォルダ移動
	public long movePrevFolder() {
		long gid = 0;
		// Example: history [-1, 5, 9] with stackPos 3 moves to stackPos 2 and loads 5. Nothing is
		// pushed, so 9 stays available for moveNextFolder. Returns -2 when already at the first
		// entry, a value distinct from the home id -1.
		if (this.stackPos > 1) {
			this.subStackPos();				// スタックポジションを戻す
			gid = stackIds.get(this.stackPos - 1 );
			this.changeFolderData(gid);		// 移動
			this.notifyDataSetChanged();	// リフレッシュ
			return gid;
		}
		return -2;
	}

	// 次フォルダ移動
	public long moveNextFolder() {
		long gid = 0;
		// Advances only while forward entries exist. Continuing the example, stackPos 2 becomes 3
		// and folder 9 is loaded; otherwise returns -2.
		if (stackIds.size() > this.stackPos) {
			this.addStackPos();						// スタックポジションを進める
			gid = stackIds.get(this.stackPos -1 );
			this.changeFolderData(gid);		// 移動
			this.notifyDataSetChanged();	// リフレッシュ
			return gid;
		}
		return -2;
	}

	// フォルダの再表示
	public long reloadFolder() {
		long gid = this.topId;
		this.changeFolderData(gid);
		this.notifyDataSetChanged();
		return gid;
	}

	// 計算カウンター変更
	public boolean changeCounterFlg(boolean counterMove) {
		String val;

		// With true, the flag is flipped, saved inverted ("1" means counting off), and the folder
		// is reloaded so loadFolderData recomputes the counts.
		if (counterMove) {
			// フラグ反転
			this.counter_flg = !this.counter_flg;

			// 設定ファイルに保存
			SharedPreferences.Editor editor = this.sp.edit();
			val = "0";
			if (this.counter_flg == false) {
				val ="1";
			}
			editor.putString("ini_value_folder_calc", val);
			editor.apply();

			// フォルダ再表示
			this.reloadFolderData();
		}
		// アイコン変更
		this.setCounterIcon(!this.counter_flg);

		return this.counter_flg;
	}


	// スタック位置プラス
	private void addStackPos() {
		this.stackPos++;				// スタックポジション
		this.setStackArrow();
	}

	// スタック位置マイナス
	private void subStackPos() {
		this.stackPos--;				// スタックポジション
		this.setStackArrow();
	}

	// 移動矢印
	private void setStackArrow() {
		// 前矢印
		if (this.stackPos > 1) {
			setImgArrowLeft(true);
		} else {
			setImgArrowLeft(false);
		}

		// 次矢印
		if (this.stackPos < stackIds.size()) {
			setImgArrowRight(true);
		} else {
			setImgArrowRight(false);
		}
	}

	// スタッキング（戻る、進むの対象）
	private void stackPush(long gid) {
		// 残データを削除
		while (stackIds.size() > stackPos) {
			int idx = stackIds.size();
			stackIds.remove(idx - 1);
		}
		this.stackIds.add(gid);
		this.addStackPos();
	}

	//ＤＢからデータの読み込み
	private long loadFolderData() {
		// カラムリストを作成
		LinkedHashMap<String, Integer> col = helper.tblFolder.getColumns();

		//配列に読み込む
		folderData.clear();
		SQLiteDatabase db;
		try {
			db = helper.getReadableDatabase();
		}catch(Exception ex){
			return -1;
		}

		int icount;
		String sql = helper.tblFolder.getSelectSQL();
		// topId is concatenated into the SQL, so home produces "parent_id=-1".
		sql = sql + " WHERE parent_id=" + topId + " ORDER BY name";

		int sumCnt;
		icount = 0;
		long bid = 0;
		String parentIdList;
		try{


			Cursor cursor = db.rawQuery(sql, null);
			while( cursor.moveToNext() ){
				long gid = cursor.getLong(col.get("_id"));
				long pgid = cursor.getLong(col.get("parent_id"));
				String name = cursor.getString(col.get("name"));
				String cdtm = cursor.getString(col.get("c_dtm"));
				int sortId = cursor.getInt(col.get("sort_id"));

				icount += 1;

				// フォルダ内図書数の計算
				sumCnt = 0;
				switch (this.folder_count_method) {
					case "0":		// ＤＢカウント
						break;
					case "1":		// 表示ビュー：フォルダ含まない
						// 下位フォルダのＭａｐ値を取得
						parentIdList = getChildrenFolders(db, String.valueOf(gid));		// 子ＩＤ取得
						// 所属するブック数を計算
						sumCnt = countChildBooks(db, parentIdList);
						break;
					default:		// 表示ビュー：フォルダ含む
						if (counter_flg) {
							// 下位フォルダのＭａｐ値を取得
							parentIdList = getChildrenFolders(db, String.valueOf(gid));		// 子ＩＤ取得
							// 所属するブック数を計算
							sumCnt = countChildBooks(db, parentIdList);
						}
						break;
				}

				//Elementオブジェクトを作成（0:フォルダ）
				Element inData = new Element(Element.TYPE_FOLDER, gid, pgid, name,
					sortId, cdtm, sumCnt,null);
				//データ保持配列に追加
				folderData.add(inData);
			}
			cursor.close();

			bid = loadFolderBook(db);
		} catch (OutOfMemoryError e) {
			folderData.clear();
		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		} finally {
			//データベース接続を閉じる
			db.close();
		}

		// 「データがありません」
		TextView txt = (TextView)((Activity) context).findViewById(R.id.lbl_folder_null);
		if (icount + bid == 0) {
			txt.setVisibility(View.VISIBLE);
		} else {
			txt.setVisibility(View.GONE);
		}

		// フォルダとブックの数を返す
		return icount + bid;
	}

	// 子フォルダのＩＤを取得
	private String getChildrenFolders(SQLiteDatabase db, String argCol) {
		// Walks down the folder tree one level per query, feeding each level's ids in as the next
		// parent list, and stops at the first level with no children. Returns a comma list
		// starting with the given id. Example: start "5", children 7 and 8, and 12 under 7 gives
		// "5,7,8,12".
		String childs;

		childs = argCol;
		while(true) {
			String retIds = "";
			String sql = "SELECT _id"
							+ " FROM " + DbTblDatFolder.TBL_NAME
							+ " WHERE parent_id in (" + argCol + ")";
			Cursor cursor = db.rawQuery(sql, null);
			while( cursor.moveToNext() ){
				// カンマ作成
				if (retIds.length() != 0) {
					retIds = retIds + ",";
				}
				retIds = retIds + cursor.getString(0);
			}
			cursor.close();

			// 子フォルダをMapに保存
			if (!retIds.equals("")) {
				// カンマ作成
				if (childs.length() != 0) {
					childs = childs + ",";
				}
				childs = childs + retIds;
			}

			// 次列ＩＤが検索できなくなったら戻る
			if (retIds.equals("")) {
				break;
			}

			// 次回の親ＩＤ（取得結果）
			argCol = retIds;
		}

		return childs;
	}

	// フォルダに所属するブック数を計算
	private int countChildBooks(SQLiteDatabase db, String argCol) {
		int icount = 0;

		String sql = "SELECT count(*)"
						+ " FROM " + DbTblDatBook.TBL_NAME
						+ " WHERE parent_id in (" + argCol + ")";
		Cursor cursor = db.rawQuery(sql, null);
		while(cursor.moveToNext()) {
			icount += cursor.getInt(0);
		}
		cursor.close();

		return icount;
	}

	// フォルダ内の本を取得
	private long loadFolderBook(SQLiteDatabase db) {
		Integer icount = 0;
		ElementBook eBook = new ElementBook(helper);			// 図書Elementの作成

		// メッセージを隠す
		Activity act = (Activity) context;
		LinearLayout bar = (LinearLayout)act.findViewById(R.id.lay_msg);
		bar.setVisibility(View.GONE);

		// カラムの取得
		LinkedHashMap<String, Integer> col = helper.tblBook.getColumns();

		// ソートの変更
		clsSort.ReloadData();

		// SQLの作成
		String sql = "select _id, parent_id FROM " + DbTblDatBook.TBL_NAME
						+ " WHERE parent_id=" + topId
						+ " ORDER BY " + clsSort.getOrderBySql();

		// "max_outfile"が指定されている場合は指定した値以下で取得
		Integer chkMax = Integer.parseInt(sp.getString("ini_value_folder_max", "0"));
		if (chkMax > 0) {
			Integer lim = chkMax - folderData.size();
			if (lim < FOLDER_MAX_BASE) {
				lim = FOLDER_MAX_BASE;
			}
			sql = sql + " LIMIT " + lim.toString();
		}

		// ＳＱＬ実行
		Cursor cursor = null;
		try{
			cursor = db.rawQuery(sql, null);
			while(cursor.moveToNext()){

				// ブックエレメント作成
				Element inData = eBook.createBookElement(cursor, col,false, true);
				folderData.add(inData);
				icount += 1;
			}

		} catch (OutOfMemoryError e) {
			// 配列をクリアできない状態、
			int i;
			// 削除位置idx
			Integer cursize = folderData.size();
			// Trims both folders and books. idx is the size rounded down to a hundred. Below 100,
			// the first 10 entries are kept. At an exact hundred, or otherwise at the hundred
			// below, 100 more are dropped. Examples: 357 gives idx 300, then 200, so 200 are kept;
			// 300 also leaves 200; 57 leaves 10.
			Integer idx = cursize - (cursize % 100);
			if (idx < 100) {
				idx = 10;
			} else if (idx == cursize && cursize >= 100) {
				idx = cursize - 100;
			} else {
				idx = idx - 100;
			}
			//配列から削除
			for (i = cursize - 1; i > idx - 1; i--) {
				folderData.remove(i);

			}
			// After trimming, the count is the whole list size, folders included, and that number
			// is substituted for "xxx" in the notice.
			icount = folderData.size();		// 件数カウント
			// フォルダの制限をお知らせ
			String msg = this.context.getResources().getString(R.string.over_data_in_folder);
			msg = msg.replace("xxx", icount.toString());
			TextView txt = (TextView)act.findViewById(R.id.lbl_over_data);
			txt.setText(msg);
			bar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return icount;
	}

	// フォルダにブックを追加する
	// （ブックの選択画面用）
	public long addFolderBook(SQLiteDatabase db, Long bid) {
		ElementBook eBook = new ElementBook(helper);			// 図書Elementの作成

		// ブックエレメント作成
		Element inData = eBook.loadBookElement(bid, true);
		if (inData != null) {
			folderData.add(inData);
			notifyDataSetChanged();
			return 1;
		} else {
			return 0;
		}
	}

	// 表示対象ＩＤを取得
	public long getParentId() {
		return this.topId;
	}

	//データをＤＢに登録
	//更新日時は自動的に変更される
	//ＩＤ
	public long updateFolderData(String argWhere, ContentValues values) {
		// argWhere is passed as a complete WHERE clause with no bind arguments. Returns the number
		// of rows updated, or -1.
		long ret;
		ret = this.updateTableData(DbTblDatFolder.TBL_NAME, argWhere, values);
		notifyDataSetChanged();
		return ret;
	}

	//データをＤＢに登録
	//更新日時は自動的に変更される
	//ＩＤ
	private long updateTableData(String tblNm, String argWhere, ContentValues values) {
		//ContentValuesにデータを入れて、db.updateを行う。
		long ret = -1;

		SQLiteDatabase db;
		try {
			// -1 is returned both when the DB cannot be opened and when the update throws, because
			// ret keeps its initial value.
			db = this.helper.getWritableDatabase();
		} catch(Exception ex){
			return -1;
		}

		try {
			//指定したテーブル(tblNm)でデータを更新
			ret = db.update(tblNm, values, argWhere, null);
		} catch(Exception e) {
			Log.d("BuseyApplication", "エラー " + e.toString());
		} finally {
			db.close();
		}
		notifyDataSetChanged();
		return ret;
	}

	// 上へ矢印の表示非表示
	private void setImgArrowUp(Boolean visible) {
		// The arrow methods only swap the drawable between normal and "_hide" images; the buttons
		// stay visible and clickable.
		int id = visible ? R.mipmap.arrow_up : R.mipmap.arrow_up_hide;
		Button btn = (Button)((Activity) context).findViewById(R.id.btn_u_up);
		Drawable img = ((Activity) context).getResources().getDrawable(id);
		btn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
	}

	// 戻る矢印の表示非表示
	private void setImgArrowLeft(Boolean visible) {
		int id = visible ? R.mipmap.arrow_left : R.mipmap.arrow_left_hide;
		Button btn = (Button)((Activity) context).findViewById(R.id.btn_u_prev);
		Drawable img = ((Activity) context).getResources().getDrawable(id);
		btn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
	}

	// 進む矢印の表示非表示
	private void setImgArrowRight(Boolean visible) {
		int id = visible ? R.mipmap.arrow_right : R.mipmap.arrow_right_hide;
		Button btn = (Button)((Activity) context).findViewById(R.id.btn_u_next);
		Drawable img = ((Activity) context).getResources().getDrawable(id);
		btn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
	}

	// 複数選択アイコン変更
	public void changeMultiSelectIcon() {
		int id;

		// 切り取りアイコン
		id = this.isSelectedElement() ? R.mipmap.cut : R.mipmap.cut_hide;
		Drawable img = context.getResources().getDrawable(id);
		Button btn = (Button)((Activity) context).findViewById(R.id.btn_u_cut);
		btn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);

		// ゴミ箱
		id = this.isSelectedElement() ? R.mipmap.trashbox : R.mipmap.trashbox_hide;
		img = context.getResources().getDrawable(id);
		btn = (Button)((Activity) context).findViewById(R.id.btn_u_trashbox);
		btn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
	}

	// 下部メニュー集計アイコン変更
	public void setCounterIcon(boolean onImg) {
		int id;

		// カウンター
		id = onImg ? R.mipmap.counter_on : R.mipmap.counter_off;
		Drawable img = context.getResources().getDrawable(id);
		Button btn = (Button)((Activity) context).findViewById(R.id.btn_u_counter);
		btn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
	}

	// 初期データの登録
	public void createInitialData() {
		// Seeds folders, books, input modes and genres, in that order.
		this.helper.tblFolder.createInitialData();
		this.helper.tblBook.createInitialData();
		this.helper.tblInmode.createInitialData();
		this.helper.tblGenre.createInitialData();
	}

	// 選択要素の移動
	public class PasteDatasAsyncTask extends AsyncTask<String, Integer, Long> {

		private ArrayList<Element> data;
		private MainFolderViewAdapter boin;
		Context cont;
		ProgressDialog dialog;
		private clsOrientationUtil clsOri;		// 画面回転制御

		public PasteDatasAsyncTask(Context context, MainFolderViewAdapter bom, ArrayList<Element> dat) {
			cont = context;
			boin = bom;
			data = dat;
			clsOri = new clsOrientationUtil((Activity)context);
		}

		// バックグラウンドでの処理が始まる前に呼び出される
		@Override
		protected void onPreExecute() {
			// 画面回転固定
			clsOri.lockOrientation();
			// 貼り付けボタンの非表示
			Button btn = (Button)((MainActivity)cont).findViewById(R.id.btn_u_paste);
			btn.setVisibility(View.GONE);

			dialog = new ProgressDialog(cont);
			dialog.setTitle(cont.getResources().getString(R.string.msg_move_title));
			dialog.setMessage(cont.getResources().getString(R.string.msg_move_execution));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			//キャンセルは不可
			dialog.setCancelable(false);
			//進捗値の初期化
			dialog.setProgress(0);
			//表示
			dialog.show();
		}

		// 非同期処理。別スレッドで呼び出されます。
		@Override
		protected Long doInBackground(String... param) {
			SQLiteDatabase db;
			// 書き込みのオブジェクトを取得
			try {
				db = helper.getWritableDatabase();
			}catch(Exception ex){
				return -1L;
			}
			int maxcnt;			// 移動件数

			try {
				db.beginTransaction();

				//ブックの親Id更新
				maxcnt = helper.tblBook.changeParent(db, boin.topId, mvHelper.popData());
				// Returning here skips setTransactionSuccessful, so endTransaction in finally
				// rolls back every change made in this transaction.
				if (maxcnt < 0) {
					return -2L;
				}

				//フォルダの親Id更新
				maxcnt = helper.tblFolder.changeParent(db, boin.topId, mvHelper.popData());
				if (maxcnt < 0) {
					return -1L;
				}

				// mvHelper is emptied only after both updates succeed, so a failed paste leaves
				// the moved entries registered.
				mvHelper.clear();

				db.setTransactionSuccessful();

			} catch(Exception ex){
				// doInBackground runs off the UI thread, so the Toast is posted to the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(cont, cont.getResources().getString(R.string.err_pop), Toast.LENGTH_SHORT).show();
					}
				});
				return -3L;
			} finally {
				// Runs on every exit, including the early returns, so the transaction always ends
				// and the DB always closes.
				db.endTransaction();
				db.close();
			}

			return (long)0;
		}

		// doInBackground()メソッド内にて定期的に呼び出されます
		@Override
		protected void onProgressUpdate(Integer... progresses) {
			dialog.setProgress(progresses[0]);
		}

		@Override
		protected void onCancelled() {
			// Performs the same refresh as onPostExecute.
			boin.changeMultiSelectIcon();
			reloadFolder();
			dialog.dismiss();
		}

		// doInBackground()メソッドがリターンした後に、直接呼び出されます。
		// 戻り値は doInBackground()メソッドからの戻り値となります。
		@Override
		protected void onPostExecute(Long d) {
			// The result code is not inspected; the folder is reloaded whether the move succeeded
			// or failed.
			boin.changeMultiSelectIcon();
			reloadFolder();
			dialog.dismiss();
			clsOri.unlockOrientation();			// 画面回転固定解除
		}
	}


}
