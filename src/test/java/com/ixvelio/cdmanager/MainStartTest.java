/*
 * Robolectric tests of what MainActivity shows when launched. startMain launches through Harness
 * and returns only the dialogs shown during that launch, by taking ShadowDialog's shown list from
 * its size before the launch; each call replaces main. seenEverything writes preference flags so
 * that no start notice appears unless a test sets one back. Preferences and the database persist
 * across launches within a test, so start counts and CD totals build up from call to call.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The start. First run shows the help overlay, later runs the top folder, with room beside the banner;
 * the about dialog counts the CDs; the new-function notice and the rate-the-app prompt follow
 * their conditions.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	/**
	 * Application context shared by insertCds, DbHelper and the string lookups.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
	private MainActivity main;

	// ランチャーから起動し、その起動で開いたダイアログを返す
	private List<Dialog> startMain() {
		// The slice is copied so the returned list is not a view over the shared list of shown
		// dialogs.
		int before = ShadowDialog.getShownDialogs().size();
		main = Harness.launchMain().get();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		return new ArrayList<>(shown.subList(before, shown.size()));
	}

	private void insertCds(int count) {
		for (int i = 0; i < count; i++) {
			// Each CD goes under parent -1, the top folder.
			Harness.insertCd(app, "parent_id", -1L, "title", "CD" + i);
		}
	}

	// ヘルプ済み、お知らせ済み、フォルダ検索の案内済み、今日のメッセージ確認済み
	private void seenEverything() {
		Harness.markStartNoticesSeen(app);
		// MSG_DATE_CHK is set to today in yyyy/MM/dd form, so the daily message counts as already
		// checked.
		sp.edit().putInt("ini_value_folder_search_count", -99)	// フォルダ検索の終了も案内済み
				.putString("MSG_DATE_CHK", new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(new Date()))
				.commit();
	}

	private String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void firstRunShowsHelpThenLaterRunsShowTopFolder() {
		startMain();
		// On a first run with no flags set, the first started activity is InterHelpActivity
		// showing inter_help_00001.
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(InterHelpActivity.class.getName(), help.getComponent().getClassName());
		Activity overlay = Robolectric.buildActivity(InterHelpActivity.class, help).setup().get();
		assertEquals(app.getString(R.string.inter_help_00001),
				((TextView) overlay.findViewById(R.id.msg_inter_help)).getText().toString());
		overlay.findViewById(R.id.btn_inter_help_close).performClick();
		assertTrue(overlay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(overlay).getResultCode());
		// id 0 は任意のヘルプ: 毎回どれかのメッセージが出る
		for (int i = 0; i < 10; i++) {
			Activity any = Robolectric.buildActivity(InterHelpActivity.class,
					new Intent(app, InterHelpActivity.class).putExtra("id", 0)).setup().get();
			assertTrue(((TextView) any.findViewById(R.id.msg_inter_help)).getText().length() > 0);
		}

		// 2回目以降: ヘルプは出ず、トップフォルダの一覧
		new DbHelper(app).tblFolder.createFolder(-1, "Rock");
		// A second launch in the same test, with one folder added, starts no activity and lists
		// that folder.
		startMain();
		assertNull(shadowOf(main).getNextStartedActivity());
		ListView list = main.findViewById(R.id.folderView);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Rock", ((Element) list.getAdapter().getItem(0)).getName());
		LinearLayout path = main.findViewById(R.id.buttons_folder_path);
		assertEquals(1, path.getChildCount());
		// The path bar holds a single "/" button for the top folder, and the empty-folder label is
		// hidden.
		assertEquals("/", ((Button) path.getChildAt(0).findViewById(R.id.btn_folder)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.lbl_folder_null).getVisibility());
		// バナー広告 (未購入・ポイントなし) が出ていても、一覧に場所が残り行が見える
		View banner = ((LinearLayout) main.findViewById(R.id.lay_adv)).getChildAt(0);
		assertTrue(banner.isShown() && banner.getHeight() > 0);
		// The list is taller than the banner, and its single row is laid out.
		assertTrue(list.getHeight() > banner.getHeight());
		assertEquals(1, list.getChildCount());
	}

	@Test
	public void aboutDialogShowsCdCount() {
		seenEverything();
		insertCds(3);
		startMain();
		NavigationView nav = main.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.nav_about_app, 0);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The expected text is the label, a space, the count and the unit; with 3 CDs that is the
		// label, " 3", then the unit.
		assertEquals(app.getString(R.string.msg_about_book_count) + " 3" + app.getString(R.string.msg_list_book_tani),
				text(about, R.id.itemCount));
		// The same dialog also carries the app's version name.
		assertTrue(text(about, R.id.txtNewFunction).contains(MainActivity.getVersionName(app)));
	}

	@Test
	public void newFunctionNoticeOnceAfterUpdate() {
		seenEverything();
		// An old new-function date is stored, together with 100 CDs and EVALUATE_SHOW at 4, so the
		// second launch below shows the rate prompt.
		sp.edit().putString("ini_value_new_function", "20000101").commit();
		insertCds(100);
		sp.edit().putInt("EVALUATE_SHOW", 4).commit();
		List<Dialog> shown = startMain();
		assertEquals(1, shown.size());	// お知らせを出した起動では評価のお願いは出さない
		assertTrue(text(shown.get(0), R.id.txtNewFunction).contains(app.getString(R.string.msg_new_function_vup)));
		// The stored value becomes ver_new_function, so the notice is not shown on the next
		// launch.
		assertEquals(app.getString(R.string.ver_new_function), sp.getString("ini_value_new_function", ""));

		shown = startMain();
		assertEquals(1, shown.size());
		// The second launch shows one dialog that lacks txtNewFunction.
		assertNull(shown.get(0).findViewById(R.id.txtNewFunction));	// 今度は評価のお願い
	}

	@Test
	public void ratePromptOnFifthStartWithHundredCds() {
		seenEverything();
		insertCds(100);
		// With 100 CDs, the first four launches show no dialog.
		for (int i = 1; i <= 4; i++) {
			assertEquals("start " + i, 0, startMain().size());
		}
		List<Dialog> shown = startMain();
		assertEquals(1, shown.size());
		AlertDialog prompt = (AlertDialog) shown.get(0);
		// The prompt's negative button is labelled msg_evaluate_evaluate, and its itemCount view
		// is hidden.
		assertEquals(app.getString(R.string.msg_evaluate_evaluate), prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(View.GONE, prompt.findViewById(R.id.itemCount).getVisibility());
		// 以降は登録数が次の500枚を超えるまで出さない
		assertEquals(0, startMain().size());
		// 401 more CDs make 501, which passes 500, so the next launch prompts again with an
		// itemCount text that contains 500.
		insertCds(401);
		shown = startMain();
		assertEquals(1, shown.size());
		assertTrue(text(shown.get(0), R.id.itemCount).contains("500"));
	}
}
