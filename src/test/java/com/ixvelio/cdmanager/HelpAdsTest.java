/*
 * Robolectric tests that open the help and privacy screens from MainActivity's drawer and check
 * when the banner and interstitial ads appear. Each test seeds preferences or the database first.
 * It then calls startMain, which starts Harness's network and launches the main screen with its
 * start-up screens drained, so later getNextStartedActivity calls see only what the test itself
 * triggers. The ad tests read and write the counter stored under the advPrefereceKey string.
 * saveOneCd drives the manual-add path, after which the ad check runs.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Help (home-page link, picture zoom) and privacy policy from the drawer.
 * Ads: the banner in lay_adv and the interstitial by the ad counter and the number of CDs.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAdsTest {

	/**
	 * Kept so a test can call pause().resume() on the main screen, which moves the ad counter up
	 * by one, as bannerAndInterstitialByCounters shows.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	/**
	 * Default shared preferences of the test application, the same store the ad counter and the
	 * premium point are written to.
	 */
	private SharedPreferences sp() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void startMain() {
		Harness.startNetwork();
		// 初回のヘルプ表示などを読み捨てる
		mainController = Harness.launchMainDiscardingStartedScreens();
		main = mainController.get();
	}

	/**
	 * Fires a drawer menu item and takes the one activity start it produced, failing unless it
	 * targets the expected class. The intent is returned so the caller can build that activity
	 * with the same extras.
	 */
	private Intent pressDrawer(int itemId, Class<?> expected) {
		NavigationView nav = main.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(itemId, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void helpLinkAndPictureZoom() {
		startMain();
		Intent intent = pressDrawer(R.id.nav_help, HelpActivity.class);
		// setup() runs create, start and resume, so the views read below are already inflated and
		// filled.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals(help.getString(R.string.msg_list_book_saved),
				((TextView) help.findViewById(R.id.saved_book_count)).getText().toString());

		// The home-page button must start ACTION_VIEW on the help_hp_url string parsed as a Uri.
		help.findViewById(R.id.btn_help_hp).performClick();
		Intent web = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse(help.getString(R.string.help_hp_url)), web.getData());

		// 画像をタップすると画面幅に拡大して表示
		ImageView shop = help.findViewById(R.id.help_shop);
		shop.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Bitmap picture = ((BitmapDrawable) shop.getDrawable()).getBitmap();
		int screen = help.getResources().getDisplayMetrics().widthPixels;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		assertEquals(screen, lp.width, 1);
		// The dialog must fill the screen width and keep the picture's aspect ratio, within one
		// pixel for rounding; for example, a 200x100 bitmap on a 1080 px wide screen gives 100 *
		// 1080 / 200 = 540 px of height.
		assertEquals(picture.getHeight() * screen / (float) picture.getWidth(), lp.height, 1);

		// Closing must finish the screen with RESULT_OK.
		help.findViewById(R.id.btn_help_close).performClick();
		assertTrue(help.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
	}

	@Test
	public void privacyPolicy() {
		startMain();
		Intent intent = pressDrawer(R.id.nav_privacypolicy, PrivacyPolicyActivity.class);
		PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
		assertEquals(privacy.getString(R.string.privacy_title), privacy.getTitle().toString());
		// 本文が見えている
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> text = new ArrayList<>();
		// Collects views whose text contains privacy_text. Exactly one must match, and it must be
		// visible with a non-zero height.
		privacy.getWindow().getDecorView().findViewsWithText(text, privacy.getString(R.string.privacy_text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, text.size());
		assertTrue(text.get(0).isShown() && text.get(0).getHeight() > 0);
		privacy.findViewById(R.id.btn_privacy_close).performClick();
		assertTrue(privacy.isFinishing());
	}

	// トップフォルダにCDを count 枚登録する
	private void insertCds(int count) {
		for (int i = 0; i < count; i++) {
			Harness.insertCd(RuntimeEnvironment.getApplication(),
					"parent_id", -1L, "title", "CD" + i, "c_dtm", "2024/01/01 10:00:00");
		}
	}

	/**
	 * -1 is returned only when the key has never been written.
	 */
	private int adCounter() {
		return sp().getInt(main.getString(R.string.advPrefereceKey), -1);
	}

	/**
	 * commit() writes synchronously, so the activity reads the new value on its next check.
	 */
	private void setAdCounter(int count) {
		sp().edit().putInt(main.getString(R.string.advPrefereceKey), count).commit();
	}

	// CDを1枚手入力で登録して戻る (登録後に広告の判定がある)
	private void saveOneCd() {
		// Switches to save mode and presses plus, which starts an input screen for a result.
		// Instead of running that screen, a CD row is inserted directly and result code 1 is fed
		// back as if the input screen had saved. Idling the looper then lets main finish its
		// reload and the ad check.
		main.findViewById(R.id.tgl_book_save).performClick();
		main.findViewById(R.id.btn_u_book_plus).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		insertCds(1);
		shadowOf(main).receiveResult(request, 1, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// バナーは lay_adv に置かれ、全画面広告はカウンターが1000を超え、登録が50枚以上のとき出る (出るとカウンターが0に戻る)
	@Test
	public void bannerAndInterstitialByCounters() {
		// 48 CDs at the start, so the first saveOneCd brings the total to 49 and the second to 50,
		// the threshold named above.
		insertCds(48);
		startMain();
		LinearLayout layAdv = main.findViewById(R.id.lay_adv);
		assertEquals(View.VISIBLE, layAdv.getVisibility());
		assertEquals(1, layAdv.getChildCount());
		assertTrue(layAdv.getChildAt(0) instanceof AdView);
		// Launching the screen leaves the counter at 1.
		assertEquals(1, adCounter());	// 画面表示で +1

		// 1001 is over 1000, but 49 CDs is under 50, so no interstitial appears and the counter is
		// not reset.
		setAdCounter(1001);
		saveOneCd();	// 49枚
		assertEquals(1001, adCounter());

		// Now there are 50 CDs, but 1000 is not over 1000, so the counter again stays unchanged.
		setAdCounter(1000);
		saveOneCd();	// 50枚
		assertEquals(1000, adCounter());

		// Resuming raises the counter to 1001. The next save meets both conditions, and showing
		// the interstitial resets the counter to 0.
		mainController.pause().resume();
		assertEquals(1001, adCounter());
		saveOneCd();
		assertEquals(0, adCounter());
	}

	// プレミアムポイントがある間は、バナーも全画面広告も出ず、カウンターも進まない
	@Test
	public void noAdsWhilePremiumPoints() {
		insertCds(60);
		// One premium point is stored before launch, with 60 CDs, so the CD condition alone would
		// already allow the interstitial.
		sp().edit().putInt("ini_value_premium_point", 1).commit();
		startMain();
		setAdCounter(1001);
		// With the counter at 1001 and 60 CDs, lay_adv is gone and empty. The save below leaves
		// the counter at 1001, so neither the increment on resume nor the reset by the
		// interstitial took place.
		mainController.pause().resume();
		LinearLayout layAdv = main.findViewById(R.id.lay_adv);
		assertEquals(View.GONE, layAdv.getVisibility());
		assertEquals(0, layAdv.getChildCount());
		saveOneCd();
		assertEquals(1001, adCounter());
	}
}
