/*
 * Runs a barcode lookup screen: the typed code is sent to a remote search service through a
 * loader, and the hits are listed with a mark on those already in the local book table. If the
 * code search yields no usable hits, the same text is retried once as a product keyword search.
 * Tapping a hit either opens the edit, delete or ignore dialog for a stored book, or opens
 * BookInputActivity, sometimes after a folder choice. Results from that screen update the tapped
 * row, whose index is kept in editPos, and collect the saved ids that are handed back to the
 * caller.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the list's add-item callback, as the callback for both search loaders, and as the
 * text-count listener that shows or hides the clear button.
 */
public class JancodeSearchActivity extends AppCompatActivity implements JancodeSearchItemClickListener.BookAddListenerInterface,
		LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String, Object>>>,
		IListenerTextCount
{
	/**
	 * Set in onCreate and read in onCreateLoader for the image size, so it must be set before any
	 * loader is created.
	 */
	static SharedPreferences sp;

	/**
	 * Request codes and loader ids are separate numbering spaces, so sharing the value 11 with
	 * LOADER_ID_PRODUCT does not clash.
	 */
	private final int REQUEST_BOOK_SAVE = 11;
	private final int LOADER_ID_RAKUTEN = 10;
	private final int LOADER_ID_PRODUCT = 11;
	/**
	 * Sent as the hits parameter, the number of results asked for per page.
	 */
	private final int GET_DATA_COUNT = 30;

	private DbHelper helper = null;

	private JancodeSearchAdapter viewAdapter;
	private LoaderManager manager = null;

	/**
	 * Overwritten in onCreate from the launching extras and used as the default save folder.
	 */
	private long parent_id = -3L;
	/**
	 * Grows by one id for each successful save and is put into the result intent each time.
	 */
	private ArrayList<Long> saved_ids = new ArrayList<>();

	/**
	 * Reset to 1 by the start button and written into the request URL as the page parameter.
	 */
	private int page_num = 1;
	private ProgressDialog pdialog;
	private String searchAutherName = "";

	/**
	 * Id of the stored book that matches the tapped hit, read by bookExistItemListener.
	 */
	private long existId = -1;
	/**
	 * Kept so the delete confirmation's positive button knows which row to delete.
	 */
	private long deleteId = -1;
	/**
	 * Position of the last tapped row, used by onActivityResult and the delete confirmation to
	 * update that row.
	 */
	private int editPos = -1;
	Intent book_intent;
	/**
	 * Last searched code, reused as the keyword by the fallback product search.
	 */
	private String janBck = "";

	/**
	 * When true, saving goes through selectFolder instead of opening the input screen directly.
	 */
	private boolean canFolderSearch = false;

	/**
	 * Folder id to name map filled by selectFolder and read by its dialog to turn an item index
	 * back into an id.
	 */
	LinkedHashMap<Long, String> list_folders;

	/**
	 * Item indices follow the order built in bookExistOnClickHandler: 0 update, 1 delete, 2 ignore
	 * (also the default).
	 */
	DialogInterface.OnClickListener bookExistItemListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int item) {
			switch (item) {
				case 0:
					ElementBook tblBook = new ElementBook(helper);
					Element book = tblBook.loadBookElement(existId);
					if (book != null) {
						editBookData(book);
					}
					break;

				case 1:
					deleteBook(existId);
					break;

				case 2:
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jancode_search);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// getExtras is used without a null check, so the launching intent must carry extras.
		Bundle extras = getIntent().getExtras();

		parent_id = extras.getLong("parent_id");

		canFolderSearch = extras.getBoolean("can_folder_search");

        // An artist name passed in is copied into the search field, but no search starts until the
        // button is pressed.
        if (extras.containsKey("artist_name")) {
            searchAutherName = extras.getString("artist_name");
            if (searchAutherName.length() > 0) {
                ((EditText) findViewById(R.id.txt_jancode_search_text)).setText(searchAutherName);
            }
        }

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		manager = getLoaderManager();

		// initDb must run before initListener, because the item click listener is built from
		// viewAdapter.
		initVisibl();
		initDb();
		initListener();
		initEtc();
	}


	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_BOOK_SAVE:

                String str = "";

                switch (resultCode) {
                    // saving failed
                    case -2:
                        viewAdapter.notifyDataSetChanged();
                        str = this.getResources().getString(R.string.err_book_saving);
                        break;

                    // book deleted
                    case 2:
                        // the row no longer shows the book as registered
                        ((WebElement) viewAdapter.getItem(editPos)).setIsRegisterd(false);
                        viewAdapter.notifyDataSetChanged();
                        str = this.getResources().getString(R.string.msg_book_deleted);
                        break;

                    // saving cancelled
                    case -1:
                        str = this.getResources().getString(R.string.msg_book_save_cancel);
                        break;

                    // book saved
                    case 1:
                        // The saved row id comes back in the "id" extra; its stored inmode is read
                        // again so the row shows the saved state.
                        long ret = data.getLongExtra("id", 0);
                        WebElement wel = (WebElement) viewAdapter.getItem(editPos);
                        wel.setIsRegisterd(true);
                        wel.setInmode(helper.tblBook.getBookInmode(ret));
                        viewAdapter.notifyDataSetChanged();
                        str = this.getResources().getString(R.string.msg_book_saved);
                        saved_ids.add(ret);
                        // The activity's own intent carries the whole saved_ids list back, so each
                        // save replaces the previous result with the longer list.
                        Intent i = this.getIntent();
                        i.putExtra("saved_ids", saved_ids);
                        this.setResult(1, i);
                        break;
                    default:
                }

                if (str.length() > 0) {
                    Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
                }
        }
	}

	@Override
	public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(int id, Bundle args) {
		StringBuilder url = new StringBuilder();

		String size = sp.getString("ini_value_image_size", "");

		Loader<ArrayList<LinkedHashMap<String, Object>>> loader = null;

		switch (id) {
			case LOADER_ID_RAKUTEN:
                String item = "";

                // If encoding throws, for example on a null search string, item stays empty and
                // the URL ends with "&jan=".
                try {
                    item = URLEncoder.encode(args.getString("sch_string"), "UTF-8");

                } catch (Exception e) {
                }

                String name = args.getString("sch_name");

				// The product branch below builds the same URL without outOfStockFlag, with
				// "keyword" as the parameter name.
				url.append(args.getString("rakutenUrl"))
						.append("?applicationId=" + args.getString("applicationId"))
						.append("&affiliateId=" + args.getString("affiliateId"))
						.append("&outOfStockFlag=1")
						.append("&hits=" + this.GET_DATA_COUNT)
						.append("&page=" + page_num)
						.append("&sort=-releaseDate")
                        .append("&" + name + "=" + item);

                // The last two loader arguments differ by branch: 0 and an empty string here, 1
                // and the encoded keyword for the product search.
                loader = new MainHttpAsyncLoader(this, url.toString(), ParseRakutenBookData.NOT_INCLUDE_IMAGE,
                        size, 0, "");
                // forceLoad starts the request as soon as the loader is created.
                loader.forceLoad();
                break;

            case LOADER_ID_PRODUCT:
                item = "";

                try {
                    item = URLEncoder.encode(args.getString("sch_string"), "UTF-8");

                } catch (Exception e) {
                }

                name = args.getString("sch_name");

				url.append(args.getString("rakutenUrl"))
						.append("?applicationId=" + args.getString("applicationId"))
						.append("&affiliateId=" + args.getString("affiliateId"))
						.append("&hits=" + this.GET_DATA_COUNT)
						.append("&page=" + page_num)
						.append("&sort=-releaseDate")
                        .append("&" + name + "=" + item);

                loader = new MainHttpAsyncLoader(this, url.toString(), ParseRakutenBookData.NOT_INCLUDE_IMAGE,
                        size, 1, item);
                loader.forceLoad();

                break;
        }

		// Returns null for any other id.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<LinkedHashMap<String, Object>>> loader,
	                           ArrayList<LinkedHashMap<String, Object>> result) {
		int id = loader.getId();

		switch (id) {
			case LOADER_ID_RAKUTEN:
				if (result == null || result.size() <= 1) {
					// nothing found by JAN code, retry as a product keyword search
					pdialog.dismiss();
					// The fallback search does not show the wait dialog again, so it runs without
					// a spinner; its later dismiss calls have nothing to close.
					startBbookSearchInRakutenProduct();
				} else {
					for (LinkedHashMap<String, Object> data : result) {
						if (data.size() > 1) {
							String jan = (String) data.get("jan");
							// A returned id of 0 is read as not stored, which leaves inmode empty
							// and the row unregistered.
							long bookId = helper.tblBook.getIdFromJan(jan, -1);

                            String inmode = bookId == 0 ? ""
									: helper.tblBook.getBookInmode(bookId);
                            addListBook(data, bookId != 0, inmode);
						}
					}

					// Once hits are shown, the explanation text and image are hidden for good.
					pdialog.dismiss();
					((TextView)this.findViewById(R.id.txt_jancode_exp01)).setVisibility(View.GONE);
					((ImageView)this.findViewById(R.id.img_jancode_exp02)).setVisibility(View.GONE);
				}
                break;

			case LOADER_ID_PRODUCT:
				if (result != null && result.size() > 1) {
					for (LinkedHashMap<String, Object> data : result) {
						if (data.size() > 1) {
							String jan = (String) data.get("jan");
							long bookId = helper.tblBook.getIdFromJan(jan, -1);

							String inmode = bookId == 0 ? ""
									: helper.tblBook.getBookInmode(bookId);
							addListBook(data, bookId != 0, inmode);
						}
					}

					pdialog.dismiss();
					((TextView)this.findViewById(R.id.txt_jancode_exp01)).setVisibility(View.GONE);
					((ImageView)this.findViewById(R.id.img_jancode_exp02)).setVisibility(View.GONE);

				} else {
					// When the keyword search also finds nothing, a "no results" label and a
					// server error toast are shown.
					pdialog.dismiss();
					((TextView) this.findViewById(R.id.msg_jancode_search_null)).setVisibility(View.VISIBLE);
					Toast.makeText(this, this.getResources().getString(R.string.err_jancode_search_server),
							Toast.LENGTH_LONG).show();
				}
				break;

			default:
				// Unknown loader ids return before the adapter is refreshed.
				return;
		}

		// On the fallback path this redraws the list that startBbookSearchInRakutenProduct has
		// just cleared.
		viewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<LinkedHashMap<String, Object>>> arg0) {
	}


	/**
	 * Creates the database helper and the list adapter, and binds the adapter to the result list.
	 */
	private void initDb() {
		helper = new DbHelper(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewAdapter = new JancodeSearchAdapter(this, helper, inflater);

		ListView list_search = (ListView) findViewById(R.id.search_list);
		list_search.setAdapter(viewAdapter);
	}

	private void initVisibl() {
	}

	/**
	 * Both buttons share one ButtonClickListener, which tells them apart by view id.
	 */
	private void initListener() {
		int[] btnListener = {R.id.btn_jancode_search_start, R.id.btn_jancode_search_cancel,};

		for (int i : btnListener) {
			View v = findViewById(i);
			v.setOnClickListener(new ButtonClickListener());
		}

		View listClick = findViewById(R.id.search_list);
		JancodeSearchItemClickListener ol = new JancodeSearchItemClickListener(viewAdapter);
		ListView listSearchClickView = (ListView) listClick;
		listSearchClickView.setOnItemClickListener(ol);
		// The item click listener calls addBookData on this activity when a hit is chosen.
		ol.setBookAddListener(this);

		int[] ids = {R.id.txt_jancode_search_text};

		for (int id : ids) {
			EditText txt = (EditText) findViewById(id);
			// The counter calls ExistInputText or noExistInputText as the field gains or loses
			// text, which toggles the clear button.
			clsEditTextCount etxt = new clsEditTextCount(txt);
			etxt.setListener(this);
		}
	}

	private void initEtc() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	class ButtonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_jancode_search_start:
					// Each new search starts again from page 1.
					page_num = 1;
					settingSearchPage(v);
					break;

				case R.id.btn_jancode_search_cancel:
					// Cancelling returns -1 to the caller only when no book was saved here; otherwise
					// the result set after a save, with the saved_ids, is kept.
					if (saved_ids.isEmpty()) {
						JancodeSearchActivity.this.setResult(RESULT_OK);
					}
					JancodeSearchActivity.this.finish();

					break;
			}
		}

	}

	@Override
	public void noExistInputText(EditText v) {
		showClearButton(v, View.GONE);
	}

	@Override
	public void ExistInputText(EditText v) {
		showClearButton(v, View.VISIBLE);
	}

	/**
	 * Maps a text field to its clear button; an unknown field leaves cid at 0 and changes nothing.
	 */
	private void showClearButton(EditText v, int state) {
		int cid = 0;

		switch (v.getId()) {
			case R.id.txt_jancode_search_text: {
				cid = R.id.btn_jancode_clear_search_text;
				break;

			}

			default:
		}

		if (cid != 0) {
			ImageButton imgbtn = (ImageButton) findViewById(cid);
			imgbtn.setVisibility(state);
		}
	}

	public void onClearJancodeClick(View v) {

		EditText edit = (EditText) findViewById(R.id.txt_jancode_search_text);
		edit.setText("");
	}

	/**
	 * Only the length is checked: it must equal the barcode_len resource read as an int, so any
	 * other length, including empty, only shows a toast.
	 */
	private void settingSearchPage(View v) {
		String jan = ((EditText) findViewById(R.id.txt_jancode_search_text)).getText()
				.toString();
		Resources r = this.getResources();

		int len = Integer.parseInt(r.getString(R.string.barcode_len));

		if (jan.length() == len) {
			showWaitDialog();
			InputMethodManager inputMethodManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard so the result list is visible.
			inputMethodManager
					.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			((TextView) this
					.findViewById(R.id.msg_jancode_search_null)).setVisibility(View.GONE);

			startBbookSearchInRakuten(jan);
		} else {
			String str = this.getResources().getString(R.string.msg_jancode_search_noinput);
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		}
	}

	private void startBbookSearchInRakuten(String sch_jan) {
		Bundle param = new Bundle();
		param.putString("rakutenUrl", this.getResources()
				.getString(R.string.rakutenUrl));
		param.putString("applicationId", this.getResources()
				.getString(R.string.rakutenApplicationId));
		param.putString("affiliateId", this.getResources()
				.getString(R.string.rakutenaffiliateId));
		param.putString("page", String.valueOf(page_num));
        param.putString("sch_name", "jan");
        param.putString("sch_string", sch_jan);

		// Stored so a fallback keyword search can reuse the code.
		janBck = sch_jan;

		viewAdapter.ClearData();

		// initLoader reuses an existing loader with the same id and ignores new arguments, so the
		// old one is destroyed first to force a request with this code.
		if (manager.getLoader(LOADER_ID_RAKUTEN) != null) {
			manager.destroyLoader(LOADER_ID_RAKUTEN);
		}

		manager.initLoader(LOADER_ID_RAKUTEN, param, this);

	}

	private void startBbookSearchInRakutenProduct() {
		Bundle param = new Bundle();
		param.putString("rakutenUrl", this.getResources()
				.getString(R.string.rakutenProductUrl));
		param.putString("applicationId", this.getResources()
				.getString(R.string.rakutenApplicationId));
		param.putString("affiliateId", this.getResources()
				.getString(R.string.rakutenaffiliateId));
		param.putString("page", String.valueOf(page_num));
        param.putString("sch_name", "keyword");
        param.putString("sch_string", janBck);

		viewAdapter.ClearData();

		if (manager.getLoader(LOADER_ID_PRODUCT) != null) {
			manager.destroyLoader(LOADER_ID_PRODUCT);
		}

		manager.initLoader(LOADER_ID_PRODUCT, param, this);
	}

	private void showWaitDialog() {
		Resources r;

		// The dialog is built once and reused. Touches reach the screen behind it, it does not
		// dim, and the user can cancel it.
		if (pdialog == null) {
			pdialog = new ProgressDialog(this);
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.setCancelable(true);
			r = this.getResources();
			String str = r.getString(R.string.msg_searching);
			pdialog.setMessage(str);
			Window win = pdialog.getWindow();
			win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		this.pdialog.show();
	}

	private void addListBook(LinkedHashMap<String, Object> data, Boolean isRegisterd, String inmode) {
		viewAdapter.addElement(data, isRegisterd, inmode);
	}

	@Override
	public void addBookData(WebElement webEl, int pos, Bitmap img) {
		this.editPos = pos;
		LinkedHashMap<String, Object> data = webEl.getData();
		String jan = (String) data.get("jan");
		long id = helper.tblBook.getIdFromJan(jan, -1);

		if (id > 0) {
			existId = id;
			bookExistOnClickHandler(id);
			return;
		}
		book_intent = new Intent(this, BookInputActivity.class);

		// Element.FROM_WEB as the id tells the input screen the data comes from a search hit, not
		// a stored row.
		book_intent.putExtra("id", Element.FROM_WEB);

		book_intent.putExtra("parent_id", parent_id);

		// Every value in the hit map is cast to String, so a non-String value would throw
		// ClassCastException.
		for (Map.Entry<String, Object> item : webEl.getData().entrySet()) {
			book_intent.putExtra(item.getKey(), (String) item.getValue());
		}

		book_intent.putExtra("img", img);

		if (canFolderSearch) {
			selectFolder((String) data.get("artist"), (String) data.get("artist_kana"),
					(String) data.get("title"), (String) data.get("title_kana"));
		} else {
			startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
		}
	}

	/**
	 * Matches folders against the hit's artist and title fields. With no match, or a single match
	 * equal to the current folder, the input screen opens at once; otherwise a folder choice
	 * dialog is shown.
	 */
	public void selectFolder(String artist, String artist_kana, String title, String title_kana) {
		list_folders = helper.tblFolder.getFoldersInBookAttr(artist, artist_kana, title,
				title_kana);

		if (list_folders.size() == 0) {
			book_intent.putExtra("parent_id", parent_id);
			startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
			return;
		} else if (list_folders.size() == 1) {
			long folder_id = parent_id;
			for (Map.Entry<Long, String> item : list_folders.entrySet()) {
				folder_id = item.getKey();
			}
			if (folder_id == parent_id) {
				book_intent.putExtra("parent_id", folder_id);
				startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
				return;
			}
		}

		// The list starts with two fixed items, ignore and current folder, followed by the found
		// folder names in map order.
		List<String> items = new ArrayList<String>();

		items.add(this.getResources().getString(R.string.btn_select_folder_ignore));
		items.add(this.getResources().getString(R.string.btn_select_folder_now));

		for (Map.Entry<Long, String> item : list_folders.entrySet()) {
			items.add(item.getValue());
		}
		String strs[] = new String[items.size()];
		strs = items.toArray(strs);
		String caption = this.getResources().getString(R.string.msg_select_folder);
		AlertDialog.Builder alert01 = new AlertDialog.Builder(this);
		alert01.setTitle(caption);
		alert01.setItems(strs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// -99 marks the ignore choice, which fails the launch check below.
				long folder_id = -99;
				switch (item) {
					case 0:
						String str = JancodeSearchActivity.this.getResources()
								.getString(R.string.msg_book_save_ignore);
						Toast.makeText(JancodeSearchActivity.this, str, Toast.LENGTH_SHORT)
								.show();
						break;

					case 1:

						folder_id = parent_id;
						break;

					default:
						// entries after the two fixed ones map to the found folders
						int index = 1;
						for (Map.Entry<Long, String> i : list_folders.entrySet()) {
							index++;

							if (index == item) {
								folder_id = i.getKey();
								break;
							}
						}
						break;
				}

				// Any folder id of -1 or more launches the input screen; the ignore choice does
				// not, nor does a current folder id below -1.
				if (folder_id >= -1) {
					book_intent.putExtra("parent_id", folder_id);
					JancodeSearchActivity.this.startActivityForResult(book_intent,
							REQUEST_BOOK_SAVE);
				}
			}
		});
		AlertDialog alert = alert01.create();
		// Touching outside dismisses the dialog without saving.
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	/**
	 * Opens the input screen for the stored book in its own folder; the result returns to
	 * onActivityResult with editPos still set to the tapped row.
	 */
	public void editBookData(Element el) {

		long id = el.getId();
		Intent book_intent = new Intent(this, BookInputActivity.class);
		book_intent.putExtra("id", id);
		book_intent.putExtra("parent_id", el.getParendId());

		startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
	}

	/**
	 * Shows a confirmation dialog whose message reads as the bracketed book name, the first
	 * message, a newline, then the second message. Only the positive button deletes.
	 */
	private void deleteBook(long rowid) {
		deleteId = rowid;
		String bname = viewAdapter.helper.tblBook.getBookName(rowid);
		String title = this.getResources().getString(R.string.title_book_delete);
		String msg = "[" + bname + "] " + this.getResources()
				.getString(R.string.msg_book_delete_1)
				+ "\n" + this.getResources().getString(R.string.msg_book_delete_2);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setIcon(R.mipmap.caution);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(this.getResources().getString(R.string.btn_book_delete_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				viewAdapter.helper.tblBook.deleteBook(deleteId);
				((WebElement) viewAdapter.getItem(editPos)).setIsRegisterd(false);
				viewAdapter.notifyDataSetChanged();
			}
		});
		alertDialog.setNegativeButton(this.getResources()
						.getString(R.string.btn_book_delete_cancel),
				null);
		alertDialog.show();
	}

	/**
	 * The item order built here must match the index switch in bookExistItemListener.
	 */
	public void bookExistOnClickHandler(long rowid) {
		String title = "[" + viewAdapter.helper.tblBook.getBookName(rowid) + "]\n"
				+ this.getResources().getString(R.string.msg_book_exist);
		AlertDialog.Builder alert01 = new AlertDialog.Builder(this);
		alert01.setTitle(title);

		List<String> items = new ArrayList<String>();

		items.add(this.getResources().getString(R.string.book_exist_update));
		items.add(this.getResources().getString(R.string.book_exist_delete));
		items.add(this.getResources().getString(R.string.book_exist_ignore));

		String strs[] = new String[items.size()];
		strs = items.toArray(strs);
		alert01.setItems(strs, bookExistItemListener);
		AlertDialog alert = alert01.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
}
