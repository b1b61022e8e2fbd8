/*
 * Robolectric tests for the JAN search screen opened from the main screen's JAN button. setUp
 * launches main, presses that button and builds JancodeSearchActivity from the started intent. The
 * request is kept so the search screen's result can be fed back into main. search types a code and
 * presses start through Harness, which waits for the network and the row images; tapRow clicks a
 * row by its adapter position. Saves go through Harness.saveBookInput and are then checked in the
 * list rows, in the DbHelper book table and in the result intent.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * JAN code search screen from the main screen's JAN button: look a JAN up (CD search, product
 * search as the fallback), list it, add it through BookInputActivity, and the main list shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class JancodeSearchTest {

	private MainActivity main;
	/**
	 * The intent main started. receiveResult must be given this same object so main can match the
	 * result to its request.
	 */
	private Intent request;
	private JancodeSearchActivity jan;

	@Before
	public void setUp() {
		Harness.startNetwork();
		Harness.markHelpSeen(RuntimeEnvironment.getApplication());
		main = Harness.launchMainDiscardingStartedScreens().get();

		request = Harness.pressAndTakeStartedIntent(main, R.id.btn_u_jancode, JancodeSearchActivity.class);
		jan = Robolectric.buildActivity(JancodeSearchActivity.class, request).setup().get();
	}

	// JANを入れて検索し、通信 (一覧の画像も) が終わるまで待つ
	private void search(String code) throws InterruptedException {
		((EditText) jan.findViewById(R.id.txt_jancode_search_text)).setText(code);
		Harness.pressSearchAndWaitForImages(jan.findViewById(R.id.btn_jancode_search_start));
	}

	private ListView list() {
		return jan.findViewById(R.id.search_list);
	}

	// 一覧の行をタップ
	private void tapRow(int pos) {
		// getChildAt counts from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition; for example, position 3 with row 2 first visible takes child 1.
		list().performItemClick(list().getChildAt(pos - list().getFirstVisiblePosition()), pos, pos);
	}

	@Test
	public void lookUpTwoJansAndAddOne() throws Exception {
		// CD検索にない JAN はプロダクト検索で見つかる
		search("4988001700012");
		assertEquals(List.of("古い港の歌"), Harness.searchResultTitles(list()));
		// The explanation text txt_jancode_exp01 is hidden once a search has shown results.
		assertEquals(View.GONE, jan.findViewById(R.id.txt_jancode_exp01).getVisibility());
		// 次の JAN で一覧は入れ替わる
		search("4988001100010");
		// Exactly one title is listed, so the earlier result was replaced, not appended to.
		assertEquals(List.of("青い街"), Harness.searchResultTitles(list()));
		View row = list().getChildAt(0);
		// A hidden status view means this CD is not yet stored.
		assertEquals(View.GONE, row.findViewById(R.id.status).getVisibility());

		tapRow(0);
		Intent input = shadowOf(jan).getNextStartedActivityForResult().intent;
		assertEquals(BookInputActivity.class.getName(), input.getComponent().getClassName());
		// The add request carries id -3 and parent_id -1, the parent these tests use for the top
		// folder.
		assertEquals(-3L, input.getLongExtra("id", 0));
		assertEquals(-1L, input.getLongExtra("parent_id", 0));
		assertEquals("星野ミライ", input.getStringExtra("artist"));
		assertNotNull(input.getParcelableExtra("img"));
		// saveBookInput returns the new row id. After it, the toast, the row's visible status and
		// the stored title are all checked.
		long id = Harness.saveBookInput(jan, input);
		assertTrue(id > 0);
		assertEquals(jan.getString(R.string.msg_book_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.status).getVisibility());
		assertEquals("青い街", new DbHelper(jan).tblBook.getBookName(id));

		// 戻るとメイン画面の一覧に入っている
		jan.onBackPressed();
		assertTrue(jan.isFinishing());
		ShadowActivity sj = shadowOf(jan);
		assertEquals(1, sj.getResultCode());
		shadowOf(main).receiveResult(request, sj.getResultCode(), sj.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(id), Harness.mainListIds(main));
	}

	// 桁数違いは問い合わせない。どこにもない JAN は「見つからない」
	@Test
	public void wrongLengthAndNotFound() throws Exception {
		// A 12-digit code shows the no-input toast, and no loader with id 10 is created, so no
		// query was sent.
		search("498800110001");
		assertEquals(jan.getString(R.string.msg_jancode_search_noinput), ShadowToast.getTextOfLatestToast());
		assertNull(jan.getLoaderManager().getLoader(10));

		// A 13-digit code found by neither search leaves the list empty, shows the not-found
		// message and a server-error toast.
		search("4900000000000");
		assertEquals(0, list().getCount());
		assertEquals(View.VISIBLE, jan.findViewById(R.id.msg_jancode_search_null).getVisibility());
		assertEquals(jan.getString(R.string.err_jancode_search_server), ShadowToast.getTextOfLatestToast());
	}

	// 保存の後に「キャンセル」で閉じても、保存した CD は呼び出し元へ返る
	@Test
	public void cancelAfterSaveReturnsSavedCd() throws Exception {
		search("4988001100010");
		tapRow(0);
		long id = Harness.saveBookInput(jan, shadowOf(jan).getNextStartedActivityForResult().intent);
		// Cancel after a save still finishes with result code 1, and saved_ids lists the saved id.
		jan.findViewById(R.id.btn_jancode_search_cancel).performClick();
		assertEquals(1, shadowOf(jan).getResultCode());
		assertEquals(List.of(id), shadowOf(jan).getResultIntent().getSerializableExtra("saved_ids"));
	}

	// 使い回した行に画像の取れない CD を描くと、前の CD の画像は入らず、待ち表示が消えてダミー画像
	@Test
	public void recycledRowShowsOnlyItsOwnImage() throws Exception {
		search("4988001100010");
		JancodeSearchAdapter adapter = (JancodeSearchAdapter) list().getAdapter();
		// Harness receives the adapter's own addElement as the way to add a row whose image cannot
		// be fetched.
		Harness.checkRecycledRowShowsOnlyItsOwnImage(adapter, list(), data -> adapter.addElement(data, false, ""));
	}

	// 登録済みの JAN は登録済みと表示され、タップで更新・削除・無視を選ぶ (削除で未登録に戻る)
	@Test
	public void storedJanOffersUpdateOrDelete() throws Exception {
		search("4988001100010");
		tapRow(0);
		long id = Harness.saveBookInput(jan, shadowOf(jan).getNextStartedActivityForResult().intent);
		// Searching the same JAN again marks its element as registered.
		search("4988001100010");
		WebElement e = (WebElement) list().getItemAtPosition(0);
		assertTrue(e.getIsRegisterd());

		tapRow(0);
		// Tapping a registered row starts no input screen. Instead it opens a choice dialog whose
		// title begins with the bracketed title.
		assertNull(shadowOf(jan).getNextStartedActivityForResult());
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(choose).getTitle().toString().startsWith("[青い街]"));
		// Item 1 is chosen and then confirmed with the positive button. After idling, the element
		// is unregistered, getIdFromJan gives 0 and getBookName gives an empty name for the saved
		// id.
		shadowOf(choose).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(e.getIsRegisterd());
		assertEquals(0, new DbHelper(jan).tblBook.getIdFromJan("4988001100010", -1));
		assertEquals("", new DbHelper(jan).tblBook.getBookName(id));
	}
}
