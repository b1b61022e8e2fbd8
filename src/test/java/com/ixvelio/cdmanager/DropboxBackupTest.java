package com.ixvelio.cdmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Job 18: drawer → Dropboxへバックアップ. The tables go up as /dat_book.csv and /dat_folder.csv
 * (tab-separated, header first, a line break in a field as char 1), each CD image as /image/_id.png,
 * and images of CDs that are no longer in the collection are removed from Dropbox.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxBackupTest {

	private MainActivity main;
	private File dropbox;

	@Before
	public void setUp() {
		Harness.startNetwork();
		Harness.signInDropbox(RuntimeEnvironment.getApplication());
		onMobileNetwork();
		dropbox = Harness.dropboxRoot();
		for (File f : dropbox.listFiles()) {
			deleteTree(f);
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main).clearNextStartedActivities();
	}

	@Test
	public void backupUploadsTablesAndImages() throws Exception {
		DbHelper helper = new DbHelper(main);
		long folderId = helper.tblFolder.createFolder(-1, "ロック");
		long withImage = insertCd(helper, -1, "青い空", "一行目\n二行目", png());
		insertCd(helper, folderId, "赤い海", "", null);
		// 別の端末で消したCDの画像がDropboxに残っている
		File stale = new File(dropbox, "image/999.png");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), png());

		NavigationView nav = main.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.nav_backup_to_cloud, 0);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DropboxBackupActivity.class.getName(), request.getComponent().getClassName());
		DropboxBackupActivity backup = Robolectric.buildActivity(DropboxBackupActivity.class, request).setup().get();

		assertEquals(main.getString(R.string.msg_backup_result_success), start(backup));

		List<String> book = lines("dat_book.csv");
		assertEquals(3, book.size());
		List<String> cols = Arrays.asList(book.get(0).split("\t"));
		assertEquals("_id", cols.get(0));
		assertFalse(cols.contains("img"));
		String[] row = book.get(1).split("\t");
		assertEquals(String.valueOf(withImage), row[0]);
		assertEquals("青い空", row[cols.indexOf("title")]);
		assertEquals("一行目\u0001二行目", row[cols.indexOf("memo")]);
		assertEquals("赤い海", book.get(2).split("\t")[cols.indexOf("title")]);

		List<String> folder = lines("dat_folder.csv");
		assertEquals(2, folder.size());
		assertEquals("ロック", folder.get(1).split("\t")[Arrays.asList(folder.get(0).split("\t")).indexOf("name")]);

		// 画像は画像のあるCDの分だけ、古い画像は消える
		assertArrayEquals(new String[]{withImage + ".png"}, new File(dropbox, "image").list());
		assertTrue(new File(dropbox, "image/" + withImage + ".png").length() > 0);
	}

	// 開始 → モバイル回線の確認で「続ける」→ 結果ダイアログの文言
	static String start(Activity screen) throws InterruptedException {
		screen.findViewById(R.id.btn_start).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.msg_dropbox_not_wifi), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != confirm && !(dialog instanceof ProgressDialog)) {
				return shadowOf(dialog).getMessage().toString();
			}
			assertTrue("no result dialog", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	// Robolectric の既定の回線は種別名が null なので、名前のあるモバイル回線にする
	static void onMobileNetwork() {
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(mobile);
	}

	static long insertCd(DbHelper helper, long parentId, String title, String memo, byte[] img) {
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

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private List<String> lines(String name) throws Exception {
		return Files.readAllLines(new File(dropbox, name).toPath(), StandardCharsets.UTF_8);
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
