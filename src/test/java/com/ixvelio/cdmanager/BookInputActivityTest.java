/*
 * Exercises the CD input screen from the main list. pressBookPlus or tapInList captures the intent
 * main starts, and open builds BookInputActivity from it. The test then edits fields and presses
 * save or delete. Harness.handBack returns the screen's result to main, and the list is checked by
 * row name. setUp discards the screens started at launch, so the started-activity queue begins
 * empty. A save returns result code 1 and a delete returns 2.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Add a CD by hand, refuse an empty title, edit and delete a CD from the main list.
 */
@RunWith(RobolectricTestRunner.class)
public class BookInputActivityTest {

	/**
	 * Created in setUp. Every helper below reads its list or its started activities.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// 初回のヘルプ表示などを読み捨てる
		main = Harness.launchMainDiscardingStartedScreens().get();
	}

	// 「CD追加」ボタンで登録画面を開く
	private Intent pressBookPlus() {
		// Presses the add button and returns the intent main started for BookInputActivity.
		return Harness.pressAndTakeStartedIntent(main, R.id.btn_u_book_plus, BookInputActivity.class);
	}

	// 一覧のCDをタップして編集画面を開く
	private Intent tapInList(String title) {
		ListView folderView = main.findViewById(R.id.folderView);
		int pos = positionOf(title);
		// Clicking a CD row should start the input screen for that CD. The assert below fails fast
		// if something else was started.
		folderView.performItemClick(null, pos, folderView.getAdapter().getItemId(pos));
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BookInputActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private BookInputActivity open(Intent intent) {
		// setup() runs create, start and resume, so the screen's views and any prefilled values
		// exist.
		return Robolectric.buildActivity(BookInputActivity.class, intent).setup().get();
	}

	private void setTitle(BookInputActivity input, String title) {
		((EditText) input.findViewById(R.id.txt_book_input_title)).setText(title);
	}

	// 一覧の行に表示されるタイトルの位置
	private int positionOf(String title) {
		// indexOf gives -1 when no row shows the title. Tests use that to prove a CD is gone.
		return Harness.mainListRowNames(main).indexOf(title);
	}

	private void addCd(String title) {
		Intent request = pressBookPlus();
		BookInputActivity input = open(request);
		setTitle(input, title);
		input.findViewById(R.id.btn_book_input_save).performClick();
		// handBack returns the screen's result code, and 1 means the CD was saved.
		assertEquals(1, Harness.handBack(main, request, input));
	}

	@Test
	public void addCdShowsItInTheList() {
		Intent request = pressBookPlus();
		// A new CD is requested with id -1, unlike an edit, which passes the row id.
		assertEquals(-1L, request.getLongExtra("id", 0));
		BookInputActivity input = open(request);
		setTitle(input, "はじめてのCD");
		input.findViewById(R.id.btn_book_input_save).performClick();

		assertEquals(1, shadowOf(input).getResultCode());
		// The result intent carries the new row id, so main can find and show the saved CD.
		long id = shadowOf(input).getResultIntent().getLongExtra("id", -1);
		assertTrue(id > 0);
		Harness.handBack(main, request, input);
		int pos = positionOf("はじめてのCD");
		assertNotEquals(-1, pos);
		ListView folderView = main.findViewById(R.id.folderView);
		// The row at that position is the Element with the saved id.
		assertEquals(id, ((Element) folderView.getAdapter().getItem(pos)).getId());
	}

	// 新しいCDの登録は広告カウンターを進める。ポイントがある間は、メイン画面と同じく数えない
	@Test
	public void adCounterCountsNewCdsOnlyWithoutPremium() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		String key = main.getString(R.string.advPrefereceKey);
		// Read before any CD is added, so each step is measured from this value.
		int before = sp.getInt(key, 0);
		addCd("広告あり");
		// One new CD without premium points advances the counter by exactly ADV_INC_SAVE.
		assertEquals(before + MainActivity.ADV_INC_SAVE, sp.getInt(key, 0));
		// With a premium point set, the next save leaves the counter where it was.
		sp.edit().putInt("ini_value_premium_point", 1).commit();
		addCd("ポイントあり");
		assertEquals(before + MainActivity.ADV_INC_SAVE, sp.getInt(key, 0));
	}

	@Test
	public void emptyTitleIsRefused() {
		BookInputActivity input = open(pressBookPlus());
		// A title of only spaces counts as empty and is refused.
		setTitle(input, "  ");
		input.findViewById(R.id.btn_book_input_save).performClick();

		// The screen stays open, shows book_input_err_no_title and writes no row.
		assertFalse(input.isFinishing());
		assertEquals(input.getString(R.string.book_input_err_no_title), ShadowToast.getTextOfLatestToast());
		assertEquals(0, (int) new DbHelper(main).tblBook.getBookTotalCount());
	}

	@Test
	public void editCdChangesItsTitle() {
		addCd("編集前");
		Intent request = tapInList("編集前");
		BookInputActivity input = open(request);
		// The edit screen opens with the stored title filled in.
		assertEquals("編集前", ((EditText) input.findViewById(R.id.txt_book_input_title)).getText().toString());
		setTitle(input, "編集後");
		input.findViewById(R.id.btn_book_input_save).performClick();

		// An edit also returns result code 1, after which the list shows only the new title.
		assertEquals(1, Harness.handBack(main, request, input));
		assertEquals(-1, positionOf("編集前"));
		assertNotEquals(-1, positionOf("編集後"));
	}

	@Test
	public void deleteCdRemovesItFromTheList() {
		addCd("消すCD");
		Intent request = tapInList("消すCD");
		BookInputActivity input = open(request);
		View delete = input.findViewById(R.id.btn_book_input_delete);
		// The delete button is shown only when an existing CD is opened.
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog deletes the CD, and idle runs the posted follow-up work.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A delete returns result code 2, and the row drops out of the list.
		assertEquals(2, Harness.handBack(main, request, input));
		assertEquals(-1, positionOf("消すCD"));
	}

	// 削除件数: 1行消せば1、無ければ0
	@Test
	public void deleteBookReturnsTheDeletedCount() {
		DbHelper helper = new DbHelper(main);
		long id = Harness.insertCd(main, "parent_id", -1, "title", "消すCD");
		// deleteBook returns the number of rows removed: 1 for the first call and 0 once the row
		// is gone.
		assertEquals(1, helper.tblBook.deleteBook(id));
		assertEquals(0, helper.tblBook.deleteBook(id));
	}
}
