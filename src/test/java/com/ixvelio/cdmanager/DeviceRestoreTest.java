/*
 * Tests restoring from the device's storage. backup writes the current database and images into
 * the external files folder with DataBackupAsyncLoader. The test then wipes or changes data.
 * restore runs the drawer item, confirms, and returns the result dialog's message. A successful
 * restore replaces whatever was added after the backup. A failed one leaves the data as it was and
 * the database still usable. Without a backup, the drawer item shows only a toast.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Drawer → 本体から復元. The backup folder is the one the app uses on this SDK (the app's
 * external files folder), written by DataBackupAsyncLoader as a user's earlier backup: dat_book.csv,
 * dat_folder.csv and image/_id.bsw (ini_value_backup_ext "1", the app's default).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRestoreTest {

	private MainActivity main;
	private DbHelper helper;

	@Before
	public void setUp() {
		// Robolectric の外部ストレージは既定では未マウント; 端末と同じくマウント済みにする
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Grants the storage permissions so the backup and restore loaders can read and write
		// without a prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = Harness.launchMain().get();
		helper = new DbHelper(main);
	}

	@Test
	public void restoreBringsBackFoldersCdsAndImages() throws Exception {
		// The backup holds a folder, a CD inside it with a two-line memo and an image, and a
		// top-level CD without an image.
		long folderId = helper.tblFolder.createFolder(-1, "ロック");
		long cdId = Harness.insertCd(main,
				"parent_id", folderId, "title", "青い空", "memo", "一行目\n二行目", "img", Harness.png());
		// 画像なしはアプリと同じく空文字
		Harness.insertCd(main, "parent_id", -1, "title", "赤い海", "memo", "", "img", "");
		backup();
		// バックアップの後でデータが失われた
		SQLiteDatabase db = helper.getWritableDatabase();
		// Clears both tables directly, so only the backup can bring the rows back.
		db.delete(DbTblDatBook.TBL_NAME, null, null);
		db.delete(DbTblDatFolder.TBL_NAME, null, null);
		db.close();
		// Added after the backup. Its absence below proves the restore replaced the tables.
		Harness.insertCd(main, "parent_id", -1, "title", "後から足したCD", "memo", "", "img", "");

		assertEquals(main.getString(R.string.msg_restore_result_success), restore());

		// The list shows the restored folder and top-level CD, and not the CD added later.
		assertEquals("[ロック, 赤い海]", Harness.mainListRowNames(main).toString());
		db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT title, memo, img, parent_id FROM " + DbTblDatBook.TBL_NAME + " WHERE _id=?",
				new String[]{String.valueOf(cdId)});
		assertTrue(c.moveToFirst());
		assertEquals("青い空", c.getString(0));
		// The line break in the memo survives the backup and restore.
		assertEquals("一行目\n二行目", c.getString(1));
		// The image comes back as a non-trivial blob, and the CD keeps its folder.
		assertTrue(c.getBlob(2).length > 1);
		assertEquals(folderId, c.getLong(3));
		c.close();
		db.close();
	}

	@Test
	public void cdWithNullTextIsBackedUpAndRestored() throws Exception {
		// A null memo must not break the backup.
		long cdId = Harness.insertCd(main, "parent_id", -1, "title", "白い雪", "memo", null, "img", Harness.png());
		backup();

		assertEquals(main.getString(R.string.msg_restore_result_success), restore());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT title, memo FROM " + DbTblDatBook.TBL_NAME + " WHERE _id=?",
				new String[]{String.valueOf(cdId)});
		assertTrue(c.moveToFirst());
		assertEquals("白い雪", c.getString(0));
		// The null memo comes back as an empty string.
		assertEquals("", c.getString(1));
		c.close();
		db.close();
	}

	@Test
	public void unreadableImageFailsRestoreAndKeepsData() throws Exception {
		long cdId = Harness.insertCd(main, "parent_id", -1, "title", "青い空", "memo", "", "img", Harness.png());
		backup();
		// 画像の名前がフォルダに取られていて読めない
		File folder = main.getExternalFilesDir(null);
		// A directory takes the image's path in the backup folder, so reading that image fails.
		assertTrue(new File(folder, "image/" + cdId + ".png").mkdir());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(DbTblDatBook.TBL_NAME, null, null);
		db.close();
		Harness.insertCd(main, "parent_id", -1, "title", "後から足したCD", "memo", "", "img", "");

		ListView list = main.findViewById(R.id.folderView);
		// Taken before the restore starts and given to resultDialogMessage, as restore() does with
		// its confirm dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Runs the restore loader directly with main's list adapter, skipping the drawer and the
		// confirm dialog.
		new DataRestoreAsyncLoader(main, helper, (MainFolderViewAdapter) list.getAdapter(), new ProgressDialog(main),
				new clsOrientationUtil(main)).execute(folder + File.separator);
		assertEquals(main.getString(R.string.msg_restore_result_fail), Harness.resultDialogMessage(before, 30000));
		// The toast names the image step that failed.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("エラー(restoreImage)"));
		// 取り消されて元のまま、データベースも使える
		assertEquals("[後から足したCD]", Harness.mainListRowNames(main).toString());
		// The database still accepts inserts after the failed restore: the later CD plus this one
		// make 2 rows.
		Harness.insertCd(main, "parent_id", -1, "title", "赤い海", "memo", "", "img", "");
		db = helper.getReadableDatabase();
		assertEquals(2, DatabaseUtils.queryNumEntries(db, DbTblDatBook.TBL_NAME));
		db.close();
	}

	@Test
	public void noBackupShowsMessage() {

		NavigationView nav = main.findViewById(R.id.nav_view);
		// No backup was made in this test, so the drawer item finds none.
		nav.getMenu().performIdentifierAction(R.id.nav_restore_to_body, 0);

		assertEquals(main.getString(R.string.err_restore_no_backup), ShadowToast.getTextOfLatestToast());
		// Only the toast appears. No confirm dialog is opened.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// 利用者の以前のバックアップ: アプリと同じ保存先へ DataBackupAsyncLoader で書く
	private void backup() throws Exception {
		ProgressDialog pdialog = new ProgressDialog(main);
		// The loader gets the folder path ending in a separator, as the restore in the failure
		// test does.
		new DataBackupAsyncLoader(main, helper, pdialog, new clsOrientationUtil(main))
				.execute(main.getExternalFilesDir(null) + File.separator);
		assertEquals(main.getString(R.string.msg_backup_result_success), Harness.resultDialogMessage(null, 30000));
		// Only CDs with a non-empty image get a file, and each test here backs up exactly one such
		// CD.
		assertTrue(new File(main.getExternalFilesDir(null), "image").list().length == 1);
	}

	// ドロワー → 本体から復元 → 確認で「復元」 → 結果ダイアログの文言
	private String restore() throws Exception {
		NavigationView nav = main.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.nav_restore_to_body, 0);
		// The confirm dialog opened by the drawer item. Its positive button starts the restore.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return Harness.resultDialogMessage(confirm, 30000);
	}
}
