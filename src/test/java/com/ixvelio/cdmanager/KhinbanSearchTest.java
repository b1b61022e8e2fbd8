/*
 * Robolectric tests for the part-number search screen. open launches main, presses the part-number
 * button, builds KhinbanSearchActivity from the started intent and idles so the screen's start-up
 * checks finish. The daily limit lives in preferences: USE_DATE holds the last free-use day as
 * yyyyMMdd, next to the premium point count, the premium time and the no-ads flag. Tests write
 * these before open(), because the screen decides at start whether it can be used. usable reads
 * that decision back from the start button's label and the reason label.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;

/**
 * Part-number search from the main screen: the Ichiba item search gives the JAN, the CD search
 * lists the CD, it is added; without premium the search may be used once a day, premium points or
 * the no-ads purchase lift that limit.
 */
@RunWith(RobolectricTestRunner.class)
public class KhinbanSearchTest {

	/**
	 * Preference key for the day the free daily search was last used; it is compared with today()
	 * and written in the same format.
	 */
	private static final String USE_DATE = "ini_value_khinban_use_date";

	private MainActivity main;
	private Intent request;
	private KhinbanSearchActivity khinban;

	private SharedPreferences sp() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private String today() {
		// Today's local date as yyyyMMdd, the form the screen stores under USE_DATE, as
		// partNumberFindsJanAndAddsCd checks.
		return (String) DateFormat.format("yyyyMMdd", Calendar.getInstance());
	}

	// メイン画面の「品番」ボタンから品番検索画面を開く
	private void open() {
		Harness.startNetwork();
		Harness.markHelpSeen(RuntimeEnvironment.getApplication());
		main = Harness.launchMainDiscardingStartedScreens().get();

		request = Harness.pressAndTakeStartedIntent(main, R.id.btn_u_book_khinban, KhinbanSearchActivity.class);
		khinban = Robolectric.buildActivity(KhinbanSearchActivity.class, request).setup().get();
		// Idling lets dialogs posted at start, such as the point-used notice in
		// pointsRunOutHourly, show before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 品番を入れて検索し、通信 (一覧の画像も) が終わるまで待つ
	private void search(String main, String sub) throws InterruptedException {
		((EditText) khinban.findViewById(R.id.txt_khinban_search_text)).setText(main);
		((EditText) khinban.findViewById(R.id.txt_khinban_search_text02)).setText(sub);
		Harness.pressSearchAndWaitForImages(khinban.findViewById(R.id.btn_khinban_search_start));
	}

	private ListView list() {
		return khinban.findViewById(R.id.search_list);
	}

	// 1行目をタップして登録画面で保存し、結果を品番検索画面へ返す
	private long addFirstRow() {
		// Child 0 is the first row, with position 0, because the list has not been scrolled.
		list().performItemClick(list().getChildAt(0), 0, 0);
		Intent input = shadowOf(khinban).getNextStartedActivityForResult().intent;
		// An add from this screen uses the same id -3 as an add from the JAN search.
		assertEquals(-3L, input.getLongExtra("id", 0));
		return Harness.saveBookInput(khinban, input);
	}

	/**
	 * True only when the start button shows its normal label and the reason label is gone; the
	 * refused state changes both.
	 */
	private boolean usable() {
		return ((Button) khinban.findViewById(R.id.btn_khinban_search_start)).getText().toString()
				.equals(khinban.getString(R.string.btn_khinban_search))
				&& khinban.findViewById(R.id.txt_khinban_search_reason).getVisibility() == View.GONE;
	}

	@Test
	public void partNumberFindsJanAndAddsCd() throws Exception {
		open();
		assertTrue(usable());
		// 市場の出品本文の JAN から CD 検索
		search("MRCD", "1001");
		assertEquals(List.of("青い街"), Harness.searchResultTitles(list()));
		// The element's data map holds the JAN found for this part number.
		assertEquals("4988001100010", ((WebElement) list().getItemAtPosition(0)).getData().get("jan"));

		long id = addFirstRow();
		assertTrue(id > 0);
		assertTrue(((WebElement) list().getItemAtPosition(0)).getIsRegisterd());
		assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.status).getVisibility());
		// 無料の1日1回を使った
		assertEquals(today(), sp().getString(USE_DATE, ""));
		// The screen switches to refused right after the free use, without being reopened.
		assertTrue(!usable());

		// Back press returns result code 1. Fed to main with the same request, it makes folderView
		// hold exactly the added CD.
		khinban.onBackPressed();
		ShadowActivity sk = shadowOf(khinban);
		assertEquals(1, sk.getResultCode());
		shadowOf(main).receiveResult(request, sk.getResultCode(), sk.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		ListView folderView = main.findViewById(R.id.folderView);
		assertEquals(1, folderView.getAdapter().getCount());
		assertEquals(id, ((Element) folderView.getAdapter().getItem(0)).getId());
	}

