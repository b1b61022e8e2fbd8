/*
 * Tests SortOptionActivity, opened from the main screen's sort button. Tapping a row flips that
 * key's order, a long-press drag moves a key to the top, and saving returns result 1 so the main
 * list re-sorts. Each test inserts CDs before launching main, so the first list load already holds
 * them. It then compares main's list ids before and after the sort screen's result is handed back.
 * setUp is not used, because the CDs must exist before main starts.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * Sort options from the main screen's sort button; tap flips the order, drag reorders,
 * saving returns 1 and the main list follows.
 */
@RunWith(RobolectricTestRunner.class)
public class SortOptionActivityTest {

	private MainActivity main;

	// トップフォルダにCDを1枚登録する
	private long insertCd(String title, String jan) {
		// Both CDs get the same creation time, so that key cannot decide their order.
		return Harness.insertCd(RuntimeEnvironment.getApplication(),
				"parent_id", -1L, "title", title, "jan", jan, "c_dtm", "2024/01/01 10:00:00");
	}

	private void startMain() {
		// 初回のヘルプ表示などを読み捨てる
		main = Harness.launchMainDiscardingStartedScreens().get();
	}

	private Intent pressSort() {
		return Harness.pressAndTakeStartedIntent(main, R.id.btn_u_sort_down, SortOptionActivity.class);
	}

	private SortOptionActivity open(Intent request) {
		SortOptionActivity sort = Robolectric.buildActivity(SortOptionActivity.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return sort;
	}

	/**
	 * Finds a sort row by its displayed key name and fails the test if the row is absent.
	 */
	private int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((SortElement) list.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError("no sort row " + name);
	}

	/**
	 * Saves, then returns the result code given by Harness.handBack, which these tests expect to
	 * be 1.
	 */
	private int handBackSaved(Intent request, SortOptionActivity sort) {
		sort.findViewById(R.id.btn_sort_option_save).performClick();
		return Harness.handBack(main, request, sort);
	}

	@Test
	public void tapFlipsTitleOrderAndMainListFollows() {
		long alpha = insertCd("Alpha", "");
		long beta = insertCd("Beta", "");
		startMain();
		// With empty JANs, the title decides the order: Alpha, then Beta.
		assertEquals(Arrays.asList(alpha, beta), Harness.mainListIds(main));

		Intent request = pressSort();
		SortOptionActivity sort = open(request);
		ListView list = sort.findViewById(R.id.sort_list);
		int pos = rowOf(list, sort.getString(R.string.book_title));
		// The child view index is the adapter position minus the first visible position.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		// One tap sets the title row's order value to 1.
		assertEquals(1, ((SortElement) list.getAdapter().getItem(pos)).getOrder());

		assertEquals(1, handBackSaved(request, sort));
		// The main list is now reversed by title.
		assertEquals(Arrays.asList(beta, alpha), Harness.mainListIds(main));
	}

	@Test
	public void dragTitleToTopAndMainListFollows() {
		// JANの順（既定ではタイトルより優先）とタイトルの順が逆になる2枚
		long alpha = insertCd("Alpha", "4900000000002");
		long beta = insertCd("Beta", "4900000000001");
		startMain();
		// Beta comes first because its JAN is smaller.
		assertEquals(Arrays.asList(beta, alpha), Harness.mainListIds(main));

		Intent request = pressSort();
		SortOptionActivity sort = open(request);
		ListView list = sort.findViewById(R.id.sort_list);
		String title = sort.getString(R.string.book_title);
		int from = rowOf(list, title);
		// The title row must start below the top for the drag to move it.
		assertTrue(from > 0);

		// 長押ししたまま先頭の行まで動かして離す
		View row = list.getChildAt(from - list.getFirstVisiblePosition());
		View top = list.getChildAt(0);
		float x = row.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
		// Advancing the clock past the long-press and tap timeouts makes the list take the press
		// as a long press and start the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
		long now = SystemClock.uptimeMillis();
		// Move and up reuse the down time and land on the middle of the top row, dropping the
		// dragged row there.
		list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, top.getTop() + top.getHeight() / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, x, top.getTop() + top.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rowOf(list, title));

		assertEquals(1, handBackSaved(request, sort));
		// With title now the first key, Alpha comes before Beta despite the JANs.
		assertEquals(Arrays.asList(alpha, beta), Harness.mainListIds(main));
	}
}
