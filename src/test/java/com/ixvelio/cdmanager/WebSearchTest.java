/*
 * Exercises the web search screen against catalogue data served through Harness: searching by
 * title, artist and genre, adding the next page when the list reaches its end, registering a hit
 * through the book input screen, and opening a hit's shop link. setUp starts the network harness
 * and marks help as seen, so the main screen opens on its list, then builds the search screen from
 * the intent started by the web button. Searches and page loads finish asynchronously, so each
 * step that starts one calls Harness.finishLoads before the list is read.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Web検索 (WebSearchActivity)。アーティスト・タイトル・ジャンルで楽天ブックスCD検索 (スタンドイン) を引き、
 * 最後の行まで送ると次のページを読み、行をタップして登録 (BookInputActivity, id -3)、ショップを開く。
 * カタログ (stubs/server/data/catalogue.json): 星野ミライ 4枚 (ジャンル 002101002)、J-POP (002101) は 5枚。
 */
@RunWith(RobolectricTestRunner.class)
public class WebSearchTest {

	private MainActivity main;
	private Intent request;
	/**
	 * Screen under test; searchByArtistAndAddCd rebuilds it from the same request to check a
	 * second search.
	 */
	private WebSearchActivity ws;

	@Before
	public void setUp() throws Exception {
		Harness.startNetwork();
		Harness.markHelpSeen(RuntimeEnvironment.getApplication());
		main = Harness.launchMain().get();
		Harness.finishLoads();
		// Drops the intents the main screen started during launch, so the web button's intent is
		// the next one taken.
		shadowOf(main).clearNextStartedActivities();

		// 「Web検索」ボタンで検索画面を開く
		request = Harness.pressAndTakeStartedIntent(main, R.id.btn_u_web, WebSearchActivity.class);
		ws = Robolectric.buildActivity(WebSearchActivity.class, request).setup().get();
	}

	@After
	public void tearDown() {
		// Resets the catalogue after each test, so a file one test set does not carry into the
		// next.
		Harness.setDataFile("catalogue", null);
	}

