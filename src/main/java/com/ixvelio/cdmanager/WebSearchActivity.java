/*
 * Runs an online book search against the Rakuten Books web API and lets the user register, edit or
 * delete the books it finds in the local database. The start button leads to settingSearchPage,
 * which checks the input and hides the input panels, then to startBbookSearchInRakuten, which
 * packs the fields and genre into a Bundle and restarts the loader. onCreateLoader turns that
 * Bundle into a request URL, and onLoadFinished fills WebSearchAdapter, marking each row as
 * registered or not by a JAN lookup. Scrolling to the end of the list fetches the next page.
 * Tapping a row opens BookInputActivity or a dialog for an existing book, and onActivityResult
 * updates the row and returns the saved ids to the caller.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebSearchActivity extends AppCompatActivity
		implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String, Object>>>,
		IListenerTextCount, AdapterView.OnItemSelectedListener {
	/**
	 * Request code for every BookInputActivity launch; onActivityResult ignores any other code.
	 */
	private final int REQUEST_BOOK_SAVE = 11;
	/**
	 * The only loader id in use; onCreateLoader returns null for any other id, and onLoadFinished
	 * ignores other ids.
	 */
	private final int LOADER_ID_RAKUTEN = 10;
	/**
	 * Private preferences file that keeps the last searched genre id, separate from the default
	 * preferences held in sp.
	 */
	private final String FILE_NAME = "web.dat";
	private final String KEY_GENRE = "genre";

	/**
	 * Hits requested per page; onScroll also uses it to tell whether the last page came back full.
	 */
	private final int GET_DATA_COUNT = 30;
	/**
	 * Pixel offset from the top used when scrolling a reopened artist or label picker back to the
	 * previous choice.
	 */
	private final int LIST_TOP = 56;

	private ProgressDialog pdialog;
	private DbHelper helper = null;
	private WebSearchAdapter viewAdapter;
	private LoaderManager manager = null;
	/**
	 * Target folder id for new books; onCreate replaces it with the "parent_id" extra.
	 */
	private long parent_id = -3;
	/**
	 * Default shared preferences, assigned in onCreate before initEtc and the loader read the
	 * colour and image-size settings.
	 */
	static SharedPreferences sp;

	/**
	 * Ids of books saved during this visit, returned to the caller under "saved_ids" with result
	 * 1.
	 */
	private ArrayList<Long> saved_ids = new ArrayList<Long>();

	private String[] ary_artist;
	private String[] ary_label;
	/**
	 * Last picked row in the artist and label dialogs, or -1 before any pick.
	 */
	private int artist_pos = -1;
	private int label_pos = -1;
	/**
	 * 1-based page sent to the API; the start button resets it to 1 and onScroll increments it.
	 */
	private int page_num = 1;

	private int preMode = -1;
	/**
	 * Id of the already registered book whose row was tapped, read later by bookExistItemListener.
	 */
	private long existId = -1;

	/**
	 * Book id waiting for delete confirmation; the confirm button reads it from this field.
	 */
	private long deleteId = -1;
	/**
	 * Adapter position of the last tapped row, used by onActivityResult and by delete confirmation
	 * to update that row.
	 */
	private int editPos = -1;
	/**
	 * Set from the "can_folder_search" extra; when true, addBookData routes new books through
	 * selectFolder.
	 */
	private boolean canFolderSearch = false;

	/**
	 * Folders that match the tapped book's artist and title; selectFolderDialog lists them and
	 * maps picks back by iteration order.
	 */
	LinkedHashMap<Long, String> list_folders;
	/**
	 * Intent for adding a new book, built in addBookData; selectFolder or the folder dialog may
	 * overwrite its parent_id before launch.
	 */
	Intent book_intent;

	private WebElement targetElement;

	/**
	 * Requires extras, because the Bundle is dereferenced without a null check.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_search);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// 各種初期処理
		Bundle bundle = getIntent().getExtras();
		this.parent_id = bundle.getLong("parent_id");

		canFolderSearch = bundle.getBoolean("can_folder_search");
		if (bundle.containsKey("artist_name")) {
			String artist = bundle.getString("artist_name");
			if (artist.length() > 0) {
				EditText txt = (EditText) this.findViewById(R.id.txt_websearch_artist);
				txt.setText(artist);
				// The clear buttons are shown directly here because the text-count listeners are
				// attached only later, in initListener.
				showClearButton(txt, View.VISIBLE);
			}
		}
		if (bundle.containsKey("title")) {
			String title = bundle.getString("title");
			if (title.length() > 0) {
				EditText txt = (EditText) this.findViewById(R.id.txt_websearch_title);
				txt.setText(title);
				showClearButton(txt, View.VISIBLE);
			}
		}

		// Must come before initEtc, which reads the colour setting from sp.
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		this.manager = getLoaderManager();
		initVisibl();
		// initDb must run before initEtc, since changeColor calls viewAdapter.setColorName and the
		// genre spinners query helper.
		initDb();
		initListener();
		initEtc();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {

		// Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

		super.onStop();
	}

	/**
	 * Takes the row's thumbnail from its ImageView as a Bitmap and passes it on with the row
	 * position. The position lets the save result update the same row later.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		WebElement we = (WebElement) viewAdapter.getItem(position);
		ImageView image_thumb = (ImageView) view.findViewById(R.id.ImageThumb);
		BitmapDrawable bmp = (BitmapDrawable) image_thumb.getDrawable();
		Bitmap bm = bmp.getBitmap();
		addBookData(we, position, bm);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Loads more only when the last row is visible. Example with 30 per page: 60 rows gives
		// max_page 3 and 60 % 30 == 0, so page 2 becomes 3. While that page loads, page_num 3 is
		// not below 3, so no request repeats. With 45 rows, 45 % 30 != 0 means the last page was
		// short and nothing more is fetched.
		if (totalItemCount > 0) {
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				int total = this.viewAdapter.getCount();
				int max_page = total / GET_DATA_COUNT + 1;
				if (this.page_num < max_page && total % GET_DATA_COUNT == 0) {
					this.page_num++;
					this.settingSearchPage(view, this.preMode);
				}
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// スクロール状態に変化があったら呼ばれる
	}

	/**
	 * Result 1 means saved, -1 cancelled, -2 a save error; any other result code shows no toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_BOOK_SAVE) {
			String msg = "";
			switch (resultCode) {
				case 1:		//保存モード
					// On save, the tapped row is marked registered and takes its inmode from the
					// database. The new id is appended to saved_ids, and the whole list goes back
					// to the caller on this activity's own intent.
					long id = data.getLongExtra("id", 0);
					WebElement we = (WebElement)this.viewAdapter.getItem(this.editPos);
					we.setIsRegisterd(true);		// 手動による設定
					we.setInmode(this.helper.tblBook.getBookInmode(id));
					this.viewAdapter.notifyDataSetChanged();
					msg = this.getResources().getString(R.string.msg_book_saved);

					saved_ids.add(id);
					Intent intent = getIntent();
					intent.putExtra("saved_ids",  saved_ids);
					setResult(1, intent);
					break;
				case -1:
					msg = this.getResources().getString(R.string.msg_book_save_cancel);
					break;
				case -2:		// 保存エラー
					this.viewAdapter.notifyDataSetChanged();
					msg = this.getResources().getString(R.string.err_book_saving);
					break;
			}
			if (msg.length() > 0) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(
			int id, Bundle args) {
		// Builds the request URL from the Bundle made in startBbookSearchInRakuten. Example for
		// page 2:
		// base?applicationId=..&affiliateId=..&outOfStockFlag=1&hits=30&page=2&sort=-releaseDate,
		// followed by each non-empty field. The page comes from page_num, not from the Bundle's
		// "page" entry.
		if (id != LOADER_ID_RAKUTEN) {
			return null;
		}

		// 楽天ブックより書籍検索
		StringBuilder sb = new StringBuilder();
		sb.append(args.getString("rakutenUrl"));
		sb.append("?applicationId="
				+ args.getString("applicationId"));
		sb.append("&affiliateId="
				+ args.getString("affiliateId"));
		sb.append("&outOfStockFlag=1&hits=" + GET_DATA_COUNT);
		sb.append("&page="
				+ this.page_num);
		sb.append("&sort=-releaseDate");
		String[] ary = { "title", "artistName", "label" };
		for (int i = 0; i < ary.length; i++) {
			String key = ary[i];
			String word = args.getString(key);
			// Only non-empty fields are sent, URL-encoded as UTF-8; if encoding throws, that field
			// is left out of the query.
			if (word.length() > 0) {
				try {
					sb.append("&" + key + "=" + URLEncoder.encode(word, "UTF-8"));
				} catch (Exception e) {
				}
			}
		}
		String genre_id = args.getString("genre_id");
		if (genre_id.trim() != "") {
			sb.append("&booksGenreId=" + genre_id);
		}

		String size = sp.getString("ini_value_image_size", "");
		MainHttpAsyncLoader asyncLoader =
				new MainHttpAsyncLoader(this, sb.toString(), 
						ParseRakutenBookData.NOT_INCLUDE_IMAGE, size,
						0, "");
		// forceLoad starts the request at once. The previous loader is always destroyed before
		// initLoader, so this method builds a fresh loader for each page.
		asyncLoader.forceLoad();
		return asyncLoader;
	}
	@Override
	public void onLoadFinished(
			Loader<ArrayList<LinkedHashMap<String, Object>>> loader,
			ArrayList<LinkedHashMap<String, Object>> data) {
		if (loader.getId() != LOADER_ID_RAKUTEN) {
			return;
		}

		// A map with a single entry carries the total hit count, and every other map is one book.
		// The count text is written only while the adapter is empty, so only the first page sets
		// it; 1234 is shown as "1,234".
		if (data != null && data.size() > 0) {
			for (LinkedHashMap<String, Object> map : data) {
				if (map.size() == 1) {
					TextView count = (TextView) this.findViewById(R.id.msg_websearch_count);
					if (this.viewAdapter.getCount() == 0) {
						String msg = this.getResources().getString(R.string.msg_hitcount) +
								String.format(Locale.JAPAN, "%,d", (int) map.get("count")) +
								this.getResources().getString(R.string.msg_hittani);
						count.setText(msg);
					}
					count.setVisibility(View.VISIBLE);
				} else {
					String jan = (String) map.get("jan");
					long exist_id = this.helper.tblBook.getIdFromJan(jan, -1);
					// getIdFromJan returning 0 is taken as not registered, which gives an empty
					// inmode.
					Boolean is_registered = (exist_id == 0) ? false : true;
					String mode = (exist_id == 0) ? "" : this.helper.tblBook.getBookInmode(exist_id);
					this.addListBook(map, is_registered, mode);
				}
			}
			// pdialog was created by showWaitDialog in settingSearchPage, before the loader
			// started.
			this.pdialog.dismiss();
			((ListView) findViewById(R.id.search_list)).setVisibility(View.VISIBLE);
		} else {
			pdialog.dismiss();
			// A null or empty result with no rows at all shows the empty message and a
			// server-error toast. An empty later page keeps the list and shows the count again.
			if (this.viewAdapter.getCount() == 0) {
				((ListView) findViewById(R.id.search_list)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.msg_websearch_null)).setVisibility(View.VISIBLE);
				// 楽天API サーバーエラーの際は検索設定画面で再開
				Toast.makeText(this, getResources().getString(R.string.err_websearch_server), Toast.LENGTH_LONG).show();
			} else {
				((TextView) findViewById(R.id.msg_websearch_count)).setVisibility(View.VISIBLE);
			}
		}
		((LinearLayout) findViewById(R.id.lay_websearch_restart)).setVisibility(View.VISIBLE);
		// In both branches the restart panel is shown, so the user can return to the input panels
		// that settingSearchPage hid.
		viewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<LinkedHashMap<String, Object>>> arg0) {
	}

	@Override
	public void noExistInputText(EditText txt) {
		showClearButton(txt, View.GONE);
	}
	@Override
	public void ExistInputText(EditText txt) {
		showClearButton(txt, View.VISIBLE);
	}
	/**
	 * Maps a text field to its clear button; ids of other fields leave btn_id at 0 and change
	 * nothing.
	 */
	private void showClearButton(EditText txt, int visible) {
		int btn_id = 0;
		switch (txt.getId()) {
		case R.id.txt_websearch_title:
			btn_id = R.id.btn_websearch_clear_title;
			break;
		case R.id.txt_websearch_artist:
			btn_id = R.id.btn_websearch_clear_artist;
			break;
		case R.id.txt_websearch_label:
			btn_id = R.id.btn_websearch_clear_label;
			break;
		}
		if (btn_id != 0) {
			ImageButton btn = (ImageButton) findViewById(btn_id);
			btn.setVisibility(visible);
		}
	}

	public void onClearTitleClick(View v) {
		this.textClear(R.id.txt_websearch_title);
	}

	public void onClearArtistClick(View v) {
		this.textClear(R.id.txt_websearch_artist);
	}

	public void onClearLabelClick(View v) {
		this.textClear(R.id.txt_websearch_label);
	}

	public void textClear(int id) {
		EditText et = (EditText) this.findViewById(id);
		et.setText("");
	}

	/**
	 * The adapter shares this helper, and later code reaches the same helper through
	 * viewAdapter.helper.
	 */
	private void initDb() {
		this.helper = new DbHelper(this);

		// カスタムアダプター生成
		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewAdapter = new WebSearchAdapter(this, helper, mInflater);
		ListView lv = (ListView) findViewById(R.id.search_list);
		lv.setAdapter(viewAdapter);
	}

	/**
	 * Each text field is wrapped in clsEditTextCount, which reports back to this activity;
	 * noExistInputText and ExistInputText then toggle that field's clear button.
	 */
	private void initListener() {
		int[] ary = {
				R.id.btn_websearch_start,
				R.id.btn_websearch_cancel,
				R.id.btn_websearch_cancel2,
				R.id.btn_websearch_restart
		};
		for (int i = 0; i < ary.length; i++) {
			this.findViewById(ary[i]).setOnClickListener(new ButtonClickListener());
		}

		ListView lv = (ListView) findViewById(R.id.search_list);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(this);

		int[] ary_txt = {
				R.id.txt_websearch_title,
				R.id.txt_websearch_artist,
				R.id.txt_websearch_label
		};
		for (int i = 0; i < ary_txt.length; i++) {
			EditText et = (EditText) this.findViewById(ary_txt[i]);
			clsEditTextCount src = new clsEditTextCount(et);
			src.setListener(this);
		}
	}


	/**
	 * Start resets to page 1 before searching. Restart shows the input panels again and hides
	 * itself, and both cancel buttons close the activity.
	 */
	class ButtonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			int btn_id = v.getId();
			switch (btn_id) {
			case R.id.btn_websearch_start:
				WebSearchActivity.this.page_num = 1;
				WebSearchActivity.this.settingSearchPage(v, btn_id);
				break;
			case R.id.btn_websearch_restart:
				((LinearLayout) findViewById(R.id.lay_websearch_start)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.lay_websearch_button)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.lay_websearch_restart)).setVisibility(View.GONE);
				break;
			case R.id.btn_websearch_cancel:
			case R.id.btn_websearch_cancel2:
				WebSearchActivity.this.finish();
				break;
			}
		}
	}

	/**
	 * Applies the colour theme, builds the parent genre list, then restores the genre id saved by
	 * the last search.
	 */
	private void initEtc() {
		String colorName = sp.getString("ini_value_color", "");
		changeColor(colorName);

		this.setGenreParentAdapter();
		String data = loadPreferenceKey(KEY_GENRE);
		setGenreData(data);
	}

	public void onArtistClick(View v) {
		createArtistData();
		String title_artist = getResources().getString(R.string.websearch_select_auther);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title_artist);
		dialog.setItems(ary_artist, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				artist_pos = which;
				String datas = ary_artist[which];
				String[] kana_ary = datas.split("　");
				if (kana_ary.length >= 2) {
					String prefix = kana_ary[0] + "　";
					EditText et_artist = (EditText) WebSearchActivity.this.findViewById(R.id.txt_websearch_artist);
					et_artist.setText(datas.replace(prefix, ""));
				}
				}
		});
		AlertDialog alert = dialog.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
		if (artist_pos > 0) {
			ListView listView = alert.getListView();
			listView.setSelectionFromTop(artist_pos, LIST_TOP);
		}
	}

	/**
	 * Copies the grouped artist strings into ary_artist; the dialog items and its click handler
	 * index that array by the same position.
	 */
	private void createArtistData() {
		ArrayList<String> selectArtist = new ArrayList<String>();
		List<String> artists = this.helper.tblBook.loadGroupingArtistData();
		for (int i = 0; i < artists.size(); i++) {
			selectArtist.add(artists.get(i));
		}
		this.ary_artist = artists.toArray(new String[0]);
	}

	/**
	 * Works like onArtistClick, but uses the label list, the label field and label_pos.
	 */
	public void onLabelClick(View v) {
		createLabelData();
		String title_label = getResources().getString(R.string.websearch_select_label);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title_label);
		dialog.setItems(ary_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				label_pos = which;
				String datas = ary_label[which];
				String[] kana_ary = datas.split("　");
				if (kana_ary.length >= 2) {
					String prefix =  kana_ary[0] + "　";
					EditText et_label = (EditText) WebSearchActivity.this.findViewById(R.id.txt_websearch_label);
					et_label.setText(datas.replace(prefix, ""));
				}
			}
		});
		AlertDialog alert = dialog.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
		if (this.label_pos > 0) {
			ListView listView = alert.getListView();
			listView.setSelectionFromTop(this.label_pos, LIST_TOP);
		}
	}

	private void createLabelData() {
		ArrayList<String> selectLabel = new ArrayList<String>();
		List<String> labels = this.helper.tblBook.loadGroupingLabelData();
		for (int i = 0; i < labels.size(); i++) {
			selectLabel.add(labels.get(i));
		}
		this.ary_label = labels.toArray(new String[0]);
	}

	/**
	 * Fills the parent genre spinner with level-2 genres, passing an empty parent code.
	 */
	private void setGenreParentAdapter() {
		ArrayList<Pair<String, String>> list = helper.tblGenre.getGenreList(
				2, "");
		KeyValuePairAdapter adapter = new KeyValuePairAdapter(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		Spinner spnGenre = (Spinner)findViewById(R.id.spn_genre_p);
		spnGenre.setAdapter(adapter);
	}

	/**
	 * Fills the child spinner with level-3 genres under the given parent code; the adapter is set
	 * to null before the new one goes in.
	 */
	private void setGenreChildAdapter(String code) {
		ArrayList<Pair<String, String>> list = helper.tblGenre.getGenreList(
				3, code);
		KeyValuePairAdapter adapter = new KeyValuePairAdapter(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		Spinner spnGenre = (Spinner)findViewById(R.id.spn_genre_c);
		spnGenre.setAdapter(null);
		spnGenre.setAdapter(adapter);
	}

	/**
	 * The listener is removed first, so the restoring selection does not reach onItemSelected and
	 * rebuild the child list. The first 6 characters select the parent, and an id of 9 or more
	 * characters selects the child by the full id. An empty id selects nothing and builds the
	 * child list with an empty code. The listener is attached again at the end.
	 */
	private void setGenreData(String genre_id) {
		Spinner spnGenreP = (Spinner)findViewById(R.id.spn_genre_p);
		spnGenreP.setOnItemSelectedListener(null);

		KeyValuePairAdapter kvp_p = (KeyValuePairAdapter)spnGenreP.getAdapter();
		ArrayList<Pair<String, String>> gl_p = kvp_p.getList();
		String key_p = "";
		if (genre_id.length() >= 6) {
			key_p = genre_id.substring(0, 6);
			int row_p = helper.tblGenre.findRownumInList(gl_p, key_p);
			spnGenreP.setSelection(row_p, false);
		}

		setGenreChildAdapter(key_p);
		Spinner spnGenreC = (Spinner)findViewById(R.id.spn_genre_c);
		KeyValuePairAdapter kvp_c = (KeyValuePairAdapter)spnGenreC.getAdapter();
		spnGenreC.setAdapter(null);
		spnGenreC.setAdapter(kvp_c);
		ArrayList<Pair<String, String>> gl_c = kvp_c.getList();
		if (genre_id.length() >= 9) {
			int row_c = helper.tblGenre.findRownumInList(gl_c, genre_id);
			spnGenreC.setSelection(row_c, false);
		}
		spnGenreP.setOnItemSelectedListener(this);
	}

	/**
	 * Attached only to the parent spinner; a new parent pick rebuilds the child list under that
	 * parent's key.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		KeyValuePairAdapter kvp_adapter = (KeyValuePairAdapter)parent.getAdapter();
		String code = kvp_adapter.getKey(position);
		setGenreChildAdapter(code);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * The concatenated text only tests whether any input exists; a genre counts only when the
	 * parent position is above 0. With no input, a toast is shown and nothing changes, and no
	 * request is made.
	 */
	private void settingSearchPage(View v, int from) {
		StringBuilder sb = new StringBuilder();

		int[] ids = {
				R.id.txt_websearch_title,
				R.id.txt_websearch_artist,
				R.id.txt_websearch_label
		};
		for (int i = 0; i < ids.length; i++) {
			EditText etext = (EditText) findViewById(ids[i]);
			sb.append(etext.getText().toString());
		}
		Spinner spnGenreP = (Spinner) findViewById(R.id.spn_genre_p);
		int pos_g = spnGenreP.getSelectedItemPosition();
		if (pos_g > 0) {
			sb.append(pos_g);
		}
		if (sb.length() == 0) {
			Context context = WebSearchActivity.this;
			String msg = getResources().getString(R.string.msg_websearch_noinput);
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		this.showWaitDialog();

		// in order to hide keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the window token of v, the tapped button or the scrolled
		// list.
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		v = this.findViewById(R.id.lay_websearch_start);
		v.setVisibility(View.GONE);
		v = this.findViewById(R.id.lay_websearch_button);
		v.setVisibility(View.GONE);
		v = this.findViewById(R.id.lay_websearch_restart);
		v.setVisibility(View.GONE);

		v = this.findViewById(R.id.msg_websearch_null);
		v.setVisibility(View.GONE);
		v = this.findViewById(R.id.msg_websearch_count);
		v.setVisibility(View.GONE);

		startBbookSearchInRakuten();
	}

	/**
	 * Packs the API settings, page and the three fields under the API's key names. A child genre
	 * above position 0 wins; otherwise a parent above position 0 is used, and otherwise the genre
	 * is empty. Example: child at 0 and parent at 3 sends the parent's key.
	 */
	private void startBbookSearchInRakuten() {
		// 楽天ブックより書籍検索

		Bundle params = new Bundle();
		StringBuilder sb = new StringBuilder();

		params.putString("rakutenUrl",
				this.getResources().getString(R.string.rakutenUrl));
		params.putString("applicationId",
				this.getResources().getString(R.string.rakutenApplicationId));
		params.putString("affiliateId",
				this.getResources().getString(R.string.rakutenaffiliateId));
		params.putString("page", String.valueOf(this.page_num));
		int[] ids = {
				R.id.txt_websearch_title,
				R.id.txt_websearch_artist,
				R.id.txt_websearch_label
		};
		String key = "";
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			EditText etext = (EditText) findViewById(id);
			switch (id) {
			case R.id.txt_websearch_title:
				key = "title";
				break;
			case R.id.txt_websearch_artist:
				key = "artistName";
				break;
			case R.id.txt_websearch_label:
				key = "label";
				break;
			}
			String data = etext.getText().toString();

			params.putString(key, data);
			sb.append(data);
		}

		Spinner spnGenreC = (Spinner)findViewById(R.id.spn_genre_c);
		int pos_c = spnGenreC.getSelectedItemPosition();
		String genre_id = "";
		if (pos_c > 0) {
			KeyValuePairAdapter kvp_adapter_c = (KeyValuePairAdapter)spnGenreC.getAdapter();
			genre_id = kvp_adapter_c.getKey(pos_c);
		} else {
			Spinner spnGenreP = (Spinner)findViewById(R.id.spn_genre_p);
			int pos_p = spnGenreP.getSelectedItemPosition();
			if (pos_p > 0) {
				KeyValuePairAdapter kvp_adapter_p = (KeyValuePairAdapter)spnGenreP.getAdapter();
				genre_id = kvp_adapter_p.getKey(pos_p);
			}
		}
		params.putString("genre_id", genre_id);
		// The chosen genre is saved so the next onCreate restores it through setGenreData.
		savePreferenceKey(KEY_GENRE, genre_id);

		// 1 ページ目ならばアダプタの内容を消去
		if (this.page_num <= 1) {
			this.viewAdapter.ClearData();
		}

		// initLoader reuses an existing loader with the same id and ignores new args, so the old
		// loader is destroyed to make onCreateLoader run with the current page and fields.
		Loader<String> loader = manager.getLoader(LOADER_ID_RAKUTEN);
		if (loader != null) {
			manager.destroyLoader(LOADER_ID_RAKUTEN);
		}
		manager.initLoader(LOADER_ID_RAKUTEN, params, this);
	}



	/**
	 * Creates the dialog once and reuses it. It can be cancelled, is not touch-modal and does not
	 * dim, so the screen behind it still takes touches.
	 */
	private void showWaitDialog() {
		if (this.pdialog == null) {
			this.pdialog = new ProgressDialog(this);
			this.pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.pdialog.setCancelable(true);
			String msg = getResources().getString(R.string.msg_searching);
			this.pdialog.setMessage(msg);
			Window w = this.pdialog.getWindow();
			w.setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL,
					LayoutParams.FLAG_NOT_TOUCH_MODAL);
			w.clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		}
		this.pdialog.show();
	}

	private void addListBook(
			LinkedHashMap<String, Object> map,
			Boolean is_registered,
			String inmode) {
		this.viewAdapter.addElement(map, is_registered, inmode);
	}

	/**
	 * Stores editPos for the later result. A book whose JAN is already registered gets the
	 * existing-book dialog. Otherwise every data entry is copied into the intent as a String
	 * extra, together with the thumbnail bitmap as "img", and id FROM_WEB.
	 */
	public void addBookData(WebElement we, int edit_pos, Bitmap bm) {

		this.editPos = edit_pos;
		LinkedHashMap<String, Object> map = we.getData();

		long exists_id = 0;
		exists_id = this.helper.tblBook.getIdFromJan((String) map.get("jan"), -1);

		if (exists_id > 0) {
			this.existId = exists_id;
			this.bookExistOnClickHandler(exists_id);
		} else {
			book_intent =
					new Intent(WebSearchActivity.this, BookInputActivity.class);
			book_intent.putExtra("id", Element.FROM_WEB);
			book_intent.putExtra("parent_id", this.parent_id);

			// イメージはBitmapで送る
			Iterator<Map.Entry<String, Object>> it = we.getData().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> e = it.next();
				book_intent.putExtra(e.getKey(), (String) e.getValue());
			}
			book_intent.putExtra("img", bm);

			if (canFolderSearch) {			// 親フォルダ からの場合
				String artist = (String) map.get("artist");
				String artist_kana = (String) map.get("artist_kana");
				String title = (String) map.get("title");
				String title_kana = (String) map.get("title_kana");
				selectFolder(artist, artist_kana, title, title_kana);
			} else {
				startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
			}
		}
	}

	/**
	 * No matching folder launches into the current folder. A single match equal to parent_id also
	 * launches directly. A single match elsewhere, or two or more matches, lets the user choose.
	 */
	public void selectFolder(String artist, String artist_kana, String title, String title_kana) {
		this.list_folders = this.helper.tblFolder.getFoldersInBookAttr(artist, artist_kana, title, title_kana);
		if (list_folders.size() == 0) {		// 同じ著者、同じタイトルのフォルダ無し
			book_intent.putExtra("parent_id", this.parent_id);
			startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
		} else if (list_folders.size() == 1) {
			long fl_id = this.parent_id;
			Iterator<Map.Entry<Long, String>> it = list_folders.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, String> e = it.next();
				fl_id = e.getKey();
			}
			if (fl_id == this.parent_id) {		// 選択フォルダと同じフォルダ
				book_intent.putExtra("parent_id", fl_id);
				startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
			} else {		// 異なるフォルダ
				selectFolderDialog();
			}
		} else {	// list.size() >= 2
			selectFolderDialog();
		}
	}

	/**
	 * Row 0 skips saving, row 1 uses the current folder, and rows from 2 on list list_folders in
	 * iteration order. cnt starts at 1 and is incremented before the compare, so which 3 maps to
	 * the second folder. The -99 sentinel stays for row 0, and the >= -1 check then blocks the
	 * launch.
	 */
	private void selectFolderDialog() {
		ArrayList<String> items = new ArrayList<String>();
		items.add(this.getResources().getString(R.string.btn_select_folder_ignore));
		items.add(this.getResources().getString(R.string.btn_select_folder_now));
		// フォルダ選択肢を追加
		Iterator<Map.Entry<Long, String>> it = list_folders.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, String> e = it.next();
			items.add(e.getValue());
		}
		String[] item = items.toArray(new String[0]);
		String msg = this.getResources().getString(R.string.msg_select_folder);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(msg);
		dialog.setItems(item, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				long parent_id_cur = -99;
				switch (which) {
				case 0:
					Toast.makeText(WebSearchActivity.this,
							getResources().getString(R.string.msg_book_save_ignore),
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					parent_id_cur = WebSearchActivity.this.parent_id;
					break;
				default:
					int cnt = 1;
					Iterator<Map.Entry<Long, String>> it_c = list_folders.entrySet().iterator();
					while (it_c.hasNext()) {
						Map.Entry<Long, String> e_c = it_c.next();
						cnt++;
						if (cnt == which) {
							parent_id_cur = e_c.getKey();
							break;
						}
					}
					break;
				}
				if (parent_id_cur >= -1) {
					book_intent.putExtra("parent_id", parent_id_cur);
					startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
				}
			}
		});
		AlertDialog alert = dialog.create();
		alert.setCanceledOnTouchOutside(true);			// タップアウトで閉じるとき
		alert.show();
	}

	/**
	 * Opens the stored book for editing with its own parent folder; its result comes back through
	 * onActivityResult with the same request code.
	 */
	public void editBookData(Element item) {
		long id = item.getId();
		Intent intent = new Intent(WebSearchActivity.this, BookInputActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("parent_id", item.getParendId());
		startActivityForResult(intent, REQUEST_BOOK_SAVE);
	}

	/**
	 * The id is kept in deleteId because the confirm callback reads the field. On confirm, the row
	 * at editPos is marked unregistered, and result 1 is set again with the current saved_ids.
	 */
	private void deleteBook(long id) {
		this.deleteId = id;
		String book_name = this.viewAdapter.helper.tblBook.getBookName(id);
		AlertDialog.Builder msg_dlg = new AlertDialog.Builder(this);
		msg_dlg.setTitle(this.getResources().getString(R.string.title_book_delete));
		msg_dlg.setIcon(R.mipmap.caution);
		String msg = "[" + book_name + "] " +
				this.getResources().getString(R.string.msg_book_delete_1) + "\n" +
				this.getResources().getString(R.string.msg_book_delete_2);
		msg_dlg.setMessage(msg);

		msg_dlg.setPositiveButton(this.getResources().getString(R.string.btn_book_delete_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int select) {
				viewAdapter.helper.tblBook.deleteBook(deleteId);
				WebElement we = (WebElement)WebSearchActivity.this.viewAdapter.getItem(editPos);
				we.setIsRegisterd(false);
				viewAdapter.notifyDataSetChanged();
				Intent intent = getIntent();
				intent.putExtra("saved_ids",  saved_ids);
				setResult(1, intent);
			}
		});
		msg_dlg.setNegativeButton(this.getResources().getString(R.string.btn_book_delete_cancel),
				null);
		msg_dlg.show();
		return;
	}

	/**
	 * Item positions follow bookExistOnClickHandler: 0 edit, 1 delete, 2 ignore. Edit does nothing
	 * if loadBookElement returns null.
	 */
	DialogInterface.OnClickListener bookExistItemListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				ElementBook book = new ElementBook(helper);
				Element item = book.loadBookElement(existId);
				if (item != null) {
					editBookData(item);
				}
				break;
			case 1:
				deleteBook(existId);
				break;
			case 2:
				break;
			}
		}
	};

	/**
	 * Titles the dialog with the stored book name in brackets, followed by the already-registered
	 * message.
	 */
	public void bookExistOnClickHandler(long exists_id) {
		String title = this.viewAdapter.helper.tblBook.getBookName(exists_id);
		title = "[" + title + "]" + "\n" + this.getResources().getString(R.string.msg_book_exist);

		AlertDialog.Builder msg_dlg = new AlertDialog.Builder(this);
		msg_dlg.setTitle(title);
		ArrayList<String> items = new ArrayList<String>();
		items.add(this.getResources().getString(R.string.book_exist_update));
		items.add(this.getResources().getString(R.string.book_exist_delete));
		items.add(this.getResources().getString(R.string.book_exist_ignore));

		String[] item = items.toArray(new String[0]);
		msg_dlg.setItems(item, this.bookExistItemListener);
		final AlertDialog alert = msg_dlg.create();
		alert.setCanceledOnTouchOutside(true);			// タップアウトで閉じるとき
		alert.show();
		return;
	}

	/**
	 * Returns "" for a missing key, which setGenreData treats as no genre.
	 */
	private String loadPreferenceKey(String key) {
		SharedPreferences sp =
				getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		String value = sp.getString(key, "");
		return value;
	}

	/**
	 * apply writes to disk asynchronously, and later reads in this process see the new value at
	 * once.
	 */
	private void savePreferenceKey(String key, String value) {
		SharedPreferences settings =
				getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * The shop button's tag holds the row's WebElement, and its "aff_url" is opened with
	 * ACTION_VIEW in whatever app handles it.
	 */
	public void onShopOpenClick(View view) {
		// クリックアクションURI文字列からUriクラスを作成
		targetElement = (WebElement)view.getTag();
		LinkedHashMap<String, Object> map = targetElement.getData();
		String url = (String) map.get("aff_url");
		Uri uri = Uri.parse(url);
		// uri を使うIntentを作成
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// あとは、普通にスタート
		startActivity(intent);
	}

	/**
	 * Looks up the palette by its stored name and colours the backgrounds, the empty-message text
	 * and a 1dp list divider converted to pixels. It also hands the name to the adapter so the
	 * rows match; viewAdapter must already exist.
	 */
	public void changeColor(String color) {
		clsColor colors = new clsColor();
		clsColorData data = colors.getColorData(color);
		Resources res = this.getResources();

		int colorValue = res.getColor(data.main_back);
		LinearLayout lay = (LinearLayout) findViewById(R.id.container_web);
		lay.setBackgroundColor(colorValue);
		lay = (LinearLayout) findViewById(R.id.mainview);
		lay.setBackgroundColor(colorValue);

		colorValue = res.getColor(data.list_back);
		lay = (LinearLayout) findViewById(R.id.list_back_web);
		lay.setBackgroundColor(colorValue);

		colorValue = res.getColor(data.list_text);
		TextView text = (TextView) findViewById(R.id.msg_websearch_null);
		text.setTextColor(colorValue);

		Drawable div =
				new ColorDrawable(res.getColor(data.list_div));
		ListView list = (ListView) findViewById(R.id.search_list);
		list.setDivider(div);
		list.setDividerHeight((int) colors.convertDpToPixel(1, getApplicationContext()));
		viewAdapter.setColorName(color);
	}

	private void initVisibl() {
	}

	/**
	 * Returns true without inflating any items, so the menu is left empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
