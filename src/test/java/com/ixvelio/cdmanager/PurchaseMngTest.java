/*
 * Tests purchase management. MngPurchasingActivity totals CDs by purchase date for each month of a
 * year, or for each year, as counts or as yen amounts. A month row opens MngActivity listing that
 * month's CDs, and a CD there opens BookInputActivity for editing. setUp seeds five top-level CDs
 * dated from the current year: two in March, one in July, one in December of last year, and one
 * with no purchase date. Each child screen's result is handed back by hand, which makes the parent
 * reload and recount.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 購入管理 (MngPurchasingActivity) 購入日の年別・月別に枚数/金額 → 月の一覧 (MngActivity) → 編集。
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseMngTest {

	private MainActivity main;
	/**
	 * Years come from the clock, so the seeded dates and the expected labels always fall in this
	 * year and last year.
	 */
	private final String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	private final String lastYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);

	@Before
	public void setUp() {
		// 初回のヘルプ表示などを読み捨てる
		main = Harness.launchMainDiscardingStartedScreens().get();

		cd("三月のCD", year + "/03/05", 1000);
		cd("三月のLP", year + "/03/28", 2500);
		cd("七月のCD", year + "/07/10", 3000);
		cd("去年のCD", lastYear + "/12/01", 500);
		// Has no purchase date; the year view and the year list leave it out.
		cd("購入日なし", "", 9999);
	}

	private void cd(String title, String bdate, int price) {
		Harness.insertCd(main, "parent_id", -1, "title", title, "bdate", bdate, "price", price);
	}

	private MngPurchasingActivity openMng() {
		Intent request = Harness.pressAndTakeStartedIntent(main, R.id.btn_u_mng_purchasing, MngPurchasingActivity.class);
		return Robolectric.buildActivity(MngPurchasingActivity.class, request).setup().get();
	}

	// 一覧の各行「日付 件数 単位」
	private static List<String> rows(Activity a) {
		ListView list = a.findViewById(R.id.search_list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.dateInfo)).getText() + " "
					+ ((TextView) row.findViewById(R.id.countInfo)).getText());
		}
		return rows;
	}

	private static void tapRow(Activity a, int pos) {
		ListView list = a.findViewById(R.id.search_list);
		// Passes pos as both position and id, with no row view.
		list.performItemClick(null, pos, pos);
	}

	@Test
	public void monthTotalsOpenTheMonthAndEditACd() throws Exception {
		MngPurchasingActivity p = openMng();
		// 今年の12か月、12月から
		List<String> months = rows(p);
		// The month view lists this year's 12 months newest first, so index = 12 - month: July is
		// 5 and March is 9.
		assertEquals(12, months.size());
		assertEquals(year + "年12月 0 枚", months.get(0));
		assertEquals(year + "年07月 1 枚", months.get(5));
		assertEquals(year + "年03月 2 枚", months.get(9));

		// 金額で
		p.findViewById(R.id.rb_pmng_kingaku).performClick();
		// March is 1000 + 2500 = 3500, shown with a thousands separator.
		assertEquals(year + "年03月 3,500 円", rows(p).get(9));

		// 3月を開く
		tapRow(p, 9);
		// Started for result, so its result can be handed back to the totals screen later.
		Intent monthRequest = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(MngActivity.class.getName(), monthRequest.getComponent().getClassName());
		MngActivity m = Robolectric.buildActivity(MngActivity.class, monthRequest).setup().get();
		Harness.finishLoads();
		// 月の一覧は購入管理画面の題名を引き継ぐ
		assertEquals(p.getString(R.string.title_mng_purchasing), m.getTitle().toString());
		assertEquals(m.getString(R.string.msg_mng_hitcount) + "2" + m.getString(R.string.msg_hittani),
				((TextView) m.findViewById(R.id.msg_mng_count)).getText().toString());
		ListView list = m.findViewById(R.id.search_list);
		assertEquals(2, list.getAdapter().getCount());
		// The earlier March purchase comes first.
		assertEquals("三月のCD", ((Element) list.getAdapter().getItem(0)).getName());

		// CDを開いて購入日を7月に直す
		tapRow(m, 0);
		Intent edit = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(BookInputActivity.class.getName(), edit.getComponent().getClassName());
		BookInputActivity input = Robolectric.buildActivity(BookInputActivity.class, edit).setup().get();
		EditText bdate = input.findViewById(R.id.txt_book_input_bdate);
		assertEquals(year + "/03/05", bdate.getText().toString());
		// Moving the date into July takes this CD out of the March list.
		bdate.setText(year + "/07/05");
		input.findViewById(R.id.btn_book_input_save).performClick();
		ShadowActivity si = shadowOf(input);
		// Saving finishes with result code 1, which MngActivity answers with a toast and a reload.
		assertEquals(1, si.getResultCode());
		shadowOf(m).receiveResult(edit, si.getResultCode(), si.getResultIntent());
		Harness.finishLoads();
		assertEquals(m.getString(R.string.msg_book_saved), ShadowToast.getTextOfLatestToast());
		// Only the LP is left in March.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("三月のLP", ((Element) list.getAdapter().getItem(0)).getName());

		// 閉じると集計がやり直される
		m.findViewById(R.id.btn_mng_cancel).performClick();
		shadowOf(p).receiveResult(monthRequest, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		// After the recount, July is 3000 + 1000 = 4000 and March is 2500 alone.
		assertEquals(year + "年07月 4,000 円", rows(p).get(5));
		assertEquals(year + "年03月 2,500 円", rows(p).get(9));
	}

	@Test
	public void yearTotalsOpenTheMonthsOfAYear() {
		MngPurchasingActivity p = openMng();
		View yearButton = p.findViewById(R.id.btn_pmng_year);
		yearButton.performClick();
		// 購入日のないCDは数えない
		assertEquals(Arrays.asList(year + "年 3 枚", lastYear + "年 1 枚"), rows(p));
		// The year button is hidden while the year list shows, and reappears once a year's months
		// are shown.
		assertEquals(View.GONE, yearButton.getVisibility());

		// 去年を開くと去年の月別
		tapRow(p, 1);
		// Tapping a year switches the list in place instead of starting another screen.
		assertNull(shadowOf(p).getNextStartedActivityForResult());
		List<String> months = rows(p);
		assertEquals(lastYear + "年12月 1 枚", months.get(0));
		// Index 9 is March of last year, which has no CDs.
		assertEquals(lastYear + "年03月 0 枚", months.get(9));
		assertEquals(View.VISIBLE, yearButton.getVisibility());

		// 空の月は開かない
		tapRow(p, 9);
		assertNull(shadowOf(p).getNextStartedActivityForResult());
		assertEquals(p.getString(R.string.msg_mng_null), ShadowToast.getTextOfLatestToast());
	}

	// 年別の一覧 (DbTblDatBook) も購入日で数え、レーベルは問わない
	@Test
	public void yearListCountsCdsByPurchaseDate() {
		// Each year string is a padded count, a full-width space and the year.
		assertEquals(Arrays.asList("   3枚　" + year, "   1枚　" + lastYear),
				new DbHelper(main).tblBook.loadPurchasingYearData());
	}

	// 月の一覧で、小さいCD画像はそのままの大きさ
	@Test
	public void smallCoverIsNotEnlarged() throws Exception {
		// Adds a CD with Harness's image, bought in July of this year.
		Harness.insertCd(main, "parent_id", -1, "title", "画像つき", "bdate", year + "/07/20", "img", Harness.png());
		MngPurchasingActivity p = openMng();
		// Index 5 is July in this year's month list.
		tapRow(p, 5);
		Intent monthRequest = shadowOf(p).getNextStartedActivityForResult().intent;
		// 一覧は描かずに (読み込み中の描画とぶつからないよう) 読み込みだけ待つ
		MngActivity m = Robolectric.buildActivity(MngActivity.class, monthRequest).create().get();
		Harness.finishLoads();
		ListView list = m.findViewById(R.id.search_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Element e = (Element) list.getAdapter().getItem(i);
			if (e.getName().equals("画像つき")) {
				// A width of 8 means the cover kept its size and was not scaled up for the row.
				assertEquals(8, e.getBook().img.getWidth());
				return;
			}
		}
		// Reaching this line means the CD with the image was missing from the July list.
		throw new AssertionError("no row");
	}
}
