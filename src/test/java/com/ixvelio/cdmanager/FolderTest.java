/*
 * Exercises folder handling on the main list with real clicks and dialogs, then reads the outcome
 * back from the list adapter, the path bar and the DbHelper tables. Each UI helper idles the main
 * looper after it acts, so posted handlers and list refreshes have run before any assertion. Tests
 * that seed folders, CDs or preferences do so before startMain, because the screen reads them when
 * it launches; later changes need a reload. Folder ids come from list Elements or createFolder and
 * serve as parent_id when CDs are inserted directly.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Folders on the main screen: create, open, rename, up/prev/next/home, path buttons, delete;
 * the counter button (ini_value_folder_count "2") and the folder limit (ini_value_folder_max).
 */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final DbHelper helper = new DbHelper(app);
	private MainActivity main;

	/**
	 * Marks the help as seen first so that the first-run help screen does not open over the main
	 * screen.
	 */
	private void startMain() {
		Harness.markHelpSeen(app);
		main = Harness.launchMain().get();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		// A click often posts its refresh to the main looper, so the list is stale until the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return main.findViewById(R.id.folderView);
	}

	// 一覧に表示された行の名前（CDの名前は行を描くときに読まれる）
	private List<String> rows() {
		return Harness.mainListRowNames(main);
	}

	private int rowOf(String name) {
		int pos = rows().indexOf(name);
		assertTrue("no row " + name + " in " + rows(), pos >= 0);
		return pos;
	}

	private View rowView(String name) {
		// A null convertView makes a new row bound to that position, so its buttons and counter
		// text belong to that row only.
		return list().getAdapter().getView(rowOf(name), null, list());
	}

	private void open(String name) {
		int pos = rowOf(name);
		// The position is passed as both position and id, so the click lands on the row found by
		// name.
		list().performItemClick(rowView(name), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 行の「…」ボタン（android:onClick=detailOnClickHandler）から操作メニューの項目を選ぶ
	private void detail(String name, int item) {
		rowView(name).findViewById(R.id.btn_detail).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 入力欄つきダイアログ（作成・名前変更）に入力してOK
	private void typeAndOk(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void createFolder(String name) {
		click(R.id.btn_u_folder_plus);
		typeAndOk(name);
	}

	// フォルダパスのボタンの文字（区切りの "/" を除く）
	private List<String> path() {
		List<String> names = new ArrayList<>();
		LinearLayout lay = main.findViewById(R.id.buttons_folder_path);
		for (int i = 0; i < lay.getChildCount(); i++) {
			// The path bar also holds "/" separators that have no btn_folder, and the null check
			// skips them.
			Button b = lay.getChildAt(i).findViewById(R.id.btn_folder);
			if (b != null) {
				names.add(b.getText().toString());
			}
		}
		return names;
	}

	private void pressPath(String name) {
		LinearLayout lay = main.findViewById(R.id.buttons_folder_path);
		for (int i = 0; i < lay.getChildCount(); i++) {
			Button b = lay.getChildAt(i).findViewById(R.id.btn_folder);
			if (b != null && b.getText().toString().equals(name)) {
				b.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no path button " + name);
	}

	private String count(String name) {
		return ((TextView) rowView(name).findViewById(R.id.includeFile)).getText().toString();
	}

	@Test
	public void createOpenMoveRenameDelete() {
		startMain();
		click(R.id.tgl_book_save);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_c_book_save).getVisibility());
		createFolder("Rock");
		createFolder("  ");	// 空白だけの名前は作らない
		assertEquals(List.of("Rock"), rows());

		open("Rock");
		assertEquals(List.of("/", "Rock"), path());
		assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_folder_null).getVisibility());
		createFolder("Jazz");
		// The Element id is the folder's row id, so the CD inserted with it as parent_id appears
		// inside Jazz.
		long jazz = ((Element) list().getAdapter().getItem(rowOf("Jazz"))).getId();
		Harness.insertCd(app, "parent_id", jazz, "title", "Kind of Blue");
		open("Jazz");
		assertEquals(List.of("/", "Rock", "Jazz"), path());
		assertEquals(List.of("Kind of Blue"), rows());

		click(R.id.tgl_folder_move);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_c_folder_move).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_c_book_save).getVisibility());
		pressPath("Rock");
		assertEquals(List.of("Jazz"), rows());
		click(R.id.btn_u_up);
		assertEquals(List.of("/"), path());
		click(R.id.btn_u_prev);	// 履歴: ホーム, Rock, Jazz, ホーム（パスボタンは履歴に積まない）
		assertEquals(List.of("/", "Rock", "Jazz"), path());
		click(R.id.btn_u_prev);
		assertEquals(List.of("/", "Rock"), path());
		click(R.id.btn_u_next);
		assertEquals(List.of("/", "Rock", "Jazz"), path());
		// A true return means Back was taken as one history step, here from Jazz to Rock, instead
		// of closing the screen.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(List.of("/", "Rock"), path());
		click(R.id.btn_u_home);
		assertEquals(List.of("Rock"), rows());

		detail("Rock", 0);	// 名前の変更
		typeAndOk("Pops");
		assertEquals(List.of("Pops"), rows());
		assertEquals("Pops", helper.tblFolder.getFolderName(((Element) list().getAdapter().getItem(0)).getId()));

		detail("Pops", 1);	// 削除（中のフォルダとCDも）
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), rows());
		assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_folder_null).getVisibility());
		assertEquals(0, helper.tblBook.getBookTotalCount().intValue());
		// Deleting Pops also removed the nested Jazz folder and its CD; getFolderName gives an
		// empty string for an id that no longer exists.
		assertEquals("", helper.tblFolder.getFolderName(jazz));

		// ホームで履歴が尽きたら戻るキーで終了
		while (main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
		}
		// The loop above ends when onKeyDown returns false, which happens once the history is used
		// up at home.
		assertTrue(main.isFinishing());
	}

	@Test
	public void counterButtonTogglesFolderCounts() {
		long rock = helper.tblFolder.createFolder(-1, "Rock");
		long jazz = helper.tblFolder.createFolder(rock, "Jazz");
		Harness.insertCd(app, "parent_id", rock, "title", "A");
		Harness.insertCd(app, "parent_id", jazz, "title", "B");
		// Written before launch because the main screen reads it on start; with "2" the counter
		// button is expected to be visible.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ini_value_folder_count", "2").commit();
		startMain();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_u_counter).getVisibility());
		String unit = app.getString(R.string.msg_list_book_tani);
		// Rock holds A directly and B inside Jazz, so its count is 2 followed by the unit string.
		assertEquals("2" + unit, count("Rock"));	// 下位フォルダのCDも数える

		click(R.id.btn_u_counter);
		assertEquals("", count("Rock"));
		// The first press hides the counts and stores "1" in ini_value_folder_calc; the second
		// press brings them back.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("ini_value_folder_calc", ""));
		click(R.id.btn_u_counter);
		assertEquals("2" + unit, count("Rock"));
	}

	@Test
	public void folderLimitCutsTheListAndSaysSo() {
		for (int i = 0; i < 25; i++) {
			Harness.insertCd(app, "parent_id", -1, "title", "CD" + i);
		}
		// With 25 root CDs and a limit of 20, the list is cut to 20 rows and the label shows
		// msg_line_limit with xxx replaced by 20.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ini_value_folder_max", "20").commit();
		startMain();
		TextView limit = main.findViewById(R.id.lbl_line_limit);
		assertEquals(View.VISIBLE, limit.getVisibility());
		assertEquals(app.getString(R.string.msg_line_limit).replace("xxx", "20"), limit.getText().toString());
		assertEquals(20, rows().size());

		// フォルダが多くても、CDは最低10枚表示する
		for (int i = 0; i < 15; i++) {
			helper.tblFolder.createFolder(-1, "F" + i);
		}
		click(R.id.btn_u_reload);
		// 15 folders under a limit of 20 would leave 5 CD rows, but the floor of 10 CDs gives 15 +
		// 10 = 25 rows.
		assertEquals(25, rows().size());
	}
}
