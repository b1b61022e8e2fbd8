/*
 * Opens each CD row's detail menu and picks items by index: 0 edit, 1 delete, 2 cut, 3 and 4
 * create a folder from the artist or the title, 5 and 6 web search. pickMenu clicks an item and
 * then idles the main looper. Because overrideExecutor runs AsyncTask work inline, that idle
 * delivers its results to the screen. These indexes assume the CD has both artist and title.
 * Without them the menu shrinks to three items.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
 * CDの行の「詳細」ボタンで開くメニュー: 編集、削除、切り取り、アーティスト名/タイトル名でフォルダ作成、
 * アーティストのWeb検索。
 */
@RunWith(RobolectricTestRunner.class)
public class BookMenuTest {

	private MainActivity main;
	private DbHelper helper;
	/**
	 * Row id of the CD inserted in setUp, which the edit, move and folder checks compare against.
	 */
	private long cdId;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		helper = new DbHelper(app);
		// Inserted before main launches, so the first list already shows it without a reload.
		cdId = Harness.insertCd(app, "parent_id", -1, "title", "青い空", "artist", "山田バンド");
		// 初回のヘルプ表示などを読み捨てる
		main = Harness.launchMainDiscardingStartedScreens().get();
		// 貼り付け・削除の AsyncTask をその場で走らせ、結果は idle() で受け取る
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Runs the tasks queued on the main looper, including the results of the inline AsyncTasks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 一覧の行に表示される名前の位置
	private int positionOf(String name) {
		return Harness.mainListRowNames(main).indexOf(name);
	}

	// 行の「詳細」ボタンでメニューを開く
	private AlertDialog openMenu(String title) {
		ListView list = main.findViewById(R.id.folderView);
		// Builds the row view through the adapter so its detail button can be clicked.
		View row = list.getAdapter().getView(positionOf(title), null, list);
		row.findViewById(R.id.btn_detail).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void pickMenu(String title, int index) {
		shadowOf(openMenu(title)).clickOnItem(index);
		idle();
	}

	private long parentOf(long bookId) {
		// parent_id is stored as text, so it is parsed back to a long for comparison with folder
		// ids.
		return Long.parseLong(helper.tblBook.getBookColunnData(bookId, "parent_id"));
	}

	@Test
	public void editOpensTheInputScreenWithTheCd() {
		// Item 0 opens the input screen with this CD's id.
		pickMenu("青い空", 0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BookInputActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(cdId, intent.getLongExtra("id", 0));
	}

	@Test
	public void deleteRemovesTheCdAfterConfirm() {
		// Item 1 only asks for confirmation. The positive button does the delete.
		pickMenu("青い空", 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(-1, positionOf("青い空"));
		assertEquals(0, (int) helper.tblBook.getBookTotalCount());
	}

	@Test
	public void cutThenPasteMovesTheCdIntoAnotherFolder() {
		long folderId = helper.tblFolder.createFolder(-1, "移動先");
		// The folder was created behind main's back, so a reload is needed before it shows in the
		// list.
		main.findViewById(R.id.btn_u_reload).performClick();
		// Item 2 cuts the CD: the paste button appears and the toast reports a count of 1.
		pickMenu("青い空", 2);
		View paste = main.findViewById(R.id.btn_u_paste);
		assertEquals(View.VISIBLE, paste.getVisibility());
		assertEquals("1 " + main.getString(R.string.msg_pop_cut_count), ShadowToast.getTextOfLatestToast());

		ListView list = main.findViewById(R.id.folderView);
		int pos = positionOf("移動先");
		// Clicking the folder row opens it, so the paste goes into that folder.
		list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
		paste.performClick();
		idle();

		// After the paste the CD's parent is the folder, it is listed inside it and the paste
		// button is hidden again.
		assertEquals(folderId, parentOf(cdId));
		assertNotEquals(-1, positionOf("青い空"));
		assertEquals(View.GONE, paste.getVisibility());
	}

	// 作成ダイアログに入った名前でフォルダを作り、CDをその中へ移す
	private void createFolderFromMenu(int index, String expectedName) {
		pickMenu("青い空", index);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The create dialog's view is the name field, prefilled from the CD.
		EditText name = (EditText) shadowOf(dialog).getView();
		assertEquals(expectedName, name.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(main.getString(R.string.msg_folder_create_move_book), ShadowToast.getTextOfLatestToast());
		// 一覧には新しいフォルダだけが残り、CDはその中にある
		ListView list = main.findViewById(R.id.folderView);
		// Only one row remains: the CD moved out of this level into the new folder. Type 0 marks
		// that row as a folder.
		assertEquals(1, list.getAdapter().getCount());
		Element folder = (Element) list.getAdapter().getItem(0);
		assertEquals(0, folder.getType());
		assertEquals(expectedName, folder.getName());
		assertEquals(folder.getId(), parentOf(cdId));
	}

	// アーティスト名のフォルダへ移し、そのフォルダを開いて、中でタイトル名のフォルダへ移す
	@Test
	public void artistAndTitleFoldersAreCreatedAndTheCdMovedIn() {
		// Item 3 builds a folder named after the artist.
		createFolderFromMenu(3, "山田バンド");
		ListView list = main.findViewById(R.id.folderView);
		// Opens that folder, the only row at index 0, so the next folder is created inside it.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// Item 4 builds a folder named after the title inside the artist folder.
		createFolderFromMenu(4, "青い空");
	}

	@Test
	public void webSearchOfTheArtistOpensWebSearch() {
		// Item 5 searches by artist only, with an empty title. Item 6 passes both artist and
		// title.
		pickMenu("青い空", 5);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WebSearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("山田バンド", intent.getStringExtra("artist_name"));
		assertEquals("", intent.getStringExtra("title"));

		pickMenu("青い空", 6);
		intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("山田バンド", intent.getStringExtra("artist_name"));
		assertEquals("青い空", intent.getStringExtra("title"));
	}

	@Test
	public void cdWithoutArtistAndTitleHasOnlyTheBasicItems() {
		// A whitespace-only title and an empty artist.
		Harness.insertCd(main, "parent_id", -1, "title", " ", "artist", "");
		main.findViewById(R.id.btn_u_reload).performClick();
		// The full menu has seven items. The blank CD gets only three, so a title of spaces counts
		// as blank.
		assertEquals(7, shadowOf(openMenu("青い空")).getItems().length);
		assertEquals(3, shadowOf(openMenu(" ")).getItems().length);
	}
}
