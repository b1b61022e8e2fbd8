/*
 * Searches the stored entries by six text fields and a two-level genre choice, lists the hits, and
 * lets the user open one entry in the editor or select several to cut or delete. onCreate builds
 * the shared DbHelper and the list adapter, wires every button and text field to this activity,
 * applies the saved color set and restores the last genre choice. settingSearchPage turns the
 * inputs into a WHERE fragment with numbered parameters and hands it to the adapter, and
 * reloadPage re-runs that query after edits or deletes. The adapter's select mode decides whether
 * a row tap opens the editor or toggles selection. Cutting returns the selected ids to the caller.
 * Deleting runs in DeleteDatasAsyncTask.
 */
package com.ixvelio.cdmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is itself the click, row-click, text-count and spinner listener for all its
 * widgets, so each handler below tells widgets apart by view id.
 */
public class SysSearchActivity extends AppCompatActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener,
        IListenerTextCount, AdapterView.OnItemSelectedListener {

	/**
	 * Private preferences file that holds only the last genre key, under KEY_GENRE; it is separate
	 * from the default preferences kept in sp.
	 */
	private final String FILE_NAME = "sys.dat";
	private final String KEY_GENRE = "genre";
	
	/**
	 * Request code for BookInputActivity, matched in onActivityResult.
	 */
	private final int REQUEST_CODE_BOOK_SAVE = 21;
	/**
	 * Pixel offset from the top used with setSelectionFromTop when a picker dialog reopens on the
	 * last chosen row.
	 */
	private final int LIST_TOP = 56;
	
	/**
	 * Created once by showWaitDialog and then reused by every search and reload.
	 */
	private ProgressDialog pdialog;
	private SysSearchAdapter viewAdapter;
	/**
	 * The picker arrays are rebuilt each time their dialog opens, and the dialog callbacks index
	 * them with the tapped position.
	 */
	private String[] ary_mode;
	private String[] ary_artist;
	private String[] ary_label;
	
	/**
	 * Last row picked in the artist and label dialogs; they stay -1 until the first pick.
	 */
	private int artist_pos = -1;
	private int label_pos = -1;
	
	private DbHelper helper = null;
	
	/**
	 * Default preferences, assigned in onCreate before initEtc reads the color setting from them.
	 */
	static SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_search);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Preferenceを取得
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// initDb has to run before initEtc, because changeColor calls the adapter and the genre
		// setup reads helper tables.
		this.initVisibl();
		this.initDb();
		this.initListener();
		this.initEtc();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with reportActivityStop in onStop, so the analytics library sees when this screen
		// is visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Result codes from the editor: -1 only shows the cancel message, 1 and 2 re-run the
		// current query before saying saved or deleted, and -2 just redraws the rows and shows the
		// error. Any other code leaves the message empty, so no toast appears.
		if (requestCode == REQUEST_CODE_BOOK_SAVE) {
			String msg_result = "";
			switch (resultCode) {
				case -1:
					msg_result = this.getResources().getString(R.string.msg_book_save_cancel);
					break;
				case 1:
					this.reloadPage();
					msg_result = this.getResources().getString(R.string.msg_book_saved);
					break;
				case 2:
					this.reloadPage();
					msg_result = this.getResources().getString(R.string.msg_book_deleted);
					break;
				case -2:
					this.viewAdapter.notifyDataSetChanged();
					msg_result = this.getResources().getString(R.string.err_book_saving);
					break;
			}
			if (0<msg_result.length()) {
				Toast.makeText(this, msg_result, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
        // Mode 0 is normal mode, where a tap opens the editor. In any other mode the tap flips the
        // row's selected flag, redraws the list and refreshes the cut/trash icons.
        Element data = (Element)this.viewAdapter.getItem(position);
        int mode = this.viewAdapter.getSelectMode();
        if (mode==0) {
	        this.editBookData(data);
        } else {
        	data.setSelected(!data.getSelected());
        	this.viewAdapter.notifyDataSetChanged();
        	this.selectedBookData(data);
        }
	}
	
	private void initDb() {
		// The same helper instance is given to the adapter, and DeleteDatasAsyncTask reaches the
		// tables through viewAdapter.helper.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.helper = new DbHelper(this);
		this.viewAdapter = new SysSearchAdapter(this, this.helper, inflater);
        ListView listView = (ListView)findViewById(R.id.search_list);
        listView.setAdapter(this.viewAdapter);
	}
	
	private void initListener() {
		// All nine buttons are routed to onClick. The per-field clear buttons are not in this
		// list; the public onClear…Click methods handle them.
		int[] aryButtonId = {R.id.btn_syssearch_start, R.id.btn_syssearch_restart, R.id.btn_syssearch_cancel, R.id.btn_syssearch_u_multi_select,
				R.id.btn_syssearch_u_cancel, R.id.btn_syssearch_u_cut, R.id.btn_syssearch_u_trashbox,
				R.id.btn_syssearch_u_select_all, R.id.btn_syssearch_u_select_non  };
		for (int i = 0; i < aryButtonId.length; i++) {
			findViewById(aryButtonId[i]).setOnClickListener(this);
		}
		
		ListView listView = (ListView)findViewById(R.id.search_list);
		listView.setOnItemClickListener(this);
		
		// Each of the six fields gets a counter that calls back noExistInputText or
		// ExistInputText, which hide or show the matching clear button.
		int[] aryTextId = {R.id.txt_syssearch_inmode, R.id.txt_syssearch_title, R.id.txt_syssearch_artist, R.id.txt_syssearch_label, R.id.txt_syssearch_playlist, R.id.txt_syssearch_memo  };
		for (int i = 0; i < aryTextId.length; i++) {
			EditText txtbox = (EditText)findViewById(aryTextId[i]);
			//　リスナーを登録
			new clsEditTextCount(txtbox).setListener(this);
		}
	}
	
	private void initEtc() {
		
		//Preference読み込み
		String ini_value_color  = sp.getString("ini_value_color", "");
		
		this.changeColor(ini_value_color);
		
		//ジャンル関連
		//ジャンル-親
		this.setGenreParentAdapter();
		//ジャンル-子
		String value = this.loadPreferenceKey(KEY_GENRE);
		// Restores the genre key that settingSearchPage saved last time; an empty value leaves
		// both spinners at their first entry.
		this.setGenreData(value);
	}
	
	
	@Override
	public void noExistInputText(EditText textEdit) {
		this.showClearButton(textEdit, View.GONE);
	}
	
	@Override
	public void ExistInputText(EditText textEdit) { 
		this.showClearButton(textEdit, View.VISIBLE);
	}
	
	private void showClearButton(EditText textEdit, int visible) { 
		// Maps a text field id to its clear button id. An unknown field keeps 0, and then no view
		// is touched.
		int btn_id = 0;
		switch(textEdit.getId()) {
			case R.id.txt_syssearch_inmode:
				btn_id = R.id.btn_syssearch_clear_inmode;
				break;
			case R.id.txt_syssearch_title:
				btn_id = R.id.btn_syssearch_clear_title;
				break;
			case R.id.txt_syssearch_artist:
				btn_id = R.id.btn_syssearch_clear_artist;
				break;
			case R.id.txt_syssearch_label:
				btn_id = R.id.btn_syssearch_clear_label;
				break;
			case R.id.txt_syssearch_playlist:
				btn_id = R.id.btn_syssearch_clear_playlist;
				break;
			case R.id.txt_syssearch_memo:
				btn_id = R.id.btn_syssearch_clear_memo;
				break;
		}
		if (btn_id!=0) {
			ImageButton btn_clear = (ImageButton)findViewById(btn_id);
			btn_clear.setVisibility(visible);
		}
		
	}
	
	public void onClearInmodeClick(View v) {
		this.textClear(R.id.txt_syssearch_inmode);
	}
	
	public void onClearTitleClick(View v) {
		this.textClear(R.id.txt_syssearch_title);
	}
	
	public void onClearArtistClick(View v) {
		this.textClear(R.id.txt_syssearch_artist);
	}
	
	public void onClearLabelClick(View v) {
		this.textClear(R.id.txt_syssearch_label);
	}
	
	public void onClearPlaylistClick(View v) {
		this.textClear(R.id.txt_syssearch_playlist);
	}
	
	public void onClearMemoClick(View v) {
		this.textClear(R.id.txt_syssearch_memo);
	}
	
	/**
	 * An empty field adds no condition in settingSearchPage, so clearing it removes that filter
	 * from the next search.
	 */
	public void textClear(int id) {
		EditText text = (EditText) findViewById(id);
		text.setText("");
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_syssearch_start:
			
			// Hides the soft keyboard so the result list is not covered once the search runs.
			InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			// A new search always goes back to normal mode, so a row tap opens the editor again.
			this.setMultiSelectIcon(false);
			this.viewAdapter.setSelectMode(SysSearchAdapter.SELMODE_NORMAL);
			this.settingSearchPage();
			
			break;
		case R.id.btn_syssearch_restart:
			
			((Button) findViewById(R.id.btn_syssearch_restart)).setVisibility(View.GONE);
			((Button) findViewById(R.id.btn_syssearch_start)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.lay_syssearch_button)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.lay_syssearch_start)).setVisibility(View.VISIBLE);
			
			this.viewAdapter.setAllSelectMode(false);
	        this.setMultiSelectIcon(false);
	        this.viewAdapter.setSelectMode(SysSearchAdapter.SELMODE_NORMAL);
			break;
		case R.id.btn_syssearch_cancel:
			
			// Cancel returns RESULT_CANCELED with no extras.
			this.setResult(RESULT_CANCELED);
			this.finish();
			break;
			
		case R.id.btn_syssearch_u_multi_select:
            // Entering multi-select starts with the hidden icon variants, since nothing is
            // selected yet.
            this.setMultiSelectIcon(false);
            this.viewAdapter.setSelectMode(SysSearchAdapter.SELMODE_MULTI);
			break;
		case R.id.btn_syssearch_u_cancel:
			this.viewAdapter.setAllSelectMode(false);
			this.setMultiSelectIcon(false);
			this.viewAdapter.setSelectMode(SysSearchAdapter.SELMODE_NORMAL);
			break;
		case R.id.btn_syssearch_u_cut:
			this.cutElement();
			break;
		case R.id.btn_syssearch_u_trashbox:
			this.deleteMultiData();
			break;
		case R.id.btn_syssearch_u_select_all:
			this.viewAdapter.setAllSelectMode(true);
            // After select-all the icons show as active only if the adapter reports at least one
            // selected element, so an empty list keeps them hidden.
            this.changeMultiSelectIcon();
			break;
			
		case R.id.btn_syssearch_u_select_non:
			this.viewAdapter.setAllSelectMode(false);
            this.setMultiSelectIcon(false);
			break;
			
		}
	}
	
	public void onInmodeClick(View v) {
		
		//inmode一覧用データ作成
		this.createInmodeData();
		
		String title = this.getResources().getString(R.string.book_select_inmode);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(this.ary_mode, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// The chosen mode string is copied as-is into the mode field.
				String value = SysSearchActivity.this.ary_mode[which];
				EditText txtKey = (EditText)SysSearchActivity.this.findViewById(R.id.txt_syssearch_inmode);
				txtKey.setText(value);
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		
	}
	
	private void createInmodeData() {
		
		// Managed modes come first in table order, then grouped modes from the book table that are
		// not among the managed ones. Example: managed [A, B] and grouped [B, C] give [A, B, C].
		List<String> ary = new ArrayList<String>();
		
		List<String> aryInmode = this.helper.tblInmode.loadData();
		List<String> aryIngroup = this.helper.tblBook.loadGroupingModeData();
		
		//管理データ
		for(int i = 0; i < aryInmode.size(); i++) {
			ary.add(aryInmode.get(i));
		}
		//新規データ
		for(int i = 0; i < aryIngroup.size(); i++) {
			String idgroup = aryIngroup.get(i);
			if (aryInmode.contains(idgroup)==false) {
				ary.add(idgroup);
			}
		}
		
		this.ary_mode = ary.toArray(new String[0]);
	}
	
	public void onArtistClick(View v) {
		
		//一覧用データ作成
		this.createArtistData();
		
		String title = this.getResources().getString(R.string.syssearch_select_artist);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(this.ary_artist, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				//pos設定
				SysSearchActivity.this.artist_pos = which;
				
				String value = SysSearchActivity.this.ary_artist[which];
				String[] ary = value.split("　");//全角スペース
				if (2<=ary.length) {
					EditText txt_artist = (EditText)SysSearchActivity.this.findViewById(R.id.txt_syssearch_artist);
					txt_artist.setText(value.replace(ary[0] + "　",""));
				}
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		
		// Only positions above 0 are restored. Row 0 and the initial -1 leave the list at its top.
		if (0<this.artist_pos) {
			alertDialog.getListView().setSelectionFromTop(this.artist_pos, LIST_TOP);
		}
		
	}
	
	private void createArtistData() {
		
		List<String> ary = new ArrayList<String>();
		
		List<String> aryArtist = this.helper.tblBook.loadGroupingArtistData();
		
		for(int i = 0; i < aryArtist.size(); i++) {
			ary.add(aryArtist.get(i));
		}
		// The dialog items are exactly the grouped artist list from the book table, in the order
		// it is loaded.
		this.ary_artist = aryArtist.toArray(new String[0]);
	}
	
	public void onLabelClick(View v) {
		
		//一覧用データ作成
		this.createLabelData();
		
		String title = this.getResources().getString(R.string.syssearch_select_label);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(this.ary_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				//pos設定
				SysSearchActivity.this.label_pos = which;
				
				String value = SysSearchActivity.this.ary_label[which];
				String[] ary = value.split("　");//全角スペース
				if (2<=ary.length) {
					EditText txt_label = (EditText)SysSearchActivity.this.findViewById(R.id.txt_syssearch_label);
					txt_label.setText(value.replace(ary[0] + "　",""));
				}
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		
		if (0<this.label_pos) {
			alertDialog.getListView().setSelectionFromTop(this.label_pos, LIST_TOP);
		}
		
	}
	
	private void createLabelData() {
		
		List<String> ary = new ArrayList<String>();
		
		List<String> aryLabel = this.helper.tblBook.loadGroupingLabelData();
		
		for(int i = 0; i < aryLabel.size(); i++) {
			ary.add(aryLabel.get(i));
		}
		// The dialog items are exactly the grouped label list from the book table, in the order it
		// is loaded.
		this.ary_label = aryLabel.toArray(new String[0]);
	}
	
	/* ジャンル関連 */
	private void setGenreParentAdapter() {

		//Adapterの作成とセット
		ArrayList<Pair<String,String>> aryItem = 
				this.helper.tblGenre.getGenreList(2, "");
		KeyValuePairAdapter adapter = new KeyValuePairAdapter(this,android.R.layout.simple_spinner_item, aryItem);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spn_parent = (Spinner) findViewById(R.id.spn_genre_p);
		spn_parent.setAdapter(adapter);
		
	}
	//変更時
	private void setGenreChildAdapter(String pkey) {
		
		ArrayList<Pair<String,String>> aryItem = 
				this.helper.tblGenre.getGenreList(3, pkey);
		KeyValuePairAdapter adapter = new KeyValuePairAdapter(this,android.R.layout.simple_spinner_item, aryItem);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spn_child = (Spinner) findViewById(R.id.spn_genre_c);
		// The old adapter is detached before the new child list is attached.
		spn_child.setAdapter(null);
		spn_child.setAdapter(adapter);
	}
	//保存値から選択状態を設定
	private void setGenreData(String id) {
		String pkey = "";
		//Spinner
		Spinner spn_parent = (Spinner) findViewById(R.id.spn_genre_p);
		Spinner spn_child  = (Spinner) findViewById(R.id.spn_genre_c);
		
        //項目数をとるadapter取得
		spn_parent.setOnItemSelectedListener(null);
		KeyValuePairAdapter adapter = (KeyValuePairAdapter)spn_parent.getAdapter();
		ArrayList<Pair<String,String>> adata = adapter.getList();
		// The first six characters of the saved key are the parent key. A shorter key leaves pkey
		// empty, and the child list is then loaded with an empty parent key.
		if (id.length() >= 6) {
			pkey = id.substring(0, 6);
			//格納されているクラス番号の項目index
			int index = this.helper.tblGenre.findRownumInList(adata,pkey);
			//デフォルトの選択肢を設定
			spn_parent.setSelection(index, false);
		}
		//子
		this.setGenreChildAdapter(pkey);
		
        // This is the adapter that setGenreChildAdapter has just installed.
        adapter = (KeyValuePairAdapter)spn_child.getAdapter();
        //アダプタを再設定
        spn_child.setAdapter(null);
        spn_child.setAdapter(adapter);

        adata = adapter.getList();
		// A child selection is restored only when the saved key has at least nine characters; the
		// full key is looked up in the child list.
		if (id.length() >= 9) {
			//格納されているクラス番号の項目index
			int index = this.helper.tblGenre.findRownumInList(adata,id);
			//デフォルトの選択肢を設定
			spn_child.setSelection(index, false);
		}
		
        spn_parent.setOnItemSelectedListener(this);
		
	}
	//選択時
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		//親ジャンル、子ジャンルAdapter
		KeyValuePairAdapter padaptor = (KeyValuePairAdapter)parent.getAdapter();
		
		//子
		String key = padaptor.getKey(position);
		this.setGenreChildAdapter(key); 
	}

    @Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	
    /* マルチ選択関連 */
    public void changeMultiSelectIcon() {
    	// The cut and trash icons are shown as active only while the adapter has at least one
    	// selected element.
    	boolean ret = this.viewAdapter.isSelectedElement();
    	this.setMultiSelectIcon(ret);
    }
    
    /**
     * false picks the hidden-variant images and true the normal ones; each image is set as the
     * button's top drawable.
     */
    public void setMultiSelectIcon(boolean sts) {
    	int i_cut = R.mipmap.cut;
    	int i_trashbox = R.mipmap.trashbox;
    	if (sts==false) {
    		 i_cut = R.mipmap.cut_hide;
    		 i_trashbox = R.mipmap.trashbox_hide;
    	}
    	
    	Drawable drawable_1 = getResources().getDrawable(i_cut);
        Button btnCut = (Button)findViewById(R.id.btn_syssearch_u_cut);
        btnCut.setCompoundDrawablesWithIntrinsicBounds(null, drawable_1, null, null);
        
    	Drawable drawable_2 = getResources().getDrawable(i_trashbox);
        Button btnTrashbox = (Button)findViewById(R.id.btn_syssearch_u_trashbox);
        btnTrashbox.setCompoundDrawablesWithIntrinsicBounds(null, drawable_2, null, null);

    }
    
    private void cutElement() {

    	// pushElements returns how many elements are selected. With 0 a toast says there is
    	// nothing to cut and the activity stays open.
    	Context context = this.viewAdapter.getActivity();

    	//選択判定
    	int iRet = this.viewAdapter.pushElements();
    	if (iRet==0) {
    		String msg = context.getResources().getString(R.string.err_pop_nodata);
    		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    	} else {
    		// The count comes first in the message; with 3 selected the toast reads "3 " plus the
    		// count message.
    		String msg = iRet + " " + context.getResources().getString(R.string.msg_pop_cut_count);
    		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    		
    		this.viewAdapter.setSelectMode(SysSearchAdapter.SELMODE_NORMAL);

    		//Intentオブジェクト取得
    		Intent intent = this.getIntent();
    		ArrayList<Long> aryId = new ArrayList<Long>();
    		List<Element> elements = this.viewAdapter.popData();
    		
    		 for (Element elem : elements) {
    			 long id = elem.getId();
    			 aryId.add(id);
    		 }

    		intent.putExtra("edata", aryId);

    		setResult(RESULT_OK,intent);
    		finish();
    	}

    }
    
    private void deleteMultiData() {
    	
    	// Deletion needs at least one selected element; then the user has to confirm it in a
    	// dialog before anything is removed.
    	Context context = this.viewAdapter.getActivity();
    	
    	//選択判定
    	int iRet = this.viewAdapter.pushElements();
    	if (iRet==0) {
    		String msg = context.getResources().getString(R.string.err_pop_nodata);
    		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    	} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getResources().getString(R.string.title_multi_delete));
	        builder.setIcon(R.mipmap.caution);
	        builder.setMessage(
	        		context.getResources().getString(R.string.msg_multi_delete_1) + "\n" 
	        		+ context.getResources().getString(R.string.msg_multi_delete_3) 
	        		);
	        
	        builder.setPositiveButton(
	        		context.getResources().getString(R.string.btn_multi_delete_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Activity activity = SysSearchActivity.this.viewAdapter.getActivity();
							// The task gets the adapter's full element list and deletes only the
							// elements whose selected flag is set.
							ArrayList<Element> data = SysSearchActivity.this.viewAdapter.getFolderData();
							try {
								new DeleteDatasAsyncTask(activity,SysSearchActivity.this.viewAdapter,data)
                      					.execute("start");
							} catch (Exception ex) {
							}

						}
					});
	        builder.setNegativeButton(context.getResources().getString(R.string.btn_multi_delete_cancel), null);
        
	        builder.show();

    	}

    }
    
    /**
     * A non-static inner class, so that when it finishes it can refresh this activity's icons and
     * reload the results. The screen orientation is locked while it runs.
     */
    public class DeleteDatasAsyncTask extends AsyncTask<String, Integer, Long> {
    	
    	private SysSearchAdapter viewAdapter;
    	private ArrayList<Element> data;
        Context context;
        ProgressDialog dialog;

    	private clsOrientationUtil clsOri;

        public DeleteDatasAsyncTask(Context context,SysSearchAdapter viewAdapter,ArrayList<Element> data) {
            this.context = context;
            this.viewAdapter = viewAdapter;
            this.data = data;

            this.clsOri = new clsOrientationUtil((Activity) this.context);
        }

        @Override
        protected void onPreExecute() {

			clsOri.lockOrientation();

            this.dialog = new ProgressDialog(this.context);
            this.dialog.setTitle(this.context.getResources().getString(R.string.msg_delete_title));
            this.dialog.setMessage(this.context.getResources().getString(R.string.msg_delete_execution));
            this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.dialog.setCancelable(false);
            
            // The bar's maximum is the selected count, and the progress rises by one per selected
            // element, so with 5 selected it goes 1 to 5.
            int total = this.viewAdapter.SelectedCount();
            this.dialog.setMax(total);
            this.dialog.setProgress(0);
			this.dialog.show();
			
        }

        @Override
        protected Long doInBackground(String... params) {

            int done = 0;

            // Cancellation is checked before each element. Folders are removed through the folder
            // table and everything else through the book table.
            for (Element elem : this.data) {
				/*
				 * 使い方メモ
				 * onCancelledは、doInBackgroundで定期的にisCancelled()でチェックする必要あり。
				 * onPostExecuteは、キャンセル時には呼ばれない。
				 */
                //キャンセルされるのを待つ
                if (isCancelled()) {
                    break;
                }

                //publishProgressで現状の進捗を通知し、選択データを削除する。
                if (elem.getSelected()) {
                    done++;
                    // Progress is published before the delete, so the bar counts the element that
                    // is being removed.
                    this.publishProgress(done);

                    Long id = elem.getId();
                    if (elem.getType() == Element.TYPE_FOLDER) {
                        this.viewAdapter.helper.tblFolder.deleteFolderData(id);
                    } else {
                        this.viewAdapter.helper.tblBook.deleteBook(id);
                    }
                    // Clearing the flag makes the icon refresh and the reload that follow see
                    // nothing selected.
                    elem.setSelected(false);
                }

            }

            // The result is not read by onPostExecute.
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            this.dialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
        	// After a cancel, icons and results are refreshed from whatever was deleted before the
        	// loop stopped.
        	SysSearchActivity.this.changeMultiSelectIcon();
        	SysSearchActivity.this.reloadPage();

            this.dialog.dismiss();
        }

        @Override
        protected void onPostExecute(Long result) {
        	// The flags were cleared in the loop, so the icons go back to their hidden variants
        	// before the query is re-run.
        	SysSearchActivity.this.changeMultiSelectIcon();
        	
        	SysSearchActivity.this.reloadPage();

            this.dialog.dismiss();

			clsOri.unlockOrientation();
        }
    }

	private void settingSearchPage() {
		
		// Builds a WHERE fragment for the adapter. Each non-empty field adds one condition joined
		// with " and ". Spaces, both half- and full-width, are removed from the column in SQL and
		// from the input in Java. Example: title "A b" and artist "X" give two LIKE conditions on
		// ?1 and ?2, with keys ["Ab", "X"].
		StringBuilder keyword = new StringBuilder();
		List<String> aryKey = new ArrayList<>();
		// keynum counts placeholders, not fields, so each ?n matches position n-1 in aryKey.
		Integer keynum = 1;
		
		//画面
		LinkedHashMap<Integer,String> colmap = new LinkedHashMap<Integer,String>();
		colmap.put(R.id.txt_syssearch_inmode , "inmode"); 
		colmap.put(R.id.txt_syssearch_title , "title"); 
		colmap.put(R.id.txt_syssearch_artist , "artist"); 
		colmap.put(R.id.txt_syssearch_label , "label"); 
		colmap.put(R.id.txt_syssearch_playlist , "playlist"); 
		colmap.put(R.id.txt_syssearch_memo , "memo"); 

		for (Map.Entry<Integer,String> entry : colmap.entrySet()) {
			
			EditText txt_key = (EditText)findViewById(entry.getKey());
			String key = txt_key.getText().toString();
			
			if (0<key.length()) {
				//AND連結
				if (0< keyword.length()) {
					keyword.append(" and ");
				}

				int num = 0;
				// A value with commas lists several columns, which are ORed inside parentheses,
				// and the same key is added once per column.
				String[] ary_col = (entry.getValue()).split(",");
				if (ary_col.length>1) {
					keyword.append("(");
				}
				for (String col : ary_col) {
					if (num>0) {
						keyword.append(" or ");
					}
					keyword.append("Replace(Replace(" + col + ", ' ', ''),'" + '\u3000' + "','') LIKE '%' || ?" + keynum.toString() + " || '%'");
					aryKey.add(key.replace(" ", "").replace("　", ""));
					keynum++;
					num++;
				}
				if (ary_col.length>1) {
					keyword.append(")");
				}
			}
		}

		//ジャンル
		Spinner spn_child  = (Spinner) findViewById(R.id.spn_genre_c);
		// The child genre wins if one is chosen past position 0; otherwise the parent is used if
		// chosen.
		int index_child = spn_child.getSelectedItemPosition();
		//「指定無し」以外
		String value_child = "";
		if (index_child>0) {
			value_child = ((KeyValuePairAdapter)spn_child.getAdapter()).getKey(index_child);
		} else {
			Spinner spn_parent  = (Spinner) findViewById(R.id.spn_genre_p);
			int index_parent = spn_parent.getSelectedItemPosition();
			if (index_parent>0) {
				value_child = ((KeyValuePairAdapter)spn_parent.getAdapter()).getKey(index_parent);
			}
		}
		if (value_child!="") {
			//AND連結
			if (0< keyword.length()) {
				keyword.append(" and ");
			}
			// The key is matched as a prefix, so a parent key matches every genre id that starts
			// with it.
			keyword.append("genre_id LIKE ?" + keynum.toString() + " || '%'");
			aryKey.add(value_child);
			keynum++;
			
		} 
		//SharedPreferenceにセーブ
		this.savePreferenceKey(KEY_GENRE, value_child);
		
		// With no condition at all the query is not run and the current list stays as it is.
		if (keyword.length() == 0) {
			
			String msg = this.getResources().getString(R.string.msg_syssearch_noinput);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			
		} else {

			//検索処理途中ダイヤログ
	        this.showWaitDialog();

	        //検索中表示
			((LinearLayout) findViewById(R.id.lay_syssearch_start)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.msg_syssearch_null)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.lay_syssearch_button)).setVisibility(View.GONE);
			
			//検索実行
			int hitcount = this.viewAdapter.loadBook(keyword.toString(),aryKey.toArray(new String[0]));
			
			//検索終了表示
			String msg = this.getResources().getString(R.string.msg_hitcount)
			+ String.format(Locale.JAPAN,"%,d", hitcount)
			+ this.getResources().getString(R.string.msg_hittani);
			TextView txt_count = (TextView) findViewById(R.id.msg_syssearch_count);
			txt_count.setText(msg);
			txt_count.setVisibility(View.VISIBLE);
			
			((Button) findViewById(R.id.btn_syssearch_start)).setVisibility(View.GONE);
			((Button) findViewById(R.id.btn_syssearch_restart)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btn_syssearch_u_multi_select)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.lay_syssearch_button)).setVisibility(View.VISIBLE);
			
			//表示切替
			ListView listView = (ListView)findViewById(R.id.search_list);
			TextView txt_nodata = (TextView)findViewById(R.id.msg_syssearch_null);
			if (hitcount==0) {
				listView.setVisibility(View.GONE);
				txt_nodata.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				txt_nodata.setVisibility(View.GONE);
				
	        	// The scroll to the first row is posted so it runs after the list has taken the
	        	// new data.
	        	listView.post(new Runnable() {
					@Override
					public void run() {
						int num = 0;
						ListView listView = (ListView) SysSearchActivity.this.findViewById(R.id.search_list);
						listView.setSelection(num);
					}
				});
			}
			
			//検索処理途中ダイヤログクローズ
	        this.pdialog.dismiss();
			
		}
		
	}
	
	/**
	 * Re-runs the last query through reloadBook, after an editor save or delete and after a bulk
	 * delete. It updates the count and the empty-list message but leaves the input area as it is.
	 */
	private void reloadPage() {
		
        this.showWaitDialog();

		int hitcount = this.viewAdapter.reloadBook();
		String msg = this.getResources().getString(R.string.msg_hitcount)
				+ String.format(Locale.JAPAN,"%,d", hitcount)
				+ this.getResources().getString(R.string.msg_hittani);
		TextView txt_count = (TextView) findViewById(R.id.msg_syssearch_count);
		txt_count.setText(msg);
		txt_count.setVisibility(View.VISIBLE);
		
		//表示切替
		ListView listView = (ListView)findViewById(R.id.search_list);
		TextView txt_nodata = (TextView)findViewById(R.id.msg_syssearch_null);
		if (hitcount==0) {
			listView.setVisibility(View.GONE);
			txt_nodata.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			txt_nodata.setVisibility(View.GONE);
		}
		this.pdialog.dismiss();
	}
	
    /* ダイヤログ関連 */
    private void showWaitDialog() {
        // Built and configured only on the first call; later calls just show the same dialog
        // again.
        if (this.pdialog == null) {
            this.pdialog = new ProgressDialog(this);
            
            //円形ぐるぐる
            this.pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            /**
             * ダイアログをキャンセル可能にします。
             */
            this.pdialog.setCancelable(true);
            String msg = this.getResources().getString(R.string.msg_searching);
            this.pdialog.setMessage(msg);

            //背景を暗くせず、ダイアログ外のタッチを背後に通す
            Window dialogWindow = this.pdialog.getWindow();
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
		//ポップアップ表示
        this.pdialog.show();
    }
	
	/**
	 * 本の登録・修正
	 */
	public void editBookData(Element data) {
		
		// The entry id and its parent id go to the editor, and its result returns through
		// onActivityResult with REQUEST_CODE_BOOK_SAVE.
		long id = data.getId();
		//編集
		Intent intent = new Intent(this, BookInputActivity.class);

		//Intentへのデータ追加
		intent.putExtra("id", id);
		intent.putExtra("parent_id", data.getParendId());

		//アクティビティの起動
		this.startActivityForResult(intent, REQUEST_CODE_BOOK_SAVE);
	}

    /**
     * The element is not read; the icons are simply recomputed from the adapter's selection state.
     */
    public void selectedBookData(Element data) {
        this.changeMultiSelectIcon();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so the toolbar shows no option menu entries.
		return true;
	}

	private void initVisibl() {

	}
	
	//カラー変更
	public void changeColor(String ini_value) {

		// The color set is looked up by its stored name and applied to the backgrounds, the
		// empty-list text and the list divider. The name is also passed to the adapter for its
		// rows.
		clsColor clscolor = new clsColor();
		clsColorData colordata = clscolor.getColorData(ini_value);

		Resources re = this.getResources();
		Drawable drawable;

		int color;


		{
			//全体背景
			color = re.getColor(colordata.main_back);
			LinearLayout linearL = (LinearLayout) findViewById(R.id.container_sys);
			linearL.setBackgroundColor(color);
			LinearLayout mainView = (LinearLayout) findViewById(R.id.mainview);
			mainView.setBackgroundColor(color);
		}

		{
			//リスト背景
			color = re.getColor(colordata.list_back);
			LinearLayout linearListBack = (LinearLayout) findViewById(R.id.list_back_sys);
			linearListBack.setBackgroundColor(color);

			//無し文字
			color = re.getColor(colordata.list_text);
			TextView txt_cn = (TextView) findViewById(R.id.msg_syssearch_null);
			txt_cn.setTextColor(color);

			//ListView仕切り背景
			color = re.getColor(colordata.list_div);
			drawable = new ColorDrawable(color);
			ListView listView = (ListView)findViewById(R.id.search_list);
			listView.setDivider(drawable);
			// The divider height is 1dp converted to pixels for the current screen density.
			listView.setDividerHeight((int) clscolor.convertDpToPixel(1.0F, this.getApplicationContext()));
		}

		this.viewAdapter.setColorName(ini_value);

	}

	private String loadPreferenceKey(String key) {
		String value = "";

		//ファイルから簡易データ取得
		SharedPreferences prefs = this.getSharedPreferences (FILE_NAME, Context.MODE_PRIVATE);

		//値を取得
		// 値呼び出し　preference.getStringで取得。引数は (KEY,初期値)
		String data = prefs.getString(key, "");
		value = data;

		return value;
	}

	private void savePreferenceKey(String key, String value) {

		//Preferenceの取得
		SharedPreferences prefs = this.getSharedPreferences (FILE_NAME, Context.MODE_PRIVATE);

		//Editorを取得し、Keyの値を変更する
		SharedPreferences.Editor editor = prefs.edit();
		// 値の保存　editor.putStringで保存。引数は (KEY,VALUE)
		editor.putString(key, value);
		// commit writes the value synchronously before the method returns.
		editor.commit();

	}

}
