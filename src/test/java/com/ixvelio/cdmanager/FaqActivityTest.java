/*
 * Drives the FAQ screen, opened from the main screen's FAQ button, against the local server's faq
 * feed. One test reads the group rows and clicks a question so that its answer loads on demand and
 * expands. The other points the feed at a file that does not exist and expects an empty list and
 * the err_faq toast. tearDown clears that override afterwards.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * FAQ. 画面下の FAQ ボタンから FAQ 画面を開くと、配信 (faq_url) の質問が並び、質問を押すと回答が開く。
 * 配信が取れなければ err_faq を出す。
 */
@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {

	private MainActivity main;

	@Before
	public void setUp() {
		Harness.startNetwork();
		main = Harness.launchMainDiscardingStartedScreens().get();
	}

	@After
	public void tearDown() {
		// setDataFile keeps the override in a JVM-wide system property, so without this reset the
		// broken feed would carry into every later test in the same JVM.
		Harness.setDataFile("faq", null);
	}

	@Test
	public void listFromFeedThenAnswerOpens() throws Exception {
		FaqActivity faq = openFaq();
		ExpandableListView list = faq.findViewById(R.id.faq_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		assertEquals(4, adapter.getGroupCount());
		assertEquals("バーコードが読み取れません", groupText(list, 0, R.id.title));
		assertEquals("2024/12/01 12:00:00", groupText(list, 2, R.id.date_text));
		assertEquals("フォルダの並び順を変えたい", groupText(list, 2, R.id.title));

		// 3番目の質問を押すと、その回答 (id=3) を取りに行って開く
		list.performItemClick(list.getChildAt(2), 2, adapter.getGroupId(2));
		// The answer is fetched in the background after the click, so the expansion and the child
		// count can only be checked once the loads have settled.
		Harness.finishLoads();

		assertTrue(list.isGroupExpanded(2));
		assertEquals(1, adapter.getChildrenCount(2));
		TextView answer = adapter.getChildView(2, 0, true, null, list).findViewById(R.id.html_text);
		assertEquals("並び替えボタンから項目をドラッグして順番を変えられます。\n項目をタップすると昇順・降順が切り替わります。",
				answer.getText().toString().trim());
		// Group 0 was never clicked, so it has no answer child, which shows that answers are
		// fetched one question at a time.
		assertEquals(0, adapter.getChildrenCount(0));
	}

	@Test
	public void failingFeedShowsError() throws Exception {
		// No file exists at this path, so the faq feed fails and the screen has nothing to list.
		Harness.setDataFile("faq", new File("target/no-such-faq.json"));

		FaqActivity faq = openFaq();

		assertEquals(0, ((ExpandableListView) faq.findViewById(R.id.faq_list)).getExpandableListAdapter().getGroupCount());
		assertEquals(faq.getString(R.string.err_faq), ShadowToast.getTextOfLatestToast());
	}

	private FaqActivity openFaq() throws Exception {
		main.findViewById(R.id.btn_u_show_faq).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FaqActivity.class.getName(), intent.getComponent().getClassName());
		FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, intent).setup().get();
		// Waits here so that the feed request made when the screen starts has filled, or failed to
		// fill, the adapter before callers read it.
		Harness.finishLoads();
		return faq;
	}

	private static String groupText(ExpandableListView list, int group, int id) {
		// Builds a new group view with a null convertView, so the text comes from the adapter's
		// current data whichever rows the ListView has laid out.
		TextView tv = list.getExpandableListAdapter().getGroupView(group, false, null, list).findViewById(id);
		return tv.getText().toString();
	}
}