	// 出品に JAN がなければ品番でプロダクト検索。JAN のある品番の後に同じ画面で検索しても同じ
	@Test
	public void partNumberWithoutJanFallsBackToProductSearch() throws Exception {
		// The no-ads flag is set, so the second search on the same day is not refused.
		sp().edit().putInt("ini_value_kakin_no_adv", 1).commit();
		open();
		search("MRCD", "1001");
		assertEquals(List.of("青い街"), Harness.searchResultTitles(list()));
		// The second search on the same screen instance replaces the list with the fallback
		// product-search result.
		search("TKGS", "3001");
		assertEquals(List.of("冒険のテーマ オリジナル・サウンドトラック"), Harness.searchResultTitles(list()));
	}

	// 保存の後に「キャンセル」で閉じても、保存した CD は呼び出し元へ返る
	@Test
	public void cancelAfterSaveReturnsSavedCd() throws Exception {
		open();
		search("MRCD", "1001");
		long id = addFirstRow();
		// Cancel after a save still finishes with result code 1, and saved_ids lists the saved id.
		khinban.findViewById(R.id.btn_khinban_search_cancel).performClick();
		assertEquals(1, shadowOf(khinban).getResultCode());
		assertEquals(List.of(id), shadowOf(khinban).getResultIntent().getSerializableExtra("saved_ids"));
	}

	// 使い回した行に画像の取れない CD を描くと、前の CD の画像は入らず、待ち表示が消えてダミー画像
	@Test
	public void recycledRowShowsOnlyItsOwnImage() throws Exception {
		open();
		search("MRCD", "1001");
		KhinbanSearchAdapter adapter = (KhinbanSearchAdapter) list().getAdapter();
		// Harness receives the adapter's own addElement as the way to add a row whose image cannot
		// be fetched.
		Harness.checkRecycledRowShowsOnlyItsOwnImage(adapter, list(), data -> adapter.addElement(data, false, ""));
	}

	// 本日使用済みでポイントなし: 検索せず理由を出す
	@Test
	public void usedTodayIsRefused() throws Exception {
		// Today is stored and there are no points. The button shows not_usable, the reason label
		// is visible, pressing search opens the reason dialog, and the list stays empty.
		sp().edit().putString(USE_DATE, today()).commit();
		open();
		assertEquals(khinban.getString(R.string.btn_khinban_search_not_usable),
				((Button) khinban.findViewById(R.id.btn_khinban_search_start)).getText().toString());
		assertEquals(View.VISIBLE, khinban.findViewById(R.id.txt_khinban_search_reason).getVisibility());
		search("MRCD", "1001");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(khinban.getString(R.string.msg_khinban_search_reason), shadowOf(dialog).getMessage().toString());
		assertEquals(0, list().getCount());
	}

	// ポイントがあれば使用済みの日でも使え、1日1回の分は使わない (別の出品の EAN から)
	@Test
	public void premiumPointsLiftTheDailyLimit() throws Exception {
		// USE_DATE is a past day, and the premium time is now, so none of the two points has run
		// out when the screen opens.
		String yesterday = "20000101";
		sp().edit().putString(USE_DATE, yesterday).putInt("ini_value_premium_point", 2)
				.putLong("ini_value_premium_time", System.currentTimeMillis()).commit();
		open();
		assertTrue(usable());
		search("LNTR", "2002");
		assertEquals(List.of("Harbor Lights"), Harness.searchResultTitles(list()));
		addFirstRow();
		// An add made with points leaves USE_DATE unchanged, and the screen stays usable.
		assertEquals(yesterday, sp().getString(USE_DATE, ""));
		assertTrue(usable());
	}

	// 広告なし購入済みなら本日使用済みでも使える
	@Test
	public void noAdsPurchaseLiftsTheDailyLimit() {
		// Today is already used, but the no-ads flag alone keeps the screen usable.
		sp().edit().putString(USE_DATE, today()).putInt("ini_value_kakin_no_adv", 1).commit();
		open();
		assertTrue(usable());
	}

	// ポイントは1時間に1つ減り、使い切るとお知らせが出て、本日使用済みなら使えなくなる
	@Test
	public void pointsRunOutHourly() {
		// One point, with its time two hours back. On open the count drops to 0, not below, the
		// point-used notice shows, and because today is already used the screen is refused.
		sp().edit().putString(USE_DATE, today()).putInt("ini_value_premium_point", 1)
				.putLong("ini_value_premium_time", System.currentTimeMillis() - 2 * 3600000L).commit();
		open();
		assertEquals(0, sp().getInt("ini_value_premium_point", -1));
		assertEquals(khinban.getString(R.string.msg_point_used),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!usable());
	}
}
