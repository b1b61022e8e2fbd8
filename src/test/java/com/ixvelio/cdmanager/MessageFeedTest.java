/*
 * Checks the daily message-feed check at startup. The first launch opens exactly one
 * InterMessageActivity, for the newest message that is newer than the saved date and allowed by
 * the CD count. A later launch with the daily check key removed fetches the feed again but opens
 * nothing, because the saved date already covers that message. setUp starts the network and marks
 * the startup notices as seen, so the message screen is the first activity started.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * お知らせ。起動時 (1日1回) にお知らせの配信 (msg_url) を見て、前に出したものより新しい日付の
 * お知らせを InterMessageActivity で一度だけ開く。古いもの、登録CD数が min に足りないものは開かない。
 * 配信 (stubs/server/data/messages.json): 3 = 2025/04/01 min 100、2 = 2025/03/01、1 = 2025/02/01。
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFeedTest {

	private SharedPreferences sp;

	@Before
	public void setUp() {
		Harness.startNetwork();
		Context app = RuntimeEnvironment.getApplication();
		// ヘルプ、新機能のお知らせ、フォルダ検索の案内は見た後の起動
		Harness.markStartNoticesSeen(app);
		sp = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void newMessageOpensOnce() throws Exception {
		// The feed is fetched and answered during launch, so the started intent is already queued
		// when launch() returns.
		MainActivity main = launch();

		Intent shown = shadowOf(main).getNextStartedActivity();
		assertEquals(InterMessageActivity.class.getName(), shown.getComponent().getClassName());
		String url = "https://cdmanager.example.com/message/2.html";
		assertEquals(url, shown.getStringExtra("url"));
		// 2 を出した後の 1 は古く、3 は登録CD数 (0) が足りない
		assertNull(shadowOf(main).getNextStartedActivity());
		// Building the screen from the same intent proves it loads the passed url into its
		// WebView.
		InterMessageActivity message = Robolectric.buildActivity(InterMessageActivity.class, shown).setup().get();
		assertEquals(url, shadowOf((WebView) message.findViewById(R.id.web_page)).getLastLoadedUrl());

		// 翌日の起動: 配信はまた全部を返すが、出したお知らせは開かない
		sp.edit().remove("MSG_DATE_CHK").commit();
		MainActivity next = launch();

		assertTrue(sp.contains("MSG_DATE_CHK"));		// 配信を見に行った
		assertNull(shadowOf(next).getNextStartedActivity());
		// The saved date is still message 2's, so the second launch neither advanced it nor
		// cleared it.
		assertEquals("2025/03/01", sp.getString("MSG_DATE_SAVE", ""));
	}

	/**
	 * Draining pending loads makes sure the feed answer and any message start have both happened
	 * before the caller inspects started activities.
	 */
	private static MainActivity launch() throws Exception {
		MainActivity main = Harness.launchMain().get();
		Harness.finishLoads();
		return main;
	}
}
