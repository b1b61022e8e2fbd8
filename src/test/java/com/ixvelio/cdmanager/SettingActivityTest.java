/*
 * Tests the settings and advanced settings screens opened from the main drawer. It drives their
 * preference fragments through the views on screen and checks what the main screen reads back
 * after each one closes. Rows are found by their visible text and clicked through the nearest
 * clickable ancestor, and list choices are made in the latest dialog. One test checks that the
 * folder-count setting shows the counter button. The other checks that each list preference on
 * both screens has a value stored by main that matches one of its entries.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings and advanced settings from the drawer, read back by the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private MainActivity main;

	@Before
	public void setUp() {
		// 初回のヘルプ表示などを読み捨てる
		main = Harness.launchMainDiscardingStartedScreens().get();
	}

	private PreferenceFragmentCompat fragmentOf(AppCompatActivity screen) {
		// Both setting screens host their preference fragment in setting_container.
		Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.setting_container);
		return (PreferenceFragmentCompat) f;
	}

	// 表示された文字列の行を押す
	private void clickRow(View root, String text) {
		// The text sits in a child TextView of the preference row, so the loop climbs to the first
		// clickable parent before clicking.
		View v = findText(root, text);
		assertNotNull("no row " + text, v);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals text exactly, or null.
	 */
	private View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// 選択ダイアログの項目を選ぶ
	private void chooseInDialog(int position) {
		// The preference's choice dialog is the latest one shown: an AppCompat AlertDialog with a
		// list.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = ((AlertDialog) dialog).getListView();
		// Passes a built row view for the position, so the list's click handling gets a real item
		// view.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void handBack(Intent request, Activity screen) {
		screen.findViewById(R.id.btn_setting_close).performClick();
		Harness.handBack(main, request, screen);
	}

	@Test
	public void advancedFolderCountTwoShowsCounterButton() {
		// The counter button is hidden while folder count has its starting value.
		assertEquals(View.GONE, main.findViewById(R.id.btn_u_counter).getVisibility());

		Intent request = Harness.pressDrawerAndTakeStartedIntent(main, R.id.nav_settings_advanced, SettingAdvancedActivity.class);
		SettingAdvancedActivity screen = Robolectric.buildActivity(SettingAdvancedActivity.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		clickRow(screen.getWindow().getDecorView(), screen.getString(R.string.setting_folder_count));
		chooseInDialog(2);	// 下位フォルダを含むCD数（カウンターボタンで表示を切り替え）
		// List values are stored as strings, so choosing position 2 stores "2".
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(main).getString("ini_value_folder_count", ""));

		handBack(request, screen);
		// After the hand back, main reads the new value and shows the counter button.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_u_counter).getVisibility());
	}

	// 両画面の選択肢が、メイン画面の書いた値をすべて持っている（値がずれると空欄になる）
	@Test
	public void bothScreensShowTheValuesMainStored() {
		Intent request = Harness.pressDrawerAndTakeStartedIntent(main, R.id.nav_settings, SettingActivity.class);
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, checkEntries(fragmentOf(screen).getPreferenceScreen()));	// ini_value_inmode は文字入力
		// Closes settings first, so the advanced screen is reached from the main drawer as usual.
		handBack(request, screen);

		request = Harness.pressDrawerAndTakeStartedIntent(main, R.id.nav_settings_advanced, SettingAdvancedActivity.class);
		SettingAdvancedActivity adv = Robolectric.buildActivity(SettingAdvancedActivity.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The advanced screen has three list preferences.
		assertEquals(3, checkEntries(fragmentOf(adv).getPreferenceScreen()));
	}

	/**
	 * Walks nested groups recursively. For each ListPreference it asserts that main stored a value
	 * under its key and that the value maps to a shown entry, then returns how many were checked;
	 * other preference types are skipped and not counted.
	 */
	private int checkEntries(PreferenceGroup group) {
		int count = 0;
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			if (group.getPreference(i) instanceof PreferenceGroup) {
				count += checkEntries((PreferenceGroup) group.getPreference(i));
			} else if (group.getPreference(i) instanceof ListPreference) {
				ListPreference p = (ListPreference) group.getPreference(i);
				String stored = PreferenceManager.getDefaultSharedPreferences(main).getString(p.getKey(), null);
				assertNotNull(p.getKey() + " not stored by main", stored);
				// getEntry is null when the stored value is not among the preference's entry
				// values.
				assertNotNull(p.getKey() + "=" + stored + " has no entry", p.getEntry());
				count++;
			}
		}
		return count;
	}
}
