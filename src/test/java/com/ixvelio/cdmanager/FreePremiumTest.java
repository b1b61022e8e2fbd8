/*
 * Covers the free-premium page and the point rules the main screen applies when it starts. A
 * reward is earned by waiting until the show button reports ready, then confirming playback. The
 * page is kept up to date through javascript: URLs, which the WebView shadow records as the last
 * loaded URL. The expiry tests seed ini_value_premium_point and ini_value_premium_time before
 * launching the main screen. On start, the screen spends one point per whole six hours elapsed and
 * moves the saved time forward by those whole periods.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Free premium; the rewarded ad stand-in adds points, the page shows them, the main screen
 * drops its ads while points last (1 point per 6 hours).
 */
@RunWith(RobolectricTestRunner.class)
public class FreePremiumTest {

	/**
	 * One hour in milliseconds, used to back-date the saved premium time.
	 */
	private static final long HOUR = 3600000L;

	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	private SharedPreferences sp() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void startMain() {
		Harness.startNetwork();
		mainController = Harness.launchMain();
		main = mainController.get();
	}

	private String lastPageUrl(FreePremiumActivity free) {
		return shadowOf((WebView) free.findViewById(R.id.web_page)).getLastLoadedUrl();
	}

	// 動画の準備ができたらボタンを押し、確認ダイアログで再生する
	private void watchAd(FreePremiumActivity free) {
		Button show = free.findViewById(R.id.btn_show);
		// Idling one second lets the preparation timer run until the button's label changes from
		// the preparation text to the show text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(free.getString(R.string.btn_free_premium_show), show.getText().toString());
		show.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rewardAddsPointsShownAndKept() {
		startMain();
		assertEquals(View.VISIBLE, main.findViewById(R.id.lay_adv).getVisibility());
		main.findViewById(R.id.tgl_etc).performClick();
		main.findViewById(R.id.btn_u_free_premium).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FreePremiumActivity.class.getName(), intent.getComponent().getClassName());

		FreePremiumActivity free = Robolectric.buildActivity(FreePremiumActivity.class, intent).setup().get();
		WebView page = free.findViewById(R.id.web_page);
		assertEquals("file:///android_asset/free_premium.html", lastPageUrl(free));
		// ページの読み込み完了 (Robolectric の WebView は読み込まないので、ここで知らせる)
		shadowOf(page).getWebViewClient().onPageFinished(page, lastPageUrl(free));
		// Once the page has finished loading, the activity pushes the current point count, 0 here,
		// into it.
		assertEquals("javascript:setPoint(0);", lastPageUrl(free));
		Button show = free.findViewById(R.id.btn_show);
		assertTrue(show.getText().toString().startsWith(free.getString(R.string.btn_free_premium_preparation)));

		long before = System.currentTimeMillis();
		watchAd(free);
		assertEquals("javascript:setPoint(1);", lastPageUrl(free));
		assertEquals(free.getString(R.string.msg_free_premium_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sp().getInt("ini_value_premium_point", 0));
		// The reward stamps the current time, so it can be no earlier than the value taken just
		// before the ad.
		assertTrue(sp().getLong("ini_value_premium_time", 0) >= before);
		assertEquals(1, sp().getInt("ini_value_premium_backcolor", 0));

		// 次の動画でさらに加算
		watchAd(free);
		assertEquals("javascript:setPoint(2);", lastPageUrl(free));
		assertEquals(2, sp().getInt("ini_value_premium_point", 0));

		free.findViewById(R.id.btn_close).performClick();
		assertTrue(free.isFinishing());
		// Pausing and resuming makes the main screen check points again, which hides the ad
		// container and empties it.
		mainController.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.lay_adv).getVisibility());
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.lay_adv)).getChildCount());
	}

	// 準備中に閉じると、画面の破棄後はタイマーが動かない
	@Test
	public void closedWhilePreparingStopsTimer() {
		// Built without an intent from the main screen because only the timer's behaviour after
		// close is checked.
		ActivityController<FreePremiumActivity> controller = Robolectric.buildActivity(FreePremiumActivity.class).setup();
		FreePremiumActivity free = controller.get();
		Button show = free.findViewById(R.id.btn_show);
		free.findViewById(R.id.btn_close).performClick();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two seconds of idling after destroy leaves the preparation text as it was, so the timer
		// no longer changes the button.
		assertEquals(free.getString(R.string.btn_free_premium_preparation), show.getText().toString());
	}

	// 6時間ごとに1ポイント消費。残りがあれば広告なしのまま
	@Test
	public void pointsSpentEverySixHours() {
		long used = System.currentTimeMillis() - 13 * HOUR;
		sp().edit().putInt("ini_value_premium_point", 3).putLong("ini_value_premium_time", used).commit();
		startMain();
		assertEquals(1, sp().getInt("ini_value_premium_point", 0));
		// 13 hours hold two whole 6-hour periods, so 3 points drop to 1 and the time moves forward
		// by exactly 12 hours rather than to now; the extra hour counts toward the next period.
		assertEquals(used + 12 * HOUR, sp().getLong("ini_value_premium_time", 0));
		assertEquals(View.GONE, main.findViewById(R.id.lay_adv).getVisibility());
	}

	// 使い切るとお知らせが出て、広告が戻る
	@Test
	public void pointsRunOut() {
		sp().edit().putInt("ini_value_premium_point", 1)
				.putLong("ini_value_premium_time", System.currentTimeMillis() - 7 * HOUR).commit();
		startMain();
		// 7 hours hold one whole period, which spends the only point and leaves 0.
		assertEquals(0, sp().getInt("ini_value_premium_point", -1));
		assertEquals(View.VISIBLE, main.findViewById(R.id.lay_adv).getVisibility());
		// With the points gone, one ad view is put back into the container.
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.lay_adv)).getChildCount());
		boolean told = false;
		// Every shown AlertDialog that is still showing is checked, so the notice is found even if
		// another dialog opened after it.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				told |= main.getString(R.string.msg_point_used).equals(
						shadowOf((AlertDialog) d).getMessage().toString());
			}
		}
		assertTrue(told);
	}
}
