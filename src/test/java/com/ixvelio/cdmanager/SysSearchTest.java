/*
 * Drives the on-device search screen through Robolectric against a database seeded with one folder
 * that holds three CDs. It checks that the text boxes and genre spinners combine as filters, that
 * editing a hit refreshes the list, and that selected hits can be cut into the main list or
 * deleted. Each test opens the search screen from the main screen and keeps that request intent,
 * so a result the screen returns can be handed back to the main activity with receiveResult. Work
 * that runs off the main thread is waited on with await, which polls the database or the views.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * 端末内検索 (SysSearchActivity) → 編集、選択して切り取り → メイン一覧に貼り付け、削除。
 */
@RunWith(RobolectricTestRunner.class)
public class SysSearchTest {

	private MainActivity main;
	private DbHelper helper;
	/**
	 * Row id of the folder the setUp CDs go into; tests compare a CD's parent_id against it to see
	 * whether the CD moved.
	 */
	private long shelf;
	/**
	 * Intent the main screen started for the search screen, kept so the cut result can be
	 * delivered back against the same request.
	 */
	private Intent request;

	@Before
	public void setUp() {
		// 初回のヘルプ表示などを読み捨てる
		main = Harness.launchMainDiscardingStartedScreens().get();

		// トップの下のフォルダ「棚」にCDを入れておく
		helper = new DbHelper(main);
		// parent_id -1 puts the folder at the top level; the paste test later expects the cut CDs
		// to land at -1 too.
		shelf = Harness.insertRow(main, DbTblDatFolder.TBL_NAME, "parent_id", -1, "name", "棚");
		// Two CDs share the title stem 青い, two share the artist 佐藤花子 and two share the label
		// 東レコード, so each search can tell one match from a pair; genre ids 002101001 and 002101002
		// start with 002101, while 002102 does not.
		cd("青い空", "山田 太郎", "東レコード", "購入予定", "限定盤", "002101001");
		cd("赤い海", "佐藤花子", "西レコード", "未選択", "", "002102");
		cd("青い海", "佐藤花子", "東レコード", "未選択", "サイン入り", "002101002");
	}

	/**
	 * Inserts one CD into the shelf folder with a fixed creation timestamp, so rows differ only in
	 * the fields passed.
	 */
	private void cd(String title, String artist, String label, String inmode, String memo, String genreId) {
		Harness.insertCd(main, "parent_id", shelf, "title", title, "artist", artist, "label", label,
				"inmode", inmode, "memo", memo, "genre_id", genreId, "c_dtm", "2024/01/01 10:00:00");
	}

	// メイン画面の「検索」ボタンから検索画面を開く
	private SysSearchActivity openSearch() {
		// Clicks the main screen's search button, asserts the started intent targets
		// SysSearchActivity, and builds the search activity from that exact intent.
		request = Harness.pressAndTakeStartedIntent(main, R.id.btn_u_search, SysSearchActivity.class);
		return Robolectric.buildActivity(SysSearchActivity.class, request).setup().get();
	}

	/**
	 * Types the key into one box, starts the search and idles the main looper so the list is
	 * filled before it is read; other boxes keep what earlier calls typed, which is why tests
	 * empty them between searches.
	 */
	private List<String> search(SysSearchActivity s, int boxId, String key) {
		((EditText) s.findViewById(boxId)).setText(key);
		s.findViewById(R.id.btn_syssearch_start).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return hits(s);
	}

