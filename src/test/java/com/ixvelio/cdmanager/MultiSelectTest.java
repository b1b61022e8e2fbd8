/*
 * Drives the main list's multi-select mode against a database seeded with two top-level CDs and
 * one empty folder, so the top list has three rows. Helpers press toolbar buttons or tap rows by
 * their displayed name and then idle the main looper, because the paste and delete tasks run
 * inline but post their results to it. The tests cover select all and none, cutting and pasting
 * into another folder, refusing a paste into the same folder or into a folder's own subfolder,
 * confirmed deletion that also reaches a folder's contents, and the warnings shown when nothing is
 * selected.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * メイン一覧の複数選択: 全選択・全解除、切り取り、別フォルダへの貼り付け、選択したCDの削除。
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest {

	private MainActivity main;
	private DbHelper helper;
	private long cdA;
	private long cdB;
	/**
	 * Empty top-level folder (parent -1) created in setUp; it is the paste target, and in one test
	 * it is deleted with its contents.
	 */
	private long folderId;

	@Before
	public void setUp() {
		helper = new DbHelper(RuntimeEnvironment.getApplication());
		cdA = Harness.insertCd(RuntimeEnvironment.getApplication(), "parent_id", -1, "title", "A曲集");
		cdB = Harness.insertCd(RuntimeEnvironment.getApplication(), "parent_id", -1, "title", "B曲集");
		folderId = helper.tblFolder.createFolder(-1, "移動先");
		// Launching after the inserts means the first list load already shows both CDs and the
		// folder.
		main = Harness.launchMainDiscardingStartedScreens().get();
		// 貼り付け・削除の AsyncTask をその場で走らせ、結果は idle() で受け取る
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Runs everything posted to the main looper, including the results of the tasks made
	 * synchronous in setUp.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	private ListView list() {
		return main.findViewById(R.id.folderView);
	}

	private View row(int pos) {
		// Builds a fresh row view with no recycled view, so its visibility reflects the adapter's
		// current state.
		return list().getAdapter().getView(pos, null, list());
	}

	// 一覧の行に表示される名前の位置
	private int positionOf(String name) {
		return Harness.mainListRowNames(main).indexOf(name);
	}

	// 一覧の行をタップ（複数選択中は選択の切り替え、通常はフォルダを開く）
	private void tap(String name) {
		int pos = positionOf(name);
		// Passes the adapter's item id, so the click listener gets the same id a real tap would
		// give.
		list().performItemClick(null, pos, list().getAdapter().getItemId(pos));
		idle();
	}

	// 複数選択を始め、names の行を選ぶ
	private void select(String... names) {
		press(R.id.btn_u_multi_select);
		for (String name : names) {
			tap(name);
		}
	}

	private long parentOf(long bookId) {
		// The column comes back as text, so it is parsed; an item at the top level reads -1.
		return Long.parseLong(helper.tblBook.getBookColunnData(bookId, "parent_id"));
	}

	/**
	 * Counts only rows that are marked selected in their Element and also show the selection line,
	 * so the model and the drawn row must agree.
	 */
	private int selectedRows() {
		int n = 0;
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			if (((Element) list().getAdapter().getItem(i)).getSelected()
					&& row(i).findViewById(R.id.select_line_main).getVisibility() == View.VISIBLE) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void selectAllThenNone() {
		press(R.id.btn_u_multi_select);
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttons_multi).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.buttons_normal).getVisibility());

		press(R.id.btn_u_select_all);
		// Three rows: the two CDs and the folder.
		assertEquals(3, selectedRows());
		press(R.id.btn_u_select_non);
		assertEquals(0, selectedRows());
	}

	@Test
	public void cutAndPasteMovesTheSelectedCdsIntoAnotherFolder() {
		select("A曲集", "B曲集");
		press(R.id.btn_u_cut);
		// The toast starts with the number of cut items, here 2.
		assertEquals("2 " + main.getString(R.string.msg_pop_cut_count), ShadowToast.getTextOfLatestToast());
		View paste = main.findViewById(R.id.btn_u_paste);
		assertEquals(View.VISIBLE, paste.getVisibility());
		// After a cut, multi-select ends, the normal buttons return and paste stays available.
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttons_normal).getVisibility());

		// Outside multi-select, tapping a folder opens it, which makes it the paste destination.
		tap("移動先");
		press(R.id.btn_u_paste);

		assertEquals(folderId, parentOf(cdA));
		assertEquals(folderId, parentOf(cdB));
		// The list now shows the opened folder, so finding both names there means it was reloaded
		// after the move.
		assertNotEquals(-1, positionOf("A曲集"));
		assertNotEquals(-1, positionOf("B曲集"));
		assertEquals(View.GONE, paste.getVisibility());
	}

	@Test
	public void pasteIntoTheSameFolderIsRefused() {
		select("A曲集");
		press(R.id.btn_u_cut);
		// Pastes straight back into the top folder, which is already the CD's parent.
		press(R.id.btn_u_paste);

		assertEquals(main.getString(R.string.err_pop_sameparent), ShadowToast.getTextOfLatestToast());
		assertEquals(-1L, parentOf(cdA));
		// The paste button stays visible, so the cut is kept for another try.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_u_paste).getVisibility());
	}

	@Test
	public void folderCannotBePastedIntoItsOwnSubfolder() {
		// A child of the folder being cut, so a paste there would put the folder inside itself.
		helper.tblFolder.createFolder(folderId, "子");
		select("移動先");
		press(R.id.btn_u_cut);
		tap("移動先");
		tap("子");
		press(R.id.btn_u_paste);

		assertEquals(main.getString(R.string.err_pop_place), ShadowToast.getTextOfLatestToast());
		// The folder's parent is still -1 after the refused paste.
		assertEquals(-1L, helper.tblFolder.getParentParentId(folderId));
	}

	@Test
	public void deleteRemovesTheSelectedItemsAfterConfirm() {
		// cdC sits inside the folder that gets deleted, to show that deletion reaches its
		// contents.
		long cdC = Harness.insertCd(main, "parent_id", folderId, "title", "C曲集");
		select("A曲集", "移動先");
		press(R.id.btn_u_trashbox);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// A deleted CD's title column reads as an empty string.
		assertEquals("", helper.tblBook.getBookColunnData(cdA, "title"));
		assertEquals("", helper.tblBook.getBookColunnData(cdC, "title"));
		assertEquals("B曲集", helper.tblBook.getBookColunnData(cdB, "title"));
		// Only B is left at the top level.
		assertEquals(1, list().getAdapter().getCount());
		assertNotEquals(-1, positionOf("B曲集"));
	}

	@Test
	public void cutOrDeleteWithNothingSelectedOnlyWarns() {
		press(R.id.btn_u_multi_select);
		press(R.id.btn_u_cut);
		assertEquals(main.getString(R.string.err_pop_nodata), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, main.findViewById(R.id.btn_u_paste).getVisibility());

		// Kept so the test can show that the trash button opened no new confirm dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ShadowToast.reset();
		press(R.id.btn_u_trashbox);
		assertEquals(main.getString(R.string.err_pop_nodata), ShadowToast.getTextOfLatestToast());
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, list().getAdapter().getCount());
	}
}
