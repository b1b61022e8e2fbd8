/*
 * Checks the in-app reader's repeat mode over two passes: the main screen rejects an 8-digit code
 * with a length error and restarts the reader itself, and on the second pass a read code is
 * confirmed only by tapping the preview. setUp gives the device a back camera and picks the
 * internal reader. Each pass shows a rendered barcode to the camera through Harness and hands the
 * reader's result to the main activity by hand.
 */
package com.ixvelio.cdmanager.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.ixvelio.cdmanager.Harness;
import com.ixvelio.cdmanager.MainActivity;
import com.ixvelio.cdmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-app barcode reader: in repeat mode a code of the wrong length makes the main screen start the
 * reader again without AutoCapture, where a tap on the preview confirms the code read.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

	/**
	 * A 13-digit code, compared with the 8-digit code the first pass reads.
	 */
	private static final String JAN = "4901234567894";

	private MainActivity main;

	@Before
	public void setUp() {
		// 端末：背面カメラ1台、カメラ権限は許可済み、内部リーダーを使う設定
		Harness.addBackCamera(90);
		// commit() writes synchronously, so the reader setting is stored before any screen starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ini_value_barcode_reader", "0").commit();
	}

	// メイン画面が起動したバーコードリーダーを開く
	private BarcodeCaptureActivity openReader(Intent request) {
		// Fails fast if the main screen started some other activity instead of the reader.
		assertEquals(BarcodeCaptureActivity.class.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(BarcodeCaptureActivity.class, request).setup().get();
	}

	// 連続読み取りで桁数違い（EAN-8）→ エラー表示、メイン画面自身がリーダーを再起動（extra なし：タップで決定）
	@Test
	public void wrongLengthRescansAndTapConfirms() throws Exception {
		// Repeat mode is set before the main screen launches so that screen reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("barcode_repeat_mode", "0").commit();
		main = Harness.launchMainDiscardingStartedScreens().get();
		Intent first = Harness.pressBarcodeButton(main);
		BarcodeCaptureActivity reader = openReader(first);
		Harness.showBarcodeToCamera(reader, new EAN8Writer(), BarcodeFormat.EAN_8, "49123456");
		ShadowActivity shadowReader = shadowOf(reader);
		// The reader returns the 8-digit code unchanged; the length check happens on the main
		// screen once the result is relayed.
		assertEquals("49123456", shadowReader.getResultIntent().getStringExtra("Barcode"));
		shadowOf(main).receiveResult(first, shadowReader.getResultCode(), shadowReader.getResultIntent());

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.err_barcode_length_01)));
		// The restart is the main screen's next activity started for a result; without
		// AutoCapture, the reader waits for a tap.
		Intent second = shadowOf(main).getNextStartedActivityForResult().intent;
		assertFalse(second.hasExtra("AutoCapture"));
		reader = openReader(second);
		Harness.showBarcodeToCamera(reader, new EAN13Writer(), BarcodeFormat.EAN_13, JAN);
		// 読み取っただけでは戻らず、プレビューのタップで決定
		assertFalse(reader.isFinishing());
		// The tap finishes the reader with RESULT_OK and the last code read.
		reader.findViewById(R.id.barcode_capture_preview).performClick();
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		assertEquals(JAN, shadowOf(reader).getResultIntent().getStringExtra("Barcode"));
	}
}
