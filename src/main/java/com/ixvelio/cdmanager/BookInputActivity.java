/*
 * Shows a form for adding or editing one CD record and writes it back to the book table. onCreate
 * maps each text field to a column in colmap. Then either loadBook (editing an existing id) or
 * setIniData (a new record) fills the fields and returns a genre ID, which setGenreData turns into
 * parent and child spinner selections. colmap drives loading, prefill and saving alike, so a field
 * added there is read and written in all three places. Save, delete and cancel end the activity
 * with a result code that tells the caller what happened.
 */
package com.ixvelio.cdmanager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * CDの登録・編集画面
 * extras: "id" (-1 新規 / -3 検索結果から新規 / 0以上 編集), "parent_id" (登録先フォルダ),
 * id=-3 の時は項目ごとの String と "img" (Bitmap)
 * 結果: 1 保存 (long "id") / -1 キャンセル / -2 保存エラー / 2 削除
 */
public class BookInputActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * Created in onCreate; its table objects answer the lookups, while loadBook and saveBook each
	 * open and close their own database from it.
	 */
	private DbHelper helper = null;
	/**
	 * Comes from the "id" extra and is -1 when absent. Zero or more means editing that row, any
	 * negative value means a new row, and the search-result case is the one equal to
	 * Element.FROM_WEB.
	 */
	private long id;
	/**
	 * Written only on insert, so editing a record never moves it to another folder.
	 */
	private long parent_id;
	private Bitmap img = null;				// 表紙画像
	/**
	 * onItemSelected compares the chosen parent key against this to skip rebuilding the child list
	 * when the parent has not really changed.
	 */
	private String genre_pkey = "";		// 子ジャンル一覧の親キー
	/**
	 * Kept as a field so the dialog's click listener can turn the chosen index back into its text.
	 */
	private String[] ary_mode;

	// 入力欄とカラムの対応
	private final LinkedHashMap<Integer, String> colmap = new LinkedHashMap<Integer, String>();

	/**
	 * Static, but reassigned in every onCreate; saveBook reads the ad and purchase flags from it.
	 */
	static SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_input);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		helper = new DbHelper(this);

		Intent intent = getIntent();
		id = intent.getLongExtra("id", -1L);
		parent_id = intent.getLongExtra("parent_id", -1L);

		// LinkedHashMap keeps this insertion order, so every loop over colmap visits the fields
		// top to bottom. Note that the rdate field is stored in the "sd_conv" column.
		colmap.put(R.id.txt_book_input_title, "title");
		colmap.put(R.id.txt_book_input_title_kana, "title_kana");
		colmap.put(R.id.txt_book_input_artist, "artist");
		colmap.put(R.id.txt_book_input_artist_kana, "artist_kana");
		colmap.put(R.id.txt_book_input_label, "label");
		colmap.put(R.id.txt_book_input_jan, "jan");
		colmap.put(R.id.txt_book_input_maker_code, "maker_code");
		colmap.put(R.id.txt_book_input_sales_date, "sales_date");
		colmap.put(R.id.txt_book_input_playlist, "playlist");
		colmap.put(R.id.txt_book_input_price, "price");
		colmap.put(R.id.txt_book_input_bdate, "bdate");
		colmap.put(R.id.txt_book_input_rdate, "sd_conv");
		colmap.put(R.id.txt_book_input_inmode, "inmode");
		colmap.put(R.id.txt_book_input_memo, "memo");

		// 戻るキーもキャンセル扱い
		setResult(-1);

		// 登録先フォルダ
		TextView txt_folder = (TextView) findViewById(R.id.txt_book_input_folder);
		txt_folder.setText("[ " + helper.tblFolder.getPathFromId(parent_id) + " ]");

		// The parent adapter must exist before setGenreData searches it; the child adapter is
		// built inside setGenreData.
		setGenreParentAdapter();
		String genre_id = "";
		// Only existing records get the edit title and a visible delete button.
		if (id >= 0) {
			setTitle(R.string.book_input_title_edit);
			findViewById(R.id.btn_book_input_delete).setVisibility(View.VISIBLE);
			genre_id = loadBook();
		} else {
			setTitle(R.string.book_input_title_new);
			genre_id = setIniData(intent);
		}
		// An empty genre_id selects nothing and builds the child list for an empty key.
		setGenreData(genre_id);

		// img was set by loadBook or setIniData; it stays null when neither found an image.
		if (img != null) {
			((ImageView) findViewById(R.id.img_book_input)).setImageBitmap(img);
		}
	}

	// 新規時の初期値（設定値・検索結果）
	private String setIniData(Intent intent) {
		// Today's date in yyyy/MM/dd form, used as the default purchase and release dates.
		String today = (String) DateFormat.format("yyyy/MM/dd", Calendar.getInstance());
		setInput(R.id.txt_book_input_inmode, sp.getString("ini_value_inmode", ""));
		// bdate is filled when the preference is "0" or unset, because its default is "0". rdate
		// is filled only when its preference is explicitly "0", because its default is "1".
		if (sp.getString("ini_value_bdate", "0").equals("0")) { setInput(R.id.txt_book_input_bdate, today); }
		if (sp.getString("ini_value_rdate", "1").equals("0")) { setInput(R.id.txt_book_input_rdate, today); }
		// Plain new records start with no genre and only the preference defaults.
		if (id != Element.FROM_WEB) {
			return "";
		}
		// 検索結果の項目
		for (Map.Entry<Integer, String> entry : colmap.entrySet()) {
			// Only extras named after a colmap column are copied; a missing extra leaves the
			// preference default in the field, while a present one overrides it.
			String value = intent.getStringExtra(entry.getValue());
			if (value != null) { setInput(entry.getKey(), value); }
		}
		setSize(intent.getStringExtra("size"));
		// Null when the caller sent no "img" extra.
		img = intent.getParcelableExtra("img");
		String genre_id = intent.getStringExtra("genre_id");
		return genre_id == null ? "" : genre_id;
	}

	// 編集データの読み込み
	private String loadBook() {
		String genre_id = "";
		SQLiteDatabase db;
		try {
			// If the database cannot be opened, the form stays empty and no genre is selected.
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			return genre_id;
		}
		try {
			Cursor cur = db.rawQuery(helper.tblBook.getSelectSQL() + "WHERE _id=?", new String[]{String.valueOf(id)});
			// Only the first matching row is read; no row leaves the form empty.
			if (cur.moveToNext()) {
				for (Map.Entry<Integer, String> entry : colmap.entrySet()) {
					setInput(entry.getKey(), cur.getString(cur.getColumnIndex(entry.getValue())));
				}
				setSize(cur.getString(cur.getColumnIndex("size")));
				genre_id = cur.getString(cur.getColumnIndex("genre_id"));
				byte[] img_byte = cur.getBlob(cur.getColumnIndex("img"));
				// A null or empty blob leaves img null. decodeByteArray also returns null for
				// bytes it cannot decode.
				if (img_byte != null && img_byte.length != 0) {
					img = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length);
				}
			}
			cur.close();
		} catch (Exception e) {
			// no action
		} finally {
			db.close();
		}
		// Null is turned into "" because setGenreData calls length() on the result.
		return genre_id == null ? "" : genre_id;
	}

	private void setInput(int view_id, String value) {
		((EditText) findViewById(view_id)).setText(value);
	}

	private String getInput(int view_id) {
		return ((EditText) findViewById(view_id)).getText().toString();
	}

	// 種類（size_itemsの番号）
	private void setSize(String size) {
		// size holds the spinner position that saveBook stores, so the value round-trips as an
		// index. A null value also ends up in the catch through parseInt.
		Spinner spn_size = (Spinner) findViewById(R.id.spn_book_input_size);
		try {
			spn_size.setSelection(Integer.parseInt(size));
		} catch (Exception e) {
			// 番号でない場合は未設定のまま
		}
	}

	// ----- ボタン ----------------------------------------
	public void onSaveClick(View v) {
		// A title made only of spaces counts as empty.
		if (getInput(R.id.txt_book_input_title).trim().length() == 0) {
			Toast.makeText(this, R.string.book_input_err_no_title, Toast.LENGTH_SHORT).show();
			return;
		}
		String jan = getInput(R.id.txt_book_input_jan);
		// The JAN check runs only when a JAN was typed; any positive ID returned by getIdFromJan
		// is treated as a clash.
		if (jan.length() > 0 && helper.tblBook.getIdFromJan(jan, id) > 0) {
			// 同じJANコードが登録済み
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.mipmap.caution);
			builder.setMessage(R.string.book_input_msg_jan_exist);
			builder.setPositiveButton(R.string.book_input_btn_save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveBook();
				}
			});
			builder.setNegativeButton(R.string.book_input_btn_cancel, null);
			builder.show();
			// The dialog decides from here: Save continues through the same saveBook, while Cancel
			// leaves the form open.
			return;
		}
		saveBook();
	}

	public void onCancelClick(View v) {
		setResult(-1);
		finish();
	}

	public void onDeleteClick(View v) {
		// The message uses the title as it stands in the field, which may differ from the stored
		// one.
		String msg = "[" + getInput(R.id.txt_book_input_title) + "]" + " " + getResources().getString(R.string.msg_book_delete_1) + "\n"
				+ getResources().getString(R.string.msg_book_delete_2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_book_delete);
		builder.setIcon(R.mipmap.caution);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.btn_book_delete_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// deleteBookは削除件数を返す（-1=エラー）
				setResult(helper.tblBook.deleteBook(id) > 0 ? 2 : -2);
				finish();
			}
		});
		builder.setNegativeButton(R.string.btn_book_delete_cancel, null);
		builder.show();
	}

	// 登録方法の選択（SysSearchActivityと同じ一覧）
	public void onInmodeClick(View v) {
		// The LinkedHashSet merges the registered modes with those already used in records.
		// Duplicates are dropped, first-seen order is kept, and the registered list comes first.
		LinkedHashSet<String> ary = new LinkedHashSet<String>(helper.tblInmode.loadData());
		ary.addAll(helper.tblBook.loadGroupingModeData());
		ary_mode = ary.toArray(new String[0]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.book_select_inmode);
		builder.setItems(ary_mode, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setInput(R.id.txt_book_input_inmode, ary_mode[which]);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	// ----- 保存 ----------------------------------------
	private void saveBook() {
		ContentValues values = new ContentValues();
		// Used only to filter the search-result extras by column name.
		LinkedHashMap<String, Integer> targets = helper.tblBook.getColumns();
		// 検索結果のその他の項目（url, aff_url 等）
		Bundle extras = getIntent().getExtras();
		if (id == Element.FROM_WEB && extras != null) {
			for (String key : extras.keySet()) {
				// The instanceof check skips non-String extras such as the long "id" and
				// "parent_id" values and the Bitmap "img".
				if (targets.containsKey(key) && extras.get(key) instanceof String) {
					values.put(key, extras.getString(key));
				}
			}
		}
		// Form values are put after the extras, so the typed text wins for any shared key.
		for (Map.Entry<Integer, String> entry : colmap.entrySet()) {
			values.put(entry.getValue(), getInput(entry.getKey()));
		}
		// An empty price is stored as 0 rather than as an empty string.
		if (getInput(R.id.txt_book_input_price).length() == 0) { values.put("price", 0); }
		values.put("size", ((Spinner) findViewById(R.id.spn_book_input_size)).getSelectedItemPosition());
		// ジャンル（子が選ばれていれば子、なければ親）
		Pair<String, String> parent = (Pair<String, String>) ((Spinner) findViewById(R.id.spn_book_input_genre_p)).getSelectedItem();
		Pair<String, String> child = (Pair<String, String>) ((Spinner) findViewById(R.id.spn_book_input_genre_c)).getSelectedItem();
		// getSelectedItem is null when a spinner has no rows; an empty pair then stores empty
		// genre fields.
		if (parent == null) { parent = new Pair<String, String>("", ""); }
		if (child == null) { child = new Pair<String, String>("", ""); }
		// A chosen child wins. If the child key is "", the parent key is stored, and if both are
		// "", an empty genre is saved.
		values.put("genre_id", child.first.length() > 0 ? child.first : parent.first);
		values.put("genre_pname", parent.second);
		values.put("genre_cname", child.second);
		clsImage util = new clsImage();
		// When editing without an image, "img" is left out of values, so the stored picture stays
		// as it was. New rows get "" instead.
		if (img != null) {
			values.put("img", util.getByteArrayFromBitmap(img));
		} else if (id < 0) {
			values.put("img", "");
		}

		SQLiteDatabase db;
		try {
			db = helper.getWritableDatabase();
		} catch (Exception e) {
			setResult(-2);
			finish();
			return;
		}
		long saved_id = -1;
		try {
			if (id >= 0) {
				// Success means exactly one updated row; zero rows leaves saved_id at -1 and
				// reports error -2.
				if (db.update(DbTblDatBook.TBL_NAME, values, "_id=?", new String[]{String.valueOf(id)}) == 1) {
					saved_id = id;
				}
			} else {
				values.put("parent_id", parent_id);
				// The creation timestamp and folder are set on insert only.
				values.put("c_dtm", (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance()));
				// SQLiteDatabase.insert returns -1 on failure, which falls into the -2 result
				// below.
				saved_id = db.insert(DbTblDatBook.TBL_NAME, null, values);
			}
		} catch (Exception e) {
			saved_id = -1;
		} finally {
			db.close();
		}
		if (saved_id < 0) {
			setResult(-2);
		} else {
			// 広告カウントアップ（MainActivity.addAdvCounterと同じく、広告なし購入済み・ポイントありでは数えない）
			if (id < 0 && sp.getInt("ini_value_kakin_no_adv", -1) <= 0 && sp.getInt("ini_value_premium_point", 0) <= 0) {
				String preferenceKey = getResources().getString(R.string.advPrefereceKey);
				sp.edit().putInt(preferenceKey, sp.getInt(preferenceKey, 0) + MainActivity.ADV_INC_SAVE).apply();
			}
			Intent data = new Intent();
			// The caller receives the row ID, which for an edit is the unchanged id.
			data.putExtra("id", saved_id);
			setResult(1, data);
		}
		finish();
	}

	// ----- ジャンル（SysSearchActivityと同じ） ----------------------------------------
	private void setGenreParentAdapter() {
		// Parent genres are listed with an empty parent key.
		ArrayList<Pair<String, String>> aryItem =
				helper.tblGenre.getGenreList(helper.tblGenre.GENRE_LEVEL_PARENT, "");
		KeyValuePairAdapter adapter = new KeyValuePairAdapter(this, android.R.layout.simple_spinner_item, aryItem);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spn_parent = (Spinner) findViewById(R.id.spn_book_input_genre_p);
		spn_parent.setAdapter(adapter);
	}

	private void setGenreChildAdapter(String pkey) {
		// Recorded before the adapter is replaced so onItemSelected can compare against it.
		// Replacing the adapter also resets the child selection.
		genre_pkey = pkey;
		ArrayList<Pair<String, String>> aryItem =
				helper.tblGenre.getGenreList(helper.tblGenre.GENRE_LEVEL_CHILD, pkey);
		KeyValuePairAdapter adapter = new KeyValuePairAdapter(this, android.R.layout.simple_spinner_item, aryItem);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spn_child = (Spinner) findViewById(R.id.spn_book_input_genre_c);
		spn_child.setAdapter(adapter);
	}

	// ジャンルIDから選択状態を設定（親=先頭6桁、子=9桁）
	private void setGenreData(String genre_id) {
		Spinner spn_parent = (Spinner) findViewById(R.id.spn_book_input_genre_p);
		Spinner spn_child = (Spinner) findViewById(R.id.spn_book_input_genre_c);
		String pkey = "";
		// An ID shorter than the parent length selects no parent and leaves pkey empty.
		if (genre_id.length() >= helper.tblGenre.GENRE_LENGTH_PARENT) {
			pkey = genre_id.substring(0, helper.tblGenre.GENRE_LENGTH_PARENT);
			KeyValuePairAdapter adapter = (KeyValuePairAdapter) spn_parent.getAdapter();
			int index = helper.tblGenre.findRownumInList(adapter.getList(), pkey);
			// Only a match past the first row is selected. A match at row 0, or none at all,
			// clears pkey, so no child is chosen.
			if (index > 0) {
				spn_parent.setSelection(index, false);
			} else {
				pkey = "";
			}
		}
		setGenreChildAdapter(pkey);
		// A child is looked up only when its parent was found and the ID is long enough for a
		// child key.
		if (pkey.length() > 0 && genre_id.length() >= helper.tblGenre.GENRE_LENGTH_CHILD) {
			KeyValuePairAdapter adapter = (KeyValuePairAdapter) spn_child.getAdapter();
			int index = helper.tblGenre.findRownumInList(adapter.getList(), genre_id.substring(0, helper.tblGenre.GENRE_LENGTH_CHILD));
			if (index > 0) {
				spn_child.setSelection(index, false);
			}
		}
		// The listener is attached after the selections are set. The notification the spinner
		// still sends on first layout carries the same key as genre_pkey, so the preset child
		// survives.
		spn_parent.setOnItemSelectedListener(this);
	}

	// 親ジャンル変更時
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		String key = ((KeyValuePairAdapter) parent.getAdapter()).getKey(position);
		// 初回レイアウト時の通知では子の選択を消さない
		if (!key.equals(genre_pkey)) {
			// A real parent change rebuilds the child list, which drops any child choice.
			setGenreChildAdapter(key);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
