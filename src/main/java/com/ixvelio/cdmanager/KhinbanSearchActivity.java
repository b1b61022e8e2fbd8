/*
 * Runs a multi-stage lookup from a khinban the user types, lists the matching items, and lets each
 * one be saved as a book in the local database. A keyword search by khinban comes first; the jan
 * of its first non-empty result drives a jan search. If either stage gives nothing usable, a
 * keyword product search runs as a fallback. All three run through one LoaderManager and come back
 * in onLoadFinished, which either fills the adapter or starts the next stage. The async steps
 * share state through fields: khinbanBck and janBck carry the search terms between stages.
 * editPos, existId, deleteId and book_intent link item taps to the dialog and activity callbacks
 * that finish them. A once-per-day limit, stored in SharedPreferences, is lifted by a no-ads flag
 * or remaining premium points.
 */
package com.ixvelio.cdmanager;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Acts as the adapter's add-book listener, as the LoaderCallbacks for all three search stages, and
 * as the text-count listener that shows or hides the clear buttons.
 */
public class KhinbanSearchActivity extends AppCompatActivity
				implements KhinbanSearchItemClickListener.BookAddListenerInterface,
							 LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String,Object>>>,
							 IListenerTextCount {

	/**
	 * Request code for BookInputActivity, used for both new and edited books; it shares its value
	 * with LOADER_ID_PRODUCT, but request codes and loader ids are separate namespaces.
	 */
	private final int REQUEST_BOOK_SAVE = 11;
	private final int LOADER_ID_KHINBAN = 1;
	private final int LOADER_ID_RAKUTEN = 10;
	private final int LOADER_ID_PRODUCT = 11;
	/**
	 * Sent as the hits parameter of the jan and product searches, so each page of results holds at
	 * most this many items.
	 */
	private final int GET_DATA_COUNT    = 30;	// 1回の取得件数
	/**
	 * The first khinban field must hold at least this many characters before button_start will
	 * search.
	 */
	private final int KHINBAN_LENGTH    = 3;	// 品番開始文字列の文字数
	/**
	 * Preference key holding the "yyyyMMdd" day of the last counted free use; checkUseToday
	 * compares it with today.
	 */
	private final String INI_NAME = "ini_value_khinban_use_date";	// 最後に使用した日付を格納する環境変数の名前

	/**
	 * The three results of checkUseToday; only USE_ID_FALSE blocks the search button, and only
	 * USE_ID_KHINBAN makes a save consume the day's use.
	 */
	private final int USE_ID_TRUE		= 0;	// 品番検索が使用可能（制限なし）
	private final int USE_ID_FALSE		= 1;	// 品番検索が使用不可（既に本日利用済み）
	private final int USE_ID_KHINBAN	= 2;	// 品番検索が使用可能（本日は未使用）

	/* Databaseオブジェクト */
	private DbHelper helper = null;

	/* リストビュー */
	private KhinbanSearchAdapter viewAdapter;

	/* メインデータローダ */
	private LoaderManager manager = null;
	/**
	 * Folder the caller asked books to go into; onCreate overwrites this default with the
	 * "parent_id" extra.
	 */
	private long parent_id = -3L;

	//この画面で登録した書籍ＩＤ
	private ArrayList<Long> saved_ids = new ArrayList<Long>();

	//現在表示されているページ数
	private int page_num = 1;

	/**
	 * Pre-filled into the main khinban field when the caller passes a non-empty "artist_name".
	 */
	private String searchAutherName = "";

	// プログレスダイアログ
	private ProgressDialog pdialog;

	// 書籍登録時のインテント情報
	Intent book_intent;
	// Folderの一覧
	LinkedHashMap<Long,String> list_folders;
	/**
	 * When true, addBookData asks selectFolder to pick a folder from the book's attributes instead
	 * of using parent_id directly.
	 */
	private boolean canFolderSearch = false;
	
	/**
	 * Shows a bundled help page under the search form.
	 */
	private WebView wView;

	// 利用可能の環境変数
	private int canExec = USE_ID_FALSE;
	// 残り高級ポイント
	private int premium_point;
	// 高級モード時は広告が表示されない
	private boolean mIsNoAdv = false;
	// 共通設定保存領域
	static SharedPreferences sp;

	/**
	 * Reads the caller's extras and prepares the shared preferences and loader manager, then
	 * builds the views.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_khinban_search);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//呼び出し元からのデータ取得
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A missing extras bundle is not handled here, so callers must always start this activity
		// with extras.
		parent_id = bundle.getLong("parent_id");
		canFolderSearch = bundle.getBoolean("can_folder_search");
		if(bundle.containsKey("artist_name")) {
			searchAutherName = bundle.getString("artist_name");
			if (searchAutherName.length() > 0) {
				EditText ed = (EditText) findViewById(R.id.txt_khinban_search_text);
				ed.setText(searchAutherName);
			}
		}

		// SharedPreference のインスタンス生成
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		/* リストビュー */
		// データローダのインスタンス生成
		manager = this.getLoaderManager();

		initVisibl();

		//Databaseインスタンス生成
		initDb();

		// イベントリスナの設定
		initListener();

		initWebView();

		// その他、初期化処理
		initEtc();

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports the visible period of this screen to analytics; onStop closes it.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items, so the action bar shows an empty menu.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-evaluates the daily limit every time the screen returns, so a change of day or an
		// expired premium period shows up without restarting.
		setVisibleUse();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only book saves are handled; the result codes below label BookInputActivity's outcomes,
		// and editPos, set in addBookData, names the list row they refer to.
		if(requestCode == REQUEST_BOOK_SAVE){
			String msg = "";
			switch(resultCode) {
				case -2:	//エラー
					viewAdapter.notifyDataSetChanged();
					msg = getResources().getString(R.string.err_book_saving);
					break;
				case 2:	//削除
					// 削除された。チェックマークを消す
					((WebElement)viewAdapter.getItem(this.editPos)).setIsRegisterd(false);
					viewAdapter.notifyDataSetChanged();
					msg = getResources().getString(R.string.msg_book_deleted);
					break;
				case -1:	//キャンセル
					msg = getResources().getString(R.string.msg_book_save_cancel);
					break;
				case 1:	//正常終了
					// On success the new book id is collected, and the updated list travels back
					// to the caller in this activity's own intent through setResult(1, ...).
					long id = data.getLongExtra("id", 0);
					// 正常にDBに登録された。チェックマークを表示する
					WebElement e = (WebElement)viewAdapter.getItem(this.editPos);
					e.setIsRegisterd(true);
					e.setInmode(helper.tblBook.getBookInmode(id));
					viewAdapter.notifyDataSetChanged();
					msg = getResources().getString(R.string.msg_book_saved);

					//IntentにもIdを追加する
					saved_ids.add(id);
					Intent resIntent = getIntent();
					resIntent.putExtra("saved_ids", saved_ids);
					// 利用回数を設定
					setUsedDate();
					// 利用回数表記を変更
					setVisibleUse();
					this.setResult(1, resIntent);
					break;
			}
			if(msg.length() > 0) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds the request URL for each stage from the bundle its start method filled. An encoding
	 * failure leaves the term empty rather than aborting. Example: fields "ABC", "123" and title
	 * "Best" give "ABC-123 Best", which encodes to "ABC-123+Best" and ends the khinban URL as
	 * "...&availability=0&keyword=ABC-123+Best".
	 */
	@Override
	public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(int id, Bundle bundle) {
		String resUrl = "";
		StringBuilder sb = new StringBuilder();
		Loader<ArrayList<LinkedHashMap<String, Object>>> loader;
		
		// Image size setting handed to the jan and product loaders; an unset preference yields an
		// empty string.
		String imgsize = sp.getString("ini_value_image_size", "");

		switch(id) {
			case LOADER_ID_KHINBAN:
				//サーバに送出する文字列を作成する
				String khinban = "";
				try {
					khinban = URLEncoder.encode(bundle.getString("sch_string"), "UTF-8");
				} catch(Exception e) {
				}
				String flag_str = bundle.getString("sch_name");
				sb.append(bundle.getString("rakutenUrl"))
					.append("?applicationId="+bundle.getString("applicationId"))
					.append("&affiliateId="+bundle.getString("affiliateId"))
					// 利用可のみ
					.append("&availability=0")
					.append("&"+flag_str+"="+khinban);
				resUrl = sb.toString();
				//リストビューにローダを登録
				loader = new KhinbanHttpAsyncLoader(this, resUrl);
				// forceLoad makes each new loader start its request at once rather than waiting
				// for a content change.
				loader.forceLoad();
				break;
			case LOADER_ID_RAKUTEN:		//楽天のJanコードを用いたローダ
				//サーバに送出する文字列を作成する
				khinban = "";
				try {
					khinban = URLEncoder.encode(bundle.getString("sch_string"), "UTF-8");
				} catch(Exception e) {
				}
				flag_str = bundle.getString("sch_name");
				sb.append(bundle.getString("rakutenUrl"))
					.append("?applicationId="+bundle.getString("applicationId"))
					.append("&affiliateId="+bundle.getString("affiliateId"))
					// 在庫なしも検索
					.append("&outOfStockFlag=1")
					// 取得件数とページ数
					.append("&hits="+GET_DATA_COUNT)
					.append("&page="+page_num)
					// 新しい順処理
					.append("&sort=-releaseDate")
					.append("&"+flag_str+"="+khinban);
				resUrl = sb.toString();
				//リストビューにローダを登録
				loader = new MainHttpAsyncLoader(this, resUrl, ParseRakutenBookData.NOT_INCLUDE_IMAGE, imgsize, 0, "");
				loader.forceLoad();
				break;
			case LOADER_ID_PRODUCT:
				//サーバに送出する文字列を作成する
				khinban = "";
				try {
					khinban = URLEncoder.encode(bundle.getString("sch_string"), "UTF-8");
				} catch(Exception e) {
				}
				flag_str = bundle.getString("sch_name");
				sb.append(bundle.getString("rakutenUrl"))
					.append("?applicationId="+bundle.getString("applicationId"))
					.append("&affiliateId="+bundle.getString("affiliateId"))
					// 取得件数とページ数
					.append("&hits="+GET_DATA_COUNT)
					.append("&page="+page_num)
					// 新しい順処理
					.append("&sort=-releaseDate")
					.append("&"+flag_str+"="+khinban);
				resUrl = sb.toString();
				//リストビューにローダを登録
				loader = new MainHttpAsyncLoader(this, resUrl, ParseRakutenBookData.NOT_INCLUDE_IMAGE, imgsize, 1, khinban);
				loader.forceLoad();
				break;
			default:
				loader = null;
				break;
		}
		
		return loader;
	}

	/**
	 * Chains the stages by loader id. The khinban stage only looks for a jan, while the jan and
	 * product stages fill the list and close the progress dialog.
	 */
	public void onLoadFinished(Loader<ArrayList<LinkedHashMap<String,Object>>> loader, ArrayList<LinkedHashMap<String,Object>> values) {
		String jan = "";

		switch(loader.getId()) {
			case LOADER_ID_KHINBAN:
				// JanコードがあればJanコードでの検索に移行する
				if (values != null && values.size() > 0) {
					// 最初の空でないアイテムのjanコードで再度楽天ブックで検索する
					for (LinkedHashMap<String,Object> m : values ){
						if(m.size() > 0) {
							// Only the first non-empty map is used; later hits are ignored even if
							// they carry other jans.
							jan = (String) m.get("jan");
							break;
						}
					}
					if(jan.equals("")) {
						pdialog.dismiss();
						//アイテムが無かったためダイアログ表示
						TextView tv = (TextView) findViewById(R.id.msg_khinban_search_null);
						tv.setVisibility(View.VISIBLE);
						Toast.makeText(this, getResources().getString(R.string.err_khinban_search_server), Toast.LENGTH_LONG).show();
					} else {
						// 正常にJanコードが取得できたら楽天ブックに移行
						startBbookSearchInRakuten(jan);
					}
				}
				// Janコード検索に移行していなければ品番文字列をjanBckにコピー
				if (janBck.equals("")) {
					janBck = khinbanBck;
					// ProductAPIで検索
					startBbookSearchInRakutenProduct();
				}
				break;
			case LOADER_ID_RAKUTEN:
				// A working parse returns more than one map, and each real item map has more than
				// one entry; smaller maps are skipped as non-items.
				if (values != null && values.size() > 1) {
					for (LinkedHashMap<String,Object> m : values ){
						// 少なくとも2つ以上「item」がないと本物の値が無い
						if(m.size() > 1) {
							jan = (String) m.get("jan");
							//DBに同じjanコードのデータがあるか？
							long exist_id = helper.tblBook.getIdFromJan(jan, -1L);
							String inmode = exist_id == 0 ? "" : helper.tblBook.getBookInmode(exist_id);
							addListBook(m, exist_id != 0, inmode);
						}
					}
					pdialog.dismiss();
				} else {
					// ProductAPIで検索
					startBbookSearchInRakutenProduct();
				}
				viewAdapter.notifyDataSetChanged();
				break;
			case LOADER_ID_PRODUCT:
				//Json解釈スレッドが正常に動いた時はarr_mapに2つ以上格納されている
				if (values != null && values.size() > 1) {
					for (LinkedHashMap<String,Object> m : values ){
						// 少なくとも2つ以上「item」がないと本物の値が無い
						if(m.size() > 1) {
							jan = (String) m.get("jan");
							//DBに同じjanコードのデータがあるか？
							long exist_id = helper.tblBook.getIdFromJan(jan, -1L);
							String inmode = exist_id == 0 ? "" : helper.tblBook.getBookInmode(exist_id);
							addListBook(m, exist_id != 0, inmode);
						}
					}
					pdialog.dismiss();
				} else {
					// The product stage is the last fallback, so an empty result here shows the
					// "no results" message and toast.
					pdialog.dismiss();
					//アイテムが無かったためダイアログ表示
					TextView tv = (TextView) findViewById(R.id.msg_khinban_search_null);
					tv.setVisibility(View.VISIBLE);
					Toast.makeText(this, getResources().getString(R.string.err_khinban_search_server), Toast.LENGTH_LONG).show();
				}
				viewAdapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<LinkedHashMap<String, Object>>> arg0) {
	}

	// 初期化処理
	private void initDb() {
		// The adapter shares this DbHelper; deleteBook and bookExistOnClickHandler later reach the
		// book table through viewAdapter.helper.
		helper = new DbHelper(this);
		//ListViewAdapter
		LayoutInflater inflater =
			(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewAdapter = new KhinbanSearchAdapter(this, helper, inflater);
		ListView sListView = (ListView)findViewById(R.id.search_list);
		sListView.setAdapter(viewAdapter);
	}

	private void initVisibl() {
	}
	
	/**
	 * Wires the start and cancel buttons, item taps and the clear-button watchers for the main
	 * khinban and title fields.
	 */
	private void initListener() {
		int id;
		//ButtonListener
		int[] idList = {
				R.id.btn_khinban_search_start,
				R.id.btn_khinban_search_cancel};
		for(int i = 0; i < idList.length; i++ ) {
			id = idList[i];
			View v = (View)findViewById(id);
			v.setOnClickListener(new ButtonClickListener());
		}
		//List内容のClick
		KhinbanSearchItemClickListener listener = new KhinbanSearchItemClickListener(viewAdapter);
		ListView slistView = (ListView)findViewById(R.id.search_list);
		slistView.setOnItemClickListener(listener);
		// Item taps reach addBookData through this listener interface.
		listener.setBookAddListener(this);
		//EditTextのclearボタン有無
		int[] editText = {R.id.txt_khinban_search_text,R.id.txt_khinban_title};
		for(int i = 0; i < editText.length; i++ ) {
			id = editText[i];
			EditText ev = (EditText)findViewById(id);
			// Each watcher reports through noExistInputText and ExistInputText, which toggle that
			// field's clear button.
			clsEditTextCount et = new clsEditTextCount(ev);
			et.setListener(this);
		}
	}

	private void initWebView() {
		wView = (WebView) findViewById(R.id.web_page);
		// The help page is a local asset loaded with JavaScript enabled; the page-finished hook
		// does nothing.
		wView.getSettings().setJavaScriptEnabled(true);
		wView.loadUrl("file:///android_asset/khinban_exp.html");
		wView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});
	}

	/**
	 * EditTextにゼロ文字の時
	 */
	@Override
	public void noExistInputText(EditText input_text) {
		showClearButton(input_text, View.GONE);
	}

	/**
	 * EditTextが一文字以上入力された時
	 */
	@Override
	public void ExistInputText(EditText input_text) {
		showClearButton(input_text, View.VISIBLE);
	}
	
	/**
	 * TextChangedListener実行時にClearボタンを表示or非表示にする
	 * @param input_text	対象EditText
	 * @param visible		表示／非表示
	 */
	private void showClearButton(EditText input_text, int visible) {
		//クリアボタンの表示／非表示の設定
		int target_id = 0;
		switch(input_text.getId()) {
			case R.id.txt_khinban_search_text:
				target_id = R.id.btn_khinban_clear_search_text;
				break;
			case R.id.txt_khinban_title:
				target_id = R.id.btn_khinban_clear_title;
				break;
		}
		if ( target_id != 0) {
			ImageButton ibtn = (ImageButton)findViewById(target_id);
			ibtn.setVisibility(visible);
		}
	}
	
	

	/**
	 * Clearボタンのクリック時
	 * @param v
	 */
	public void onClearKhinbanClick(View v) {
		//サブ品番をクリアする
		EditText ed = (EditText)findViewById(R.id.txt_khinban_search_text02);
		ed.setText("");
		//メイン品番をクリアする
		ed = (EditText)findViewById(R.id.txt_khinban_search_text);
		ed.setText("");
		ed.setFocusableInTouchMode(true); 
		ed.requestFocus(View.FOCUS_UP); 
		ed.setSelection(0); 
	}
	public void onClearTitleClick(View v) {
		//タイトルをクリアする
		EditText ed = (EditText)findViewById(R.id.txt_khinban_title);
		ed.setText("");
	}


	/**
	 * 検索開始ボタン押下時の処理
	 * 入力された品番で楽天に対して検索を行う。
	 */
	private String khinbanBck = "";
	private String janBck = "";
	/**
	 * Validates the form and starts the first search stage. The query is "part1-part2", plus "
	 * title" when a title is given. It always returns true, including when input is rejected with
	 * a toast.
	 */
	private boolean button_start(View v){
		//入力内容のチェックを行う
		EditText ef;
		ef = (EditText)findViewById(R.id.txt_khinban_search_text);
		String s1 = ef.getText().toString();
		ef = (EditText)findViewById(R.id.txt_khinban_search_text02);
		String s2 = ef.getText().toString();
		// The main part needs at least KHINBAN_LENGTH characters and the second part at least one;
		// for example "AB" and "1" are rejected.
		if(s1.length() < KHINBAN_LENGTH || s2.length() == 0) {
			String msg = getResources().getString(R.string.msg_khinban_search_noinput);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return true;
		}
		//プログレスダイアログ作成
		showWaitDialog();
		// KeyBoard表示を消す
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// 検索結果なしのメッセージを非表示にする
		TextView tv = (TextView)findViewById(R.id.msg_khinban_search_null);
		tv.setVisibility(View.GONE);
		//品番とタイトルで楽天に問い合わせる
		String khinban = s1 + "-" + s2;
		ef = (EditText)findViewById(R.id.txt_khinban_title);
		s1 = ef.getText().toString();
		if (s1.length() > 0) {
			khinban = khinban + " " + s1;
		}
		startKhinbanSearchInRakuten(khinban);

		return true;
	}

	/**
	 * Starts a fresh search. It saves the query for a possible product fallback and resets janBck
	 * so onLoadFinished can tell whether a jan search began.
	 */
	private void startKhinbanSearchInRakuten(String khinban) {
		Bundle bundle = new Bundle();
		bundle.putString("rakutenUrl",getResources().getString(R.string.khinbanUrl));
		bundle.putString("applicationId",getResources().getString(R.string.rakutenApplicationId));
		bundle.putString("affiliateId",getResources().getString(R.string.rakutenaffiliateId));
		bundle.putString("page", "1");
		bundle.putString("sch_name", "keyword");
		bundle.putString("sch_string", khinban);
		// 品番をバックアップとして保持する
		this.khinbanBck = khinban;
		// 新しい検索ではJanコード検索に移行していない
		this.janBck = "";

		// Existing rows are cleared before each stage, so the list shows only the latest stage's
		// results.
		viewAdapter.ClearData();
		Loader<ArrayList<LinkedHashMap<String, Object>>> loader = manager.getLoader(LOADER_ID_KHINBAN);
		// initLoader would reuse an existing loader with its old result, so the old one is
		// destroyed first to force a new request with the new bundle.
		if(loader != null){
			manager.destroyLoader(LOADER_ID_KHINBAN);
		}
		manager.initLoader(LOADER_ID_KHINBAN, bundle, this);
	}

	private void startBbookSearchInRakuten(String jan) {
		Bundle bundle = new Bundle();
		bundle.putString("rakutenUrl", getResources().getString(R.string.rakutenUrl));
		bundle.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
		bundle.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
		// 現在のページ
        bundle.putString("page",String.valueOf(page_num));
		bundle.putString("sch_name", "jan");
		bundle.putString("sch_string", jan);
		// janにバックアップとしてセットする、同時にトリガーとし、なければなにもしない
		this.janBck = jan;

        viewAdapter.ClearData();
		Loader<ArrayList<LinkedHashMap<String, Object>>> loader = manager.getLoader(LOADER_ID_RAKUTEN);
		if(loader != null){
			manager.destroyLoader(LOADER_ID_RAKUTEN);
		}
		manager.initLoader(LOADER_ID_RAKUTEN, bundle, this);
	}

	// ProductAPIを使用して楽天を検索する
	private void startBbookSearchInRakutenProduct() {
		Bundle bundle = new Bundle();
		bundle.putString("rakutenUrl", getResources().getString(R.string.rakutenProductUrl));
		bundle.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
		bundle.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
		// 現在のページ
        bundle.putString("page",String.valueOf(page_num));
		bundle.putString("sch_name", "keyword");
		// Searches by janBck, which holds either the jan from the first stage or the copied
		// khinban text.
		bundle.putString("sch_string", janBck);
		viewAdapter.ClearData();
		Loader<ArrayList<LinkedHashMap<String, Object>>> loader = manager.getLoader(LOADER_ID_PRODUCT);
		if(loader != null){
			manager.destroyLoader(LOADER_ID_PRODUCT);
		}
		manager.initLoader(LOADER_ID_PRODUCT, bundle, this);
	}
	
	// プログレスダイアログを表示する
	private void showWaitDialog(){
		//プログレスダイアログ作成
		if(pdialog == null) {
			pdialog = new ProgressDialog(this);
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  // スタイル
			pdialog.setCancelable(true); // ダイアログをキャンセルするか
			String msg = getResources().getString(R.string.msg_searching);
			pdialog.setMessage(msg); // ダイアログのメッセージ
			Window window = pdialog.getWindow();
			// Not-touch-modal with no dimming lets touches outside the spinner still reach the
			// screen behind it.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
							WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		pdialog.show();
	}
	
	
	// リスト項目の追加
	// 画像処理は非同期の為、WebElement内で処理
	private void addListBook (LinkedHashMap<String, Object> m, Boolean isRegisterd, String inmode) {
		viewAdapter.addElement(m, isRegisterd, inmode);
	}

	// 書籍登録のインテント情報を作成する
	private int editPos = -1;
	@Override
	public void addBookData(final WebElement element, final int index, final Bitmap bmp) {
		//書籍追加処理のインテント作成
		this.editPos = index;
		LinkedHashMap<String,Object> data = element.getData();

		//janコードでの照合
		String jan = (String) data.get("jan");
		// Any id above 0 counts as an existing book; existId keeps it for bookExistItemListener,
		// which runs later.
		long exist_id = helper.tblBook.getIdFromJan(jan, -1L);
		if(exist_id > 0) {
			//データが既に存在している
			existId = exist_id;
			bookExistOnClickHandler(exist_id);
		} else {
			book_intent = new Intent(this, BookInputActivity.class);
			book_intent.putExtra("id", Element.FROM_WEB);
			book_intent.putExtra("parent_id", parent_id);

			// Each data value is cast to String, so every entry the parser puts in an item map
			// must be a String or null.
			for (Map.Entry<String,Object> e : element.getData().entrySet() ){
				book_intent.putExtra(e.getKey(), (String)e.getValue());
			}
			book_intent.putExtra("img", bmp);

			if(canFolderSearch) {
				selectFolder((String) data.get("artist"),
						(String) data.get("artist_kana"),
						(String) data.get("title"),
						(String) data.get("title_kana"));
			} else {
				startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
			}
		}
	}
	
	// 書籍登録を行うフォルダを決定する
	public void selectFolder(String artist, String artist_kana, String title, String title_kana) {
		// Finds folders matching the book's attributes. With none, or only the current folder, the
		// book is saved to parent_id without asking. Otherwise the user picks from "ignore",
		// "current folder" and the found folders.
		list_folders = helper.tblFolder.getFoldersInBookAttr(artist, artist_kana, title, title_kana);

		if(list_folders.size() == 0){
			book_intent.putExtra("parent_id", parent_id);
			startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
			return;
		} else if(list_folders.size() == 1) {
			long parent = parent_id;
			// With a single entry, the loop just leaves that folder's key in parent.
			for(Map.Entry<Long,String> e:list_folders.entrySet()){
				parent = e.getKey();
			}
			if(parent == parent_id){
				book_intent.putExtra("parent_id", parent);
				startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
				return;
			}
		}
		ArrayList<String> al = new ArrayList<String>();
		al.add(getResources().getString(R.string.btn_select_folder_ignore));
		al.add(getResources().getString(R.string.btn_select_folder_now));
		for (Map.Entry<Long,String> e : list_folders.entrySet()) {
			al.add(e.getValue());
        }
		String[] items = al.toArray(new String[]{});
        String dialogTitle = getResources().getString(R.string.msg_select_folder);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialogTitle);
        builder.setItems(items, new DialogInterface.OnClickListener() {

        	@Override
			public void onClick(DialogInterface dialog, int which) {
        		// 選択されなかった場合は登録しない
        		long sel_folder_id = -99L;
        		// Item 0 saves nothing, item 1 uses parent_id, and item n from 2 up maps to the
        		// (n-1)th folder in list_folders order. For example, which 3 walks idx through 2
        		// and 3 and picks the second folder.
        		int idx = which;
        		switch(idx) {
        			case 0:
        				Toast.makeText(KhinbanSearchActivity.this, getResources().getString(R.string.msg_book_save_ignore), Toast.LENGTH_SHORT).show();
        				break;
        			case 1:
    					sel_folder_id = parent_id;
                    	break;
        			default:
        				idx = 1;
                        for (Map.Entry<Long, String> e : list_folders.entrySet()) {
                        	idx++;
                        	if(idx == which){
                        		sel_folder_id = e.getKey();
                        		break;
                        	}
                        }
        				break;
        		}
				// -99 is left only by the ignore choice, and this check stops the save for it.
				if(sel_folder_id < -1L){
					return;
				}
				book_intent.putExtra("parent_id", sel_folder_id);
				startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
        	}
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true); // 他を選択時にアラートを消す為
        alert.show();
	}

	// 書籍編集のインテント情報を作成する
	public void editBookData(Element element) {
		//書籍編集処理のインテント作成
		long bookId = element.getId();
		Intent intent = new Intent(this, BookInputActivity.class);
		intent.putExtra("id", bookId);
		intent.putExtra("parent_id", element.getParendId());
		startActivityForResult(intent, REQUEST_BOOK_SAVE);
	}

	/**
	 * Hold the target book between the dialog that sets it and the listener that acts on it later.
	 */
	private long existId = -1;
	private long deleteId = -1;
	// 書籍情報の削除処理
	private void deleteBook(long id) {
		// 確認メッセージ
		deleteId = id;
		String bookName = viewAdapter.helper.tblBook.getBookName(id);
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getResources().getString(R.string.title_book_delete));
		alertDlg.setIcon(R.mipmap.caution);
		alertDlg.setMessage("["+bookName+"] "+getResources().getString(R.string.msg_book_delete_1)+"\n"+
						getResources().getString(R.string.msg_book_delete_2));

		alertDlg.setPositiveButton(
			getResources().getString(R.string.btn_book_delete_ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					viewAdapter.helper.tblBook.deleteBook(deleteId);
					// 削除できた。チェックマークを消す
					WebElement we = ((WebElement)viewAdapter.getItem(editPos));
					we.setIsRegisterd(false);
					viewAdapter.notifyDataSetChanged();
					// Refreshes the button state after a deletion.
					setVisibleUse();
				}
			});

		alertDlg.setNegativeButton(
			getResources().getString(R.string.btn_book_delete_cancel),
			null);
		alertDlg.show();
	}

	// 書籍登録時に、既にそのJanコードは登録済みでした。どうします？
	DialogInterface.OnClickListener bookExistItemListener =
	        new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
			switch(which) {
				// 上書き更新
		    	case 0: {
		    		Element element = (new ElementBook(helper)).loadBookElement(existId);
					// Editing opens only when the book can still be loaded; otherwise the choice
					// silently does nothing.
					if(element != null){
						editBookData(element);
					}
					break;
				}
				// 削除
		    	case 1:
		    		deleteBook(existId);
					break;
				// 無視（何もしない）
		    	case 2:
					break;
			}
	    }
	};

	// 書籍登録時に、そのJanコードは既に登録済みでした、「無視、上書き更新、削除」どうします？
	public void bookExistOnClickHandler(long id) {
		// The dialog title names the stored book so the user can see which record would be updated
		// or deleted.
		String title = "["+viewAdapter.helper.tblBook.getBookName(id)+"]\n"+
						getResources().getString(R.string.msg_book_exist);
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(title);
		ArrayList<String> al = new ArrayList<String>();
		al.add(getResources().getString(R.string.book_exist_update));
		al.add(getResources().getString(R.string.book_exist_delete));
		al.add(getResources().getString(R.string.book_exist_ignore));
		String[] items = al.toArray(new String[]{});
		alertDlg.setItems(items, bookExistItemListener);
		AlertDialog alert = alertDlg.create();
		alert.setCanceledOnTouchOutside(true); // 他を選択時にアラートを消す為
		alert.show();
	}

	/**
	 * 品番ボタンの活性、非活性をセットする
	 */
	private void setVisibleUse() {
		// Refreshes canExec, which both the start button handler and setUsedDate read later. Only
		// the blocked state changes the button text and shows the reason line.
		canExec = checkUseToday();
		Button b = (Button) findViewById(R.id.btn_khinban_search_start);
		int visibl;
		String title;
		if (canExec == USE_ID_FALSE) {
			// 品番検索は使用不可
			title = getResources().getString(R.string.btn_khinban_search_not_usable);
			visibl = View.VISIBLE;
		} else {
			// 品番検索は使用可能
			title = getResources().getString(R.string.btn_khinban_search);
			visibl = View.GONE;
		}
		b.setText(title);
		TextView tv = (TextView) findViewById(R.id.txt_khinban_search_reason);
		tv.setVisibility(visibl);
	}

	/**
	 * 広告なしフラグがあるか或は残り品番ポイントが1以上であれば USE_ID_TRUE、
	 * 本日まだ実行していなければ USE_ID_KHINBAN
	 * @return USE_ID_FALSE = 実行済み, その他は可能
	 */
	private int checkUseToday() {
		// 広告なしで動作しているか？
		mIsNoAdv = sp.getInt("ini_value_kakin_no_adv", -1) > 0;
		if (mIsNoAdv) {
			// 高級モードのため常に使用可
			return USE_ID_TRUE;
		}
		premium_point = sp.getInt("ini_value_premium_point", 0);
		if (premium_point > 0) {
			// 品番検索は常時使用可
			long check_time = sp.getLong("ini_value_premium_time", 0);
			if (check_time > 0) {
				// Example: 5 points with a stored time 3.5 hours ago gives spent_time 3, so 2
				// points remain and the stored time moves forward exactly 3 hours, keeping the
				// half hour for the next check.
				int spent_time = (int)Math.floor((System.currentTimeMillis() - check_time) / 3600000L);
				// 経過時間分を引く
				if (spent_time > 0) {
					int pre_point = premium_point;
					// 残りプレミアムポイントから差し引かれた分を時間に換算
					if (premium_point >= spent_time) {
						premium_point = premium_point - spent_time;
						check_time = check_time + (spent_time * 3600000L);
					} else {
						premium_point = 0;
						check_time = 0L;
					}
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("ini_value_premium_point", premium_point);
					editor.putLong("ini_value_premium_time", check_time);
					editor.apply();
					// The alert appears only on the call where the points reach zero, because the
					// stored value is already zero on later calls.
					if (pre_point > 0 && premium_point <= 0) {
						// 残り品番ポイントがゼロになったことを通達
						String en = getResources().getString(R.string.msg_point_used);
						alert(en);
					}
				}
			}
			if (premium_point > 0) {
				// まだポイントが残っているので終了
				return USE_ID_TRUE;
			}
		}
		String useDate = getUseDate();
		String today = getToday();
		// ここまで来てたら、条件を満たしていないため、本日は未使用か？
		if (useDate.equals(today)) {
			return USE_ID_FALSE;
		} else {
			return USE_ID_KHINBAN;
		}
	}

	/**
	 * ini_value_khinban_use_date の値を返す
	 * 使用していればその日付が表記されている筈
	 * @return 日付の入った環境変数
	 */
	private String getUseDate() {
		return sp.getString(INI_NAME, "");
	}

	/**
	 * 利用回数を設定
	 */
	private void setUsedDate() {
		// Only a free daily use is recorded; searches allowed by the no-ads flag or by points do
		// not consume the day.
		if (canExec == USE_ID_KHINBAN) {
			String today = getToday();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(INI_NAME, today);
			editor.apply();
		}
	}

	/**
	 * 品番検索Usedを解除する
	 */
	private void clearUsedDate() {
		// 品番検索済みタグをクリアする
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(INI_NAME, "");
		editor.apply();
	}

	/**
	 * 本日の日付の文字列を返す
	 * @return "yyyyMMdd"
	 */
	private String getToday() {
    	Calendar calendar = Calendar.getInstance();
		return (String)DateFormat.format("yyyyMMdd", calendar);
	}

	/**
	 * Shows a message with a single OK button and no action, used for the limit and points
	 * notices.
	 */
	private void alert(String msg) {
		String ok = getResources().getString(R.string.msg_ok);
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage(msg);
		alertDlg.setNeutralButton(ok,null);
		AlertDialog dialog = alertDlg.create();
		dialog.show();
	}




	/**
	 * その他初期化処理
	 */
	private void initEtc() {
	}
	

	/**
	 * ボタン押下時の処理
	 */
	class ButtonClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btn_khinban_search_cancel:
					// Cancel returns RESULT_OK only when no book was saved here; otherwise the
					// result set in onActivityResult, with the saved_ids, is kept.
					if (saved_ids.isEmpty()) {
						setResult(RESULT_OK);
					}
					finish();	//finish
					break;
				case R.id.btn_khinban_search_start:
					// もう今日じゃ使用不可
					if (canExec == USE_ID_FALSE) {
						String errmsg = getResources().getString(R.string.msg_khinban_search_reason);
						alert(errmsg);
					} else {
						page_num = 1;
						button_start(v);
					}
					break;
			}
		}
	}
}
