/*
 * Exercises the premium no-ads screen opened from the drawer, with the billing client reporting
 * either no purchase or a purchase recorded by the test. Each test follows the request intent into
 * PremiumActivity and checks the status text, the buy button and the stored kakin preference. It
 * then closes the screen and feeds its result back to MainActivity, which is paused and resumed to
 * reread the billing state and show or hide the ad layout. tearDown clears recorded purchases so
 * one test's purchase does not carry into the next.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The premium service ("no ads") from the drawer; the billing stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

	/**
	 * Kept so the main screen can be paused and resumed after the premium screen returns.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	@Before
	public void setUp() {
		// 初回のヘルプ表示などを読み捨てる
		mainController = Harness.launchMainDiscardingStartedScreens();
		main = mainController.get();
	}

	@After
	public void tearDown() {
		BillingClient.clearPurchasesForTest();
	}

	private Intent pressDrawerPremium() {
		return Harness.pressDrawerAndTakeStartedIntent(main, R.id.nav_premium_service, PremiumActivity.class);
	}

	private PremiumActivity open(Intent request) {
		PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, request).setup().get();
		// Idling lets the billing query's answer reach the screen before the status is read.
		shadowOf(Looper.getMainLooper()).idle();
		return premium;
	}

	// 閉じてメイン画面へ戻る（メイン画面は再開時に課金状態を読み直す）
	private void handBack(Intent request, PremiumActivity premium) {
		premium.findViewById(R.id.btn_premium_close).performClick();
		assertTrue(premium.isFinishing());
		ShadowActivity s = shadowOf(premium);
		// The two activities are built separately, so the premium screen's result code and intent
		// are delivered to main by hand.
		shadowOf(main).receiveResult(request, s.getResultCode(), s.getResultIntent());
		mainController.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int kakin() {
		// Returns -1 when the key was never written.
		return PreferenceManager.getDefaultSharedPreferences(main).getInt("ini_value_kakin_no_adv", -1);
	}

	@Test
	public void unpaidAndPurchaseFlowCancelled() {
		assertEquals(View.VISIBLE, main.findViewById(R.id.lay_adv).getVisibility());
		Intent request = pressDrawerPremium();
		PremiumActivity premium = open(request);
		TextView status = premium.findViewById(R.id.txt_premium_status);
		assertEquals(premium.getString(R.string.premium_status_not_purchased), status.getText().toString());

		View buy = premium.findViewById(R.id.btn_premium_buy);
		assertTrue(buy.isEnabled());
		// With no purchase on record, the purchase flow ends as cancelled and shows a toast.
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(premium.getString(R.string.premium_msg_cancel), ShadowToast.getTextOfLatestToast());
		assertEquals(premium.getString(R.string.premium_status_not_purchased), status.getText().toString());
		// Either unset (-1) or 0 counts as not paid.
		assertTrue(kakin() <= 0);

		handBack(request, premium);
		assertEquals(View.VISIBLE, main.findViewById(R.id.lay_adv).getVisibility());
	}

	// 購入済みが見つかると広告なしを記録し、メイン画面の広告が消える
	@Test
	public void purchaseFoundRecordsNoAds() {
		// Recorded before the screen opens, so the purchase query at start finds it.
		BillingClient.recordPurchaseForTest(main.getString(R.string.premium_product_id));
		Intent request = pressDrawerPremium();
		PremiumActivity premium = open(request);
		TextView status = premium.findViewById(R.id.txt_premium_status);
		assertEquals(premium.getString(R.string.premium_status_purchased), status.getText().toString());
		// The buy button is disabled once the product is owned.
		assertFalse(premium.findViewById(R.id.btn_premium_buy).isEnabled());
		assertEquals(1, kakin());

		handBack(request, premium);
		assertEquals(View.GONE, main.findViewById(R.id.lay_adv).getVisibility());
	}
}