	@Test
	public void searchByArtistAndAddCd() throws Exception {
		search("", "星野ミライ");

		// 発売日の新しい順 (sort=-releaseDate)
		assertEquals(List.of("青い街", "夜明けのうた", "ひかりの粒", "はじまりの歌"), titles());
		assertEquals(ws.getString(R.string.msg_hitcount) + "4" + ws.getString(R.string.msg_hittani),
				((TextView) ws.findViewById(R.id.msg_websearch_count)).getText().toString());
		// size は size_items の番号 ("1" = CD)
		assertTrue(text(row(0), R.id.etcExp).contains("CD"));

		ListView lv = ws.findViewById(R.id.search_list);
		// row(0) scrolls to and returns the view being clicked; the started intent then carries
		// the extras the input screen is filled from.
		lv.performItemClick(row(0), 0, 0);
		Intent input = shadowOf(ws).getNextStartedActivityForResult().intent;
		assertEquals(BookInputActivity.class.getName(), input.getComponent().getClassName());
		assertEquals(-3L, input.getLongExtra("id", 0));
		assertEquals("4988001100010", input.getStringExtra("jan"));
		assertTrue(input.getParcelableExtra("img") instanceof Bitmap);

		BookInputActivity book = Robolectric.buildActivity(BookInputActivity.class, input).setup().get();
		assertEquals("青い街", ((EditText) book.findViewById(R.id.txt_book_input_title)).getText().toString());
		book.findViewById(R.id.btn_book_input_save).performClick();
		assertEquals(1, shadowOf(book).getResultCode());
		// The saved CD's id from the input screen's result is what the search screen must later
		// report in saved_ids.
		long id = shadowOf(book).getResultIntent().getLongExtra("id", -1);
		// Relaying result code 1 makes the search screen mark the row and set its own result;
		// finishLoads lets the background work settle.
		shadowOf(ws).receiveResult(input, 1, shadowOf(book).getResultIntent());
		Harness.finishLoads();

		// 行に「登録済み」が付き、検索画面は保存したCDを返す
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.status).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.status).getVisibility());
		assertEquals(1, shadowOf(ws).getResultCode());
		// After one save, saved_ids is a serializable list holding just that CD's id.
		assertEquals(List.of(id), shadowOf(ws).getResultIntent().getSerializableExtra("saved_ids"));

		ws.findViewById(R.id.btn_websearch_cancel2).performClick();
		assertTrue(ws.isFinishing());
		// Handing the search result to the main screen makes it reload, and the new CD shows up as
		// a row.
		shadowOf(main).receiveResult(request, shadowOf(ws).getResultCode(), shadowOf(ws).getResultIntent());
		Harness.finishLoads();
		assertTrue(Harness.mainListRowNames(main).contains("青い街"));

		// 登録済みの JAN は次の検索でも印が付く
		ws = Robolectric.buildActivity(WebSearchActivity.class, request).setup().get();
		// This is a new screen instance, so the mark has to come from the stored CD, not from the
		// first screen's state.
		search("", "星野ミライ");
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.status).getVisibility());
	}

	@Test
	public void searchByTitleAndGenre() throws Exception {
		// The key night matches Night Drive, so the title match ignores letter case.
		search("night", "");
		assertEquals(List.of("Night Drive"), titles());

		// 親ジャンル J-POP (002101) は子ジャンルのCDも含む
		restart();
		((EditText) ws.findViewById(R.id.txt_websearch_title)).setText("");
		// The title box was emptied by hand after restart, so the parent genre is the only
		// condition.
		select(R.id.spn_genre_p, "002101");
		search("", "");
		assertEquals(5, titles().size());

		// 子ジャンル (002101002) が親より優先される
		restart();
		// With the child set, the result is that child's four CDs, newest release first, not the
		// parent's five.
		select(R.id.spn_genre_c, "002101002");
		search("", "");
		assertEquals(List.of("青い街", "夜明けのうた", "ひかりの粒", "はじまりの歌"), titles());
	}

	@Test
	public void scrollToTheEndLoadsTheNextPage() throws Exception {
		// Builds 35 items for one artist whose release day rises with the item number, so
		// newest-first order puts 曲集35 first and 曲集01 last.
		JSONArray items = new JSONArray();
		for (int i = 1; i <= 35; i++) {
			items.put(new JSONObject().put("title", String.format("曲集%02d", i)).put("titleKana", "")
					.put("artistName", "ページ楽団").put("artistNameKana", "").put("label", "ページレコード")
					.put("jan", String.valueOf(4988009000000L + i)).put("makerCode", "PG-" + i).put("size", "1")
					.put("booksGenreId", "002101002").put("playList", "").put("salesDate", String.format("2020年01月%02d日", i))
					.put("itemPrice", 1000).put("itemCaption", "").put("cover", "pg").put("color", "#336699"));
		}
		// The catalogue is written to a temporary UTF-8 file that the harness then serves;
		// tearDown switches back.
		File file = File.createTempFile("catalogue", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
		Harness.setDataFile("catalogue", file);

		search("", "ページ楽団");
		ListView lv = ws.findViewById(R.id.search_list);
		// The first page shows 30 of the 35 items.
		assertEquals(30, lv.getAdapter().getCount());
		assertEquals("曲集35", titles().get(0));

		// 最後の行まで送ると2ページ目を足す。半端なページの後はもう読まない
		lv.setSelection(29);
		Harness.finishLoads();
		assertEquals(35, lv.getAdapter().getCount());
		assertEquals("曲集01", titles().get(34));
		// The second page held 5 rows, fewer than 30, so reaching row 34 requests nothing and the
		// count stays 35.
		lv.setSelection(34);
		Harness.finishLoads();
		assertEquals(35, lv.getAdapter().getCount());
	}

	@Test
	public void shopButtonOpensTheAffiliateLink() throws Exception {
		search("夜明け", "");
		// The shop button starts a plain VIEW intent, not one that expects a result.
		row(0).findViewById(R.id.btn_shop).performClick();

		Intent view = shadowOf(ws).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The expected link wraps the item page URL, URL-encoded as UTF-8, in the affiliate
		// redirect under the app's affiliate id resource.
		assertEquals("https://hb.afl.rakuten.co.jp/hgc/" + ws.getString(R.string.rakutenaffiliateId) + "/?pc="
						+ URLEncoder.encode("https://books.rakuten.co.jp/rb/4988001100027/", StandardCharsets.UTF_8),
				view.getDataString());
	}

	@Test
	public void noInputAndServerErrorAreReported() throws Exception {
		// With both boxes empty and no genre, start only shows a toast, and the start layout stays
		// shown.
		ws.findViewById(R.id.btn_websearch_start).performClick();
		assertEquals(ws.getString(R.string.msg_websearch_noinput), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, ws.findViewById(R.id.lay_websearch_start).getVisibility());

		// Pointing the catalogue at a path that isn't there makes the search fail, so the screen
		// shows the server error, the no-hit message in place of the list, and the restart
		// controls.
		Harness.setDataFile("catalogue", new File("/nonexistent/catalogue.json"));
		search("", "星野ミライ");
		assertEquals(ws.getString(R.string.err_websearch_server), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, ws.findViewById(R.id.msg_websearch_null).getVisibility());
		assertEquals(View.GONE, ws.findViewById(R.id.search_list).getVisibility());
		assertEquals(View.VISIBLE, ws.findViewById(R.id.lay_websearch_restart).getVisibility());
	}

	/**
	 * Fills only non-empty keys, so a box given "" keeps what it already held; then starts the
	 * search and waits for its load.
	 */
	private void search(String title, String artist) throws Exception {
		if (!title.isEmpty()) {
			((EditText) ws.findViewById(R.id.txt_websearch_title)).setText(title);
		}
		if (!artist.isEmpty()) {
			((EditText) ws.findViewById(R.id.txt_websearch_artist)).setText(artist);
		}
		ws.findViewById(R.id.btn_websearch_start).performClick();
		Harness.finishLoads();
	}

	/**
	 * Restart returns to the input layout; idling runs any work it queued on the main looper.
	 */
	private void restart() {
		ws.findViewById(R.id.btn_websearch_restart).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ジャンルのスピナーで gid の行を選ぶ (親を選ぶと子の一覧が作り直される)
	private void select(int spinnerId, String gid) {
		Spinner spn = ws.findViewById(spinnerId);
		KeyValuePairAdapter adapter = (KeyValuePairAdapter) spn.getAdapter();
		// The position comes from the genre table's own lookup over the adapter's list, and -1
		// means the id isn't offered.
		int pos = new DbHelper(ws).tblGenre.findRownumInList(adapter.getList(), gid);
		assertNotEquals(-1, pos);
		spn.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 画面に並んでいる行 (pos 番目)
	private View row(int pos) {
		// ListView keeps child views only for on-screen rows, so the adapter position is mapped to
		// a child by subtracting the first visible position.
		ListView lv = ws.findViewById(R.id.search_list);
		lv.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private List<String> titles() {
		// Titles of the search list read through Harness; the assertions compare them in display
		// order.
		return Harness.searchResultTitles(ws.findViewById(R.id.search_list));
	}
}
