package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Drawer → Dropboxから復元. A backup in Dropbox, laid out as DropboxBackupAsyncLoader writes
 * it, is listed, downloaded and replaces the collection; the main list then shows its folders and
 * CDs. An empty Dropbox stops at step 1 and leaves the collection as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxRestoreTest {

	private MainActivity main;
	private File dropbox;

	@Before
	public void setUp() throws Exception {
		Harness.startNetwork();
		Harness.signInDropbox(RuntimeEnvironment.getApplication());
		Harness.onMobileNetwork();
		dropbox = Harness.emptyDropbox();
		main = Harness.launchMainDiscardingStartedScreens().get();
		// 画像なしはアプリと同じく空文字
		Harness.insertCd(main, "parent_id", -1, "title", "手元のCD", "memo", "", "img", "");
	}

	@Test
	public void restoreReplacesTheCollectionWithTheBackup() throws Exception {
		write("dat_folder.csv", "_id\tparent_id\tname\tsort_id\t\n"
				+ "5\t-1\tジャズ\t0\t\n");
		write("dat_book.csv", "_id\tparent_id\ttitle\tartist\tmemo\t\n"
				+ "3\t-1\t青い空\t空の楽団\t一行目\u0001二行目\t\n"
				+ "4\t5\t夜の街\t\t\t\n");
		write("image/3.png", Harness.png());

		assertEquals(main.getString(R.string.msg_restore_result_success), restore());

		assertEquals(List.of("ジャズ", "青い空"), Harness.mainListRowNames(main));
		DbHelper helper = new DbHelper(main);
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT _id, memo, img FROM dat_book ORDER BY _id", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(3, c.getLong(0));
		assertEquals("一行目\n二行目", c.getString(1));
		assertTrue(c.getBlob(2).length > 1);
		c.close();
		helper.close();
	}

	@Test
	public void restoreFromASubfolderTakesTheImagesInThatFolder() throws Exception {
		write("sub/dat_folder.csv", "_id\tparent_id\tname\tsort_id\t\n");
		write("sub/dat_book.csv", "_id\tparent_id\ttitle\t\n" + "3\t-1\t青い空\t\n");
		write("sub/image/3.png", Harness.png());

		// 画面は常に "/" から復元するので、ローダーに直接フォルダを渡す
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		new DropboxRestoreAsyncLoader(main, new DbHelper(main), new ProgressDialog(main),
				new clsOrientationUtil(main), new clsDropboxUtl(main)).execute("sub");
		assertEquals(main.getString(R.string.msg_restore_result_success), Harness.resultDialogMessage(before, 60000));

		DbHelper helper = new DbHelper(main);
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT img FROM dat_book WHERE _id = 3", null);
		assertTrue(c.moveToFirst());
		assertTrue(c.getBlob(0) != null && c.getBlob(0).length > 1);
		c.close();
		helper.close();
	}

	@Test
	public void emptyDropboxStopsAtStepOneAndKeepsTheCollection() throws Exception {
		assertEquals(main.getString(R.string.msg_restore_result_fail_dropbox) + "\n\nErr. 001", restore());

		assertEquals(List.of("手元のCD"), Harness.mainListRowNames(main));
	}

	// ドロワーから復元画面を開いて実行し、閉じてメイン画面へ戻す。結果ダイアログの文言を返す
	private String restore() throws Exception {
		Intent request = Harness.pressDrawerAndTakeStartedIntent(main, R.id.nav_restore_to_cloud, DropboxRestoreActivity.class);
		DropboxRestoreActivity screen = Robolectric.buildActivity(DropboxRestoreActivity.class, request).setup().get();

		String message = Harness.startDropboxTransfer(screen);

		screen.findViewById(R.id.btn_close).performClick();
		Harness.handBack(main, request, screen);
		return message;
	}

	private void write(String name, String text) throws Exception {
		write(name, text.getBytes(StandardCharsets.UTF_8));
	}

	private void write(String name, byte[] data) throws Exception {
		File f = new File(dropbox, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}
}
