package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Job 17: drawer → 本体から復元. The backup folder is the one the app uses on this SDK (the app's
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
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		helper = new DbHelper(main);
	}

	@Test
	public void restoreBringsBackFoldersCdsAndImages() throws Exception {
		long folderId = helper.tblFolder.createFolder(-1, "ロック");
		long cdId = insertCd(folderId, "青い空", "一行目\n二行目", png());
		insertCd(-1, "赤い海", "", null);
		backup();
		// バックアップの後でデータが失われた
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(DbTblDatBook.TBL_NAME, null, null);
		db.delete(DbTblDatFolder.TBL_NAME, null, null);
		db.close();
		insertCd(-1, "後から足したCD", "", null);

		assertEquals(main.getString(R.string.msg_restore_result_success), restore());

		assertEquals("[ロック, 赤い海]", mainList().toString());
		db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT title, memo, img, parent_id FROM " + DbTblDatBook.TBL_NAME + " WHERE _id=?",
				new String[]{String.valueOf(cdId)});
		assertTrue(c.moveToFirst());
		assertEquals("青い空", c.getString(0));
		assertEquals("一行目\n二行目", c.getString(1));
		assertTrue(c.getBlob(2).length > 1);
		assertEquals(folderId, c.getLong(3));
		c.close();
		db.close();
	}

	@Test
	public void noBackupShowsMessage() {

		NavigationView nav = main.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.nav_restore_to_body, 0);

		assertEquals(main.getString(R.string.err_restore_no_backup), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// 利用者の以前のバックアップ: アプリと同じ保存先へ DataBackupAsyncLoader で書く
	private void backup() throws Exception {
		ProgressDialog pdialog = new ProgressDialog(main);
		new DataBackupAsyncLoader(main, helper, pdialog, new clsOrientationUtil(main))
				.execute(main.getExternalFilesDir(null) + File.separator);
		assertEquals(main.getString(R.string.msg_backup_result_success), resultMessage(null));
		assertTrue(new File(main.getExternalFilesDir(null), "image").list().length == 1);
	}

	// ドロワー → 本体から復元 → 確認で「復元」 → 結果ダイアログの文言
	private String restore() throws Exception {
		NavigationView nav = main.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.nav_restore_to_body, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return resultMessage(confirm);
	}

	private static String resultMessage(AlertDialog before) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != before && !(dialog instanceof ProgressDialog)) {
				return shadowOf(dialog).getMessage().toString();
			}
			assertTrue("no result dialog", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	// メイン画面の一覧の各行に見える名前
	private List<String> mainList() {
		ListView list = main.findViewById(R.id.folderView);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.bookName)).getText().toString());
		}
		return names;
	}

	private long insertCd(long parentId, String title, String memo, byte[] img) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("parent_id", parentId);
		values.put("title", title);
		values.put("memo", memo);
		if (img == null) {
			values.put("img", "");		// 画像なしはアプリと同じく空文字
		} else {
			values.put("img", img);
		}
		long id = db.insert(DbTblDatBook.TBL_NAME, null, values);
		db.close();
		return id;
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
