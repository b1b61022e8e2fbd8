/*
 * Checks the background colour palette on the main screen. openColorBox reaches it through the
 * "etc" toggle and the colour button. A radio choice recolours three views and stores its name in
 * ini_value_color, and a later startMain shows the colour again. Premium points reveal the
 * yurufuwa choice and set ini_value_premium_backcolor. That choice then stays available after the
 * points return to zero.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RadioButton;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Background colours from the colour box; ゆるふわピンク only with premium points (or no-ads).
 */
@RunWith(RobolectricTestRunner.class)
public class ColorBoxTest {

	private MainActivity main;

	/**
	 * Read through the application context, so it sees what main wrote and persists across
	 * startMain calls.
	 */
	private SharedPreferences sp() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Each call creates a fresh main, standing in for the next app start with the stored
	 * preferences.
	 */
	private void startMain() {
		Harness.startNetwork();
		main = Harness.launchMain().get();
	}

	// その他 → 背景色ボタンでパレットを開く
	private View openColorBox() {
		main.findViewById(R.id.tgl_etc).performClick();
		View button = main.findViewById(R.id.btn_u_change_color);
		// isShown needs the button and its parents visible, which holds only after the toggle has
		// been pressed.
		assertTrue(button.isShown());
		button.performClick();
		View box = main.findViewById(R.id.selColorBox);
		assertEquals(View.VISIBLE, box.getVisibility());
		return box;
	}

	private int mainBack() {
		// Assumes the container's background is a plain ColorDrawable.
		return ((ColorDrawable) main.findViewById(R.id.container_main).getBackground()).getColor();
	}

	@Test
	public void choiceRecoloursAndIsKept() {
		startMain();
		// Before any choice, the default main_back colour is used.
		assertEquals(main.getColor(R.color.main_back), mainBack());
		View box = openColorBox();

		main.findViewById(R.id.rb_color_black).performClick();
		assertEquals(main.getColor(R.color.main_back_02), mainBack());
		assertEquals(main.getColor(R.color.main_back_02),
				((ColorDrawable) main.findViewById(R.id.mainview).getBackground()).getColor());
		assertEquals(main.getColor(R.color.list_back_02),
				((ColorDrawable) main.findViewById(R.id.list_back_main).getBackground()).getColor());
		// The choice is stored by name, and the next launch reads it back.
		assertEquals("black", sp().getString("ini_value_color", ""));

		main.findViewById(R.id.btn_close_colorbox).performClick();
		assertEquals(View.GONE, box.getVisibility());

		// 次の起動でも同じ色
		startMain();
		// After a relaunch the stored colour is applied and its radio button is checked.
		assertEquals(main.getColor(R.color.main_back_02), mainBack());
		assertTrue(((RadioButton) main.findViewById(R.id.rb_color_black)).isChecked());
	}

	// ゆるふわピンクはポイントが無いと出ず、ポイントがあれば使えて、以後もずっと使える
	@Test
	public void yurufuwaNeedsPremiumPoints() {
		startMain();
		openColorBox();
		// Without premium points the yurufuwa choice is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.rb_color_yurufuwa).getVisibility());

		sp().edit().putInt("ini_value_premium_point", 1).commit();
		startMain();
		openColorBox();
		View yurufuwa = main.findViewById(R.id.rb_color_yurufuwa);
		assertEquals(View.VISIBLE, yurufuwa.getVisibility());
		// Showing it with points also records ini_value_premium_backcolor as 1.
		assertEquals(1, sp().getInt("ini_value_premium_backcolor", 0));
		yurufuwa.performClick();
		assertEquals(main.getColor(R.color.main_back_06), mainBack());
		assertEquals("yurufuwa", sp().getString("ini_value_color", ""));

		// With the points back at zero, the stored flag keeps the colour applied and the choice
		// visible.
		sp().edit().putInt("ini_value_premium_point", 0).commit();
		startMain();
		assertEquals(main.getColor(R.color.main_back_06), mainBack());
		openColorBox();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rb_color_yurufuwa).getVisibility());
	}
}
