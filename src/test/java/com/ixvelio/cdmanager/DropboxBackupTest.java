package com.ixvelio.cdmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Drawer → Dropboxへバックアップ. The tables go up as /dat_book.csv and /dat_folder.csv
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
		Harness.onMobileNetwork();
		dropbox = Harness.emptyDropbox();
		main = Harness.launchMainDiscardingStartedScreens().get();
	}

	@Test
	public void backupUploadsTablesAndImages() throws Exception {
		DbHelper helper = new DbHelper(main);
		long folderId = helper.tblFolder.createFolder(-1, "ロック");
		long withImage = Harness.insertCd(main,
				"parent_id", -1, "title", "青い空", "memo", "一行目\n二行目", "img", Harness.png());
		// 画像なしはアプリと同じく空文字
		Harness.insertCd(main, "parent_id", folderId, "title", "赤い海", "memo", "", "img", "");
		// 別の端末で消したCDの画像がDropboxに残っている
		File stale = new File(dropbox, "image/999.png");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), Harness.png());

		Intent request = Harness.pressDrawerAndTakeStartedIntent(main, R.id.nav_backup_to_cloud, DropboxBackupActivity.class);
		DropboxBackupActivity backup = Robolectric.buildActivity(DropboxBackupActivity.class, request).setup().get();

		assertEquals(main.getString(R.string.msg_backup_result_success), Harness.startDropboxTransfer(backup));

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

	@Test
	public void aNullColumnIsBackedUpAsAnEmptyField() throws Exception {
		long id = Harness.insertCd(main, "parent_id", -1, "title", "青い空", "memo", null, "img", "");

		Intent request = Harness.pressDrawerAndTakeStartedIntent(main, R.id.nav_backup_to_cloud, DropboxBackupActivity.class);
		DropboxBackupActivity backup = Robolectric.buildActivity(DropboxBackupActivity.class, request).setup().get();

		assertEquals(main.getString(R.string.msg_backup_result_success), Harness.startDropboxTransfer(backup));

		List<String> book = lines("dat_book.csv");
		List<String> cols = Arrays.asList(book.get(0).split("\t"));
		String[] row = book.get(1).split("\t", -1);
		assertEquals(String.valueOf(id), row[0]);
		assertEquals("", row[cols.indexOf("memo")]);
	}

	private List<String> lines(String name) throws Exception {
		return Files.readAllLines(new File(dropbox, name).toPath(), StandardCharsets.UTF_8);
	}
}
