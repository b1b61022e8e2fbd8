package com.ixvelio.cdmanager.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.ixvelio.cdmanager.MainActivity;
import com.ixvelio.cdmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Job 5 (reader part): the main screen's barcode button opens the in-app reader; a camera frame
 * with an EAN-13 code comes back as RESULT_OK + "Barcode".
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

	private static final String JAN = "4901234567894";

	private MainActivity main;

	@Before
	public void setUp() {
		// 端末：背面カメラ1台、カメラ権限は許可済み、内部リーダーを使う設定
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ini_value_barcode_reader", "0").commit();
	}

	private void startMain() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// 初回のヘルプ表示などを読み捨てる
		shadowOf(main).clearNextStartedActivities();
	}

	// バーコードボタン → 読み取りの説明 → OK：起動されたリーダーの intent
	private Intent pressBarcode() {
		main.findViewById(R.id.btn_u_barcode).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	// メイン画面が起動したバーコードリーダーを開く
	private BarcodeCaptureActivity openReader(Intent request) {
		assertEquals(BarcodeCaptureActivity.class.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(BarcodeCaptureActivity.class, request).setup().get();
	}

	// リーダーが開いたカメラにプレビュー画像を1枚送る
	private void showToCamera(BarcodeCaptureActivity reader, Writer writer, BarcodeFormat format,
							  String code) throws Exception {
		Camera camera = ReflectionHelpers.getField(reader, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix bars = writer.encode(code, format, size.width / 2, size.height / 4);
		// NV21：輝度面（白地に黒のバー）＋色差面（128 = 無彩色）
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		int left = (size.width - bars.getWidth()) / 2;
		int top = (size.height - bars.getHeight()) / 2;
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				int bx = x - left;
				int by = y - top;
				boolean black = bx >= 0 && by >= 0 && bx < bars.getWidth() && by < bars.getHeight()
						&& bars.get(bx, by);
				frame[y * size.width + x] = (byte) (black ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void barcodeButtonScansJan() throws Exception {
		startMain();
		Intent request = pressBarcode();
		assertTrue(request.getBooleanExtra("AutoCapture", false));
		BarcodeCaptureActivity reader = openReader(request);

		showToCamera(reader, new EAN13Writer(), BarcodeFormat.EAN_13, JAN);

		ShadowActivity shadowReader = shadowOf(reader);
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowReader.getResultCode());
		assertEquals(JAN, shadowReader.getResultIntent().getStringExtra("Barcode"));
	}

	// 連続読み取りで桁数違い（EAN-8）→ エラー表示、メイン画面自身がリーダーを再起動（extra なし：タップで決定）
	@Test
	public void wrongLengthRescansAndTapConfirms() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("barcode_repeat_mode", "0").commit();
		startMain();
		Intent first = pressBarcode();
		BarcodeCaptureActivity reader = openReader(first);
		showToCamera(reader, new EAN8Writer(), BarcodeFormat.EAN_8, "49123456");
		ShadowActivity shadowReader = shadowOf(reader);
		assertEquals("49123456", shadowReader.getResultIntent().getStringExtra("Barcode"));
		shadowOf(main).receiveResult(first, shadowReader.getResultCode(), shadowReader.getResultIntent());

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.err_barcode_length_01)));
		Intent second = shadowOf(main).getNextStartedActivityForResult().intent;
		assertFalse(second.hasExtra("AutoCapture"));
		reader = openReader(second);
		showToCamera(reader, new EAN13Writer(), BarcodeFormat.EAN_13, JAN);
		// 読み取っただけでは戻らず、プレビューのタップで決定
		assertFalse(reader.isFinishing());
		reader.findViewById(R.id.barcode_capture_preview).performClick();
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		assertEquals(JAN, shadowOf(reader).getResultIntent().getStringExtra("Barcode"));
	}
}