	/**
	 * Returns hit titles sorted naturally, so assertions don't depend on display order; a hidden
	 * list yields an empty list, which is how a no-hit search reads as [].
	 */
	private List<String> hits(SysSearchActivity s) {
		ListView list = s.findViewById(R.id.search_list);
		List<String> titles = new ArrayList<>();
		if (list.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				titles.add(((Element) list.getAdapter().getItem(i)).getName());
			}
		}
		titles.sort(null);
		return titles;
	}

	/**
	 * Clicks the first row whose title matches exactly: outside multi-select this opens the edit
	 * screen, inside it marks the row; a missing title fails the test.
	 */
	private void tap(SysSearchActivity s, String title) {
		ListView list = s.findViewById(R.id.search_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((Element) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no hit " + title);
	}

	/**
	 * Reads a CD's parent_id from dat_book by title, returning 0 when no row matches, so a deleted
	 * CD reads as 0.
	 */
	private long parentOf(String title) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT parent_id FROM dat_book WHERE title=?", new String[]{title});
		long parent = c.moveToNext() ? c.getLong(0) : 0;
		c.close();
		db.close();
		return parent;
	}

	// 非同期処理 (AsyncTask) の終わりを待つ
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls for up to ten seconds, idling the main looper each round so completion callbacks
		// run, then sleeping 20 ms; once the deadline passes with the condition still false, the
		// assert fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void searchByTitleAndEditAHit() {
		SysSearchActivity s = openSearch();
		// 空白は無視して部分一致
		assertEquals(Arrays.asList("青い海", "青い空"), search(s, R.id.txt_syssearch_title, "青 い"));
		// The count label is the hit-count string, the number and the unit string joined with no
		// separators.
		assertEquals(s.getString(R.string.msg_hitcount) + "2" + s.getString(R.string.msg_hittani),
				((TextView) s.findViewById(R.id.msg_syssearch_count)).getText().toString());

		tap(s, "青い空");
		// Tapping a hit outside multi-select starts BookInputActivity for a result; building it
		// from that intent loads the tapped CD.
		Intent edit = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(BookInputActivity.class.getName(), edit.getComponent().getClassName());
		BookInputActivity input = Robolectric.buildActivity(BookInputActivity.class, edit).setup().get();
		EditText title = input.findViewById(R.id.txt_book_input_title);
		assertEquals("青い空", title.getText().toString());
		title.setText("青い空 (再発)");
		input.findViewById(R.id.btn_book_input_save).performClick();
		ShadowActivity si = shadowOf(input);
		// Save finishes with result code 1, not RESULT_OK; the two activities were built
		// separately, so the result is handed over with receiveResult.
		assertEquals(1, si.getResultCode());
		shadowOf(s).receiveResult(edit, si.getResultCode(), si.getResultIntent());

		// 同じ条件で検索し直した一覧に、直したタイトルが出る
		assertEquals(Arrays.asList("青い海", "青い空 (再発)"), hits(s));
		assertEquals(s.getString(R.string.msg_book_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachFieldNarrowsTheSearch() {
		SysSearchActivity s = openSearch();
		// The key 山田太郎 has no space yet matches the stored 山田 太郎, the same blank-ignoring rule the
		// title search uses.
		assertEquals(Arrays.asList("青い空"), search(s, R.id.txt_syssearch_artist, "山田太郎"));
		// After restart the artist box is emptied by hand, so the next search filters on the label
		// alone.
		s.findViewById(R.id.btn_syssearch_restart).performClick();
		((EditText) s.findViewById(R.id.txt_syssearch_artist)).setText("");
		assertEquals(Arrays.asList("赤い海"), search(s, R.id.txt_syssearch_label, "西"));
		((EditText) s.findViewById(R.id.txt_syssearch_label)).setText("");
		assertEquals(Arrays.asList("青い空"), search(s, R.id.txt_syssearch_inmode, "購入予定"));
		((EditText) s.findViewById(R.id.txt_syssearch_inmode)).setText("");
		assertEquals(Arrays.asList("青い海"), search(s, R.id.txt_syssearch_memo, "サイン"));
		// 条件は AND
		assertEquals(Arrays.asList(), search(s, R.id.txt_syssearch_title, "赤"));
		assertEquals(View.VISIBLE, s.findViewById(R.id.msg_syssearch_null).getVisibility());
		((EditText) s.findViewById(R.id.txt_syssearch_memo)).setText("");
		((EditText) s.findViewById(R.id.txt_syssearch_title)).setText("");

		// 親ジャンル J-POP はその下の子ジャンルも拾う、子ジャンルはそれだけ
		Spinner parent = s.findViewById(R.id.spn_genre_p);
		// The looper is idled so the spinner's selection callback runs before the search starts;
		// every text box is empty, so the genre is the only condition.
		parent.setSelection(posOf(parent, "002101"));
		shadowOf(Looper.getMainLooper()).idle();
		s.findViewById(R.id.btn_syssearch_start).performClick();
		assertEquals(Arrays.asList("青い海", "青い空"), hits(s));
		Spinner child = s.findViewById(R.id.spn_genre_c);
		// The child key 002101002 narrows the result to the one CD stored with exactly that id.
		child.setSelection(posOf(child, "002101002"));
		s.findViewById(R.id.btn_syssearch_start).performClick();
		assertEquals(Arrays.asList("青い海"), hits(s));
	}

	/**
	 * Finds the adapter position whose key equals the genre id and fails the test when the spinner
	 * doesn't offer it.
	 */
	private static int posOf(Spinner spinner, String key) {
		KeyValuePairAdapter adapter = (KeyValuePairAdapter) spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(adapter.getKey(i))) {
				return i;
			}
		}
		throw new AssertionError("no genre " + key);
	}

	@Test
	public void emptyConditionsSearchNothing() {
		SysSearchActivity s = openSearch();
		// With every box empty and no genre chosen, start only shows the no-input toast; the start
		// button stays visible because the screen never moved to its results state.
		s.findViewById(R.id.btn_syssearch_start).performClick();
		assertEquals(s.getString(R.string.msg_syssearch_noinput), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, s.findViewById(R.id.btn_syssearch_start).getVisibility());
	}

	@Test
	public void cutHitsAndPasteThemOnTheMainList() throws InterruptedException {
		SysSearchActivity s = openSearch();
		search(s, R.id.txt_syssearch_artist, "佐藤");
		// Turns on multi-select mode, where the cut, select-all and trash buttons are used below.
		s.findViewById(R.id.btn_syssearch_u_multi_select).performClick();
		// 何も選ばずに切り取りはできない
		s.findViewById(R.id.btn_syssearch_u_cut).performClick();
		assertEquals(s.getString(R.string.err_pop_nodata), ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());

		// Select all marks both 佐藤 hits, and cut then finishes the screen with RESULT_OK.
		s.findViewById(R.id.btn_syssearch_u_select_all).performClick();
		s.findViewById(R.id.btn_syssearch_u_cut).performClick();
		assertTrue(s.isFinishing());
		ShadowActivity ss = shadowOf(s);
		assertEquals(Activity.RESULT_OK, ss.getResultCode());
		// The main screen gets the cut result against its original request, after which its paste
		// button is shown.
		shadowOf(main).receiveResult(request, ss.getResultCode(), ss.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		// メイン画面（トップ）で貼り付け
		View paste = main.findViewById(R.id.btn_u_paste);
		assertEquals(View.VISIBLE, paste.getVisibility());
		paste.performClick();
		// Pasting at the top level moves both cut CDs to parent -1 in the background, so the
		// database is polled; 青い空 wasn't cut and stays in the shelf.
		await(() -> parentOf("赤い海") == -1 && parentOf("青い海") == -1);
		assertEquals(shelf, parentOf("青い空"));
		// The paste button hides once the paste completes, so this wait keeps the row check from
		// reading the list too early.
		await(() -> paste.getVisibility() == View.GONE);

		// 一覧の行に表示されるタイトル
		List<String> names = Harness.mainListRowNames(main);
		assertTrue(names.toString(), names.containsAll(Arrays.asList("赤い海", "青い海")));
		assertFalse(names.contains("青い空"));
	}

	@Test
	public void deleteSelectedHits() throws InterruptedException {
		SysSearchActivity s = openSearch();
		// The label search hits 青い空 and 青い海; only 青い海 is marked before the trash button.
		search(s, R.id.txt_syssearch_label, "東レコード");
		s.findViewById(R.id.btn_syssearch_u_multi_select).performClick();
		tap(s, "青い海");
		s.findViewById(R.id.btn_syssearch_u_trashbox).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Delete asks for confirmation first; its positive button starts the delete.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The list refresh after the background delete is awaited; 青い海 then reads as 0 (no row),
		// while 赤い海, outside the search, keeps the shelf parent.
		await(() -> hits(s).equals(Arrays.asList("青い空")));
		assertEquals(0, parentOf("青い海"));
		assertEquals(shelf, parentOf("赤い海"));
	}
}
