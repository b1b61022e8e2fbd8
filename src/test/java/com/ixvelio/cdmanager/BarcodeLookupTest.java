/*
 * Drives the main screen's barcode flow under Robolectric. setUp starts the stub network, marks
 * the start notices as seen and writes the reader, repeat and folder-search preferences. Each test
 * then launches main, delivers a scan result through receiveResult and waits for loads. It then
 * checks the saved row through DbHelper, the latest toast or dialog, and the next activity main
 * started. A test that needs another mode edits the preferences before calling launch.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN13Writer;
import com.ixvelio.cdmanager.camera.BarcodeCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * バーコード読み取り → 楽天CD検索 (JAN) → 登録。連続 (barcode_repeat_mode "0") は今のフォルダへ保存して
 * リーダーを再起動、単発 ("1") は入力画面を埋めて開く。フォルダ検索、登録済みJAN、商品検索への切り替えと
 * エラー、桁数違い。外部リーダー (ini_value_barcode_reader "1") の SCAN_RESULT も同じ道を通る。
 * カタログ (stubs/server/data): 4988001100010 青い街 / 星野ミライ、4988001200017 Night Drive、
 * 4988001400011 四季、4988001700012 は商品検索だけにある (古い港の歌 / 港町ブラス)。
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeLookupTest {

	/**
	 * A 13-digit JAN that neither the catalog nor product search holds, so scanning it reaches the
	 * error dialog.
	 */
	private static final String UNKNOWN_JAN = "4988001999997";

	/**
	 * Set by launch. The scan and nextStartedClass helpers need launch to have run first.
	 */
	private MainActivity main;
	/**
	 * Built on the same application context as the app, and used to read back the rows the scan
	 * flow stored.
	 */
	private DbHelper helper;
	/**
	 * Default preferences. Tests change the reader or repeat mode here before launching main.
	 */
	private SharedPreferences sp;

	@Before
	public void setUp() {
		// Starts the stub server before anything is launched, so lookups made after a scan reach
		// the catalog.
		Harness.startNetwork();
		Context app = RuntimeEnvironment.getApplication();
		// ヘルプ、新機能のお知らせ、フォルダ検索の案内は見た後
		Harness.markStartNoticesSeen(app);
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		// Defaults for every test: internal reader, continuous mode, and folder_search_mode "1",
		// which the folder-suggestion test relies on. commit writes synchronously, so the values
		// are in place before launch.
		sp.edit().putString("ini_value_barcode_reader", "0")
				.putString("barcode_repeat_mode", "0")
				.putString("folder_search_mode", "1").commit();
		helper = new DbHelper(app);
	}

	/**
	 * Launches main, waits for its startup loads, then drops whatever it started, so later checks
	 * see only what the scan triggers.
	 */
	private void launch() throws Exception {
		main = Harness.launchMain().get();
		Harness.finishLoads();
		shadowOf(main).clearNextStartedActivities();
	}

	// 内部リーダーが読んだ結果をメイン画面へ返し、検索の終わりを待つ
	private void scan(String code) throws Exception {
		// The scan result is delivered against the same intent main started, so main matches it to
		// its own request.
		Intent reader = Harness.pressBarcodeButton(main);
		// The internal reader hands back the code under the "Barcode" extra.
		shadowOf(main).receiveResult(reader, Activity.RESULT_OK, new Intent().putExtra("Barcode", code));
		Harness.finishLoads();
	}

	/**
	 * Finds the CD by JAN and fails the test when no row with a positive id exists, then reads one
	 * column as a string.
	 */
	private String column(String jan, String column) {
		long id = helper.tblBook.getIdFromJan(jan, -1);
		assertTrue("CD " + jan + " not saved", id > 0);
		return helper.tblBook.getBookColunnData(id, column);
	}

	/**
	 * Takes the next activity started for a result off the queue. It returns the class name, or
	 * the action when the intent is implicit, as with the external reader.
	 */
	private String nextStartedClass() {
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		return next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
	}

	// 本物のカメラ読み取り → JAN検索 → 今のフォルダへ保存 → リーダー再起動
	@Test
	public void cameraScanSavesIntoCurrentFolder() throws Exception {
		// Gives the capture activity a back camera to open.
		Harness.addBackCamera(0);
		long shelf = helper.tblFolder.createFolder(-1, "棚");
		// Makes the new folder current, so a continuous-mode save lands in it, as the parent_id
		// check below confirms.
		sp.edit().putLong("ini_value_folder_id", shelf).commit();
		launch();

		Intent request = Harness.pressBarcodeButton(main);
		// The internal reader is asked to capture automatically.
		assertTrue(request.getBooleanExtra("AutoCapture", false));
		BarcodeCaptureActivity reader = Robolectric.buildActivity(BarcodeCaptureActivity.class, request).setup().get();
		// Renders the code as an EAN-13 image and shows it to the reader's camera.
		Harness.showBarcodeToCamera(reader, new EAN13Writer(), BarcodeFormat.EAN_13, "4988001100010");
		// Returns the reader's own result code and intent to main, as the real round trip would.
		shadowOf(main).receiveResult(request, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		Harness.finishLoads();

		assertEquals("青い街", column("4988001100010", "title"));
		assertEquals("星野ミライ", column("4988001100010", "artist"));
		assertEquals(String.valueOf(shelf), column("4988001100010", "parent_id"));
		assertEquals(main.getString(R.string.msg_barcode_saved_list), ShadowToast.getTextOfLatestToast());
		// Continuous mode: after the save, main starts the reader again.
		assertEquals(BarcodeCaptureActivity.class.getName(), nextStartedClass());
	}

	// 単発モード：検索結果で埋めた入力画面を開き、保存で一覧へ
	@Test
	public void singleModeOpensInputScreenFilledIn() throws Exception {
		sp.edit().putString("barcode_repeat_mode", "1").commit();
		launch();

		scan("4988001200017");

		// Single mode opens the input screen instead of saving directly.
		Intent input = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BookInputActivity.class.getName(), input.getComponent().getClassName());
		// The id extra carries Element.FROM_WEB, not a row id, and the parent is the top level
		// (-1) because no folder is set.
		assertEquals(Element.FROM_WEB, input.getLongExtra("id", 0));
		assertEquals(-1L, input.getLongExtra("parent_id", 0));
		assertNotNull(input.getParcelableExtra("img"));
		BookInputActivity screen = Robolectric.buildActivity(BookInputActivity.class, input).setup().get();
		assertEquals("Night Drive", ((EditText) screen.findViewById(R.id.txt_book_input_title)).getText().toString());
		assertEquals("ザ・ランタンズ", ((EditText) screen.findViewById(R.id.txt_book_input_artist)).getText().toString());
		assertEquals("4988001200017", ((EditText) screen.findViewById(R.id.txt_book_input_jan)).getText().toString());
		// Saving on the input screen and handing its result to main is what writes the row and
		// shows msg_book_saved.
		screen.findViewById(R.id.btn_book_input_save).performClick();
		shadowOf(main).receiveResult(input, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		assertEquals("-1", column("4988001200017", "parent_id"));
		assertEquals(main.getString(R.string.msg_book_saved), ShadowToast.getTextOfLatestToast());
	}

	// 同じアーティストのフォルダがあれば登録先を選ばせる
	@Test
	public void folderOfTheArtistIsSuggested() throws Exception {
		// An existing CD by the same artist inside a folder is what makes the folder choice
		// appear.
		long folder = helper.tblFolder.createFolder(-1, "ミライの棚");
		Harness.insertCd(RuntimeEnvironment.getApplication(),
				"parent_id", folder, "title", "夜明けのうた", "artist", "星野ミライ", "jan", "4988001100027");
		launch();

		scan("4988001100010");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_select_folder), shadowOf(dialog).getTitle().toString());
		// The choice list has three entries, with the artist's folder at index 2. Picking it saves
		// the scanned CD there.
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		assertEquals("ミライの棚", dialog.getListView().getAdapter().getItem(2));
		shadowOf(dialog).clickOnItem(2);
		// Runs the work the item click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(String.valueOf(folder), column("4988001100010", "parent_id"));
		assertEquals(BarcodeCaptureActivity.class.getName(), nextStartedClass());
	}

	// 登録済みのJAN：検索せずに上書き/削除/無視を尋ね、上書きはそのCDの編集画面
	@Test
	public void janInCollectionOffersUpdateDeleteIgnore() throws Exception {
		// A CD that already has the scanned JAN. The scan must find this row instead of searching.
		long id = Harness.insertCd(RuntimeEnvironment.getApplication(),
				"parent_id", -1, "title", "四季（旧盤）", "artist", "東京室内合奏団", "jan", "4988001400011");
		launch();

		scan("4988001400011");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title starts with the stored CD's title in brackets.
		assertTrue(shadowOf(dialog).getTitle().toString().startsWith("[四季（旧盤）]"));
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		// Item 0 (overwrite) opens the edit screen for the existing row's id.
		shadowOf(dialog).clickOnItem(0);
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BookInputActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("id", 0));
		// Still one CD: the scan neither searched nor added a duplicate.
		assertEquals(1, (int) helper.tblBook.getBookTotalCount());
	}

	// カタログにないJANは商品検索で登録し、どちらにもなければエラー表示（OKで連続読み取りへ）
	@Test
	public void unknownJanFallsBackToProductSearchThenError() throws Exception {
		launch();

		// This JAN is only in product search, yet it is saved with that title and artist, and the
		// reader restarts.
		scan("4988001700012");
		assertEquals("古い港の歌", column("4988001700012", "title"));
		assertEquals("港町ブラス", column("4988001700012", "artist"));
		assertEquals(BarcodeCaptureActivity.class.getName(), nextStartedClass());

		scan(UNKNOWN_JAN);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the first child of the dialog's custom view.
		TextView text = (TextView) ((ViewGroup) shadowOf(error).getView()).getChildAt(0);
		assertEquals(main.getString(R.string.view_main_barcode_error_msg), text.getText().toString());
		// Nothing is started until the error is acknowledged. OK then restarts the reader in
		// continuous mode.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BarcodeCaptureActivity.class.getName(), nextStartedClass());
		// Only the product-search CD was saved. The unknown JAN added nothing.
		assertEquals(1, (int) helper.tblBook.getBookTotalCount());
	}

	// 桁数違いは桁数を添えたメッセージだけ（単発モードでは再起動しない）
	@Test
	public void wrongLengthShowsLengthMessage() throws Exception {
		// Single mode, so a failed scan must not restart the reader.
		sp.edit().putString("barcode_repeat_mode", "1").commit();
		launch();

		// An 8-digit code: the message below wraps the digit count "8" between two strings.
		scan("49880011");

		assertEquals(main.getString(R.string.err_barcode_length_01) + "8" + main.getString(R.string.err_barcode_length_02),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		// The wrong-length code is neither looked up nor saved.
		assertEquals(0, (int) helper.tblBook.getBookTotalCount());
	}

	// 外部リーダー：ZXing アプリの SCAN_RESULT で検索・保存し、連続モードでは外部リーダーを再起動
	@Test
	public void externalReaderResultIsLookedUpAndSaved() throws Exception {
		// "1" selects the external reader app.
		sp.edit().putString("ini_value_barcode_reader", "1").commit();
		launch();

		Intent scanner = Harness.pressBarcodeButton(main);
		// The external reader is reached by an implicit SCAN intent aimed at the ZXing app
		// package.
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		assertEquals("com.google.zxing.client.android", scanner.getPackage());
		// The external app reports the code under SCAN_RESULT instead of "Barcode".
		shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4988001400011"));
		Harness.finishLoads();

		assertEquals("四季", column("4988001400011", "title"));
		// No current folder is set in this test, so the CD is saved at the top level (-1).
		assertEquals("-1", column("4988001400011", "parent_id"));
		// In continuous mode the external scanner is restarted, identified by its action because
		// the intent has no component.
		assertEquals("com.google.zxing.client.android.SCAN", nextStartedClass());
	}
}
