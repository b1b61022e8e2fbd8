/*
 * Scans retail barcodes from the back camera preview and returns the text to the caller. The
 * camera opens in onResume once permission is granted and is released in onPause. Preview starts
 * only when both the camera and the surface exist, whichever comes last. Each preview frame is
 * decoded with ZXing, first as shot and then rotated 90 degrees. A hit either returns at once
 * (AutoCapture) or is shown and kept until the preview is tapped.
 */
package com.ixvelio.cdmanager.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixvelio.cdmanager.R;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * BarcodeCaptureActivity
 *
 * クラス概要  :　アプリ内部のバーコードリーダー
 *               カメラのプレビュー画像（NV21）を ZXing で読み取り、JANコードを返す
 *               入力 : "AutoFocus" / "UseFlash" / "AutoCapture"（boolean、省略時 false）
 *               結果 : RESULT_OK + "Barcode"（String）、戻るボタンで RESULT_CANCELED
 */
public class BarcodeCaptureActivity extends AppCompatActivity
		implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final int REQUEST_CAMERA = 1;		// カメラ許可のリクエストコード

	private boolean autoFocus = false;		// オートフォーカス
	private boolean useFlash = false;		// フラッシュ（ライト点灯）
	private boolean autoCapture = false;	// 読み取ったら即決定（false : タップで決定）

	/**
	 * Null whenever no camera is open; onResume checks this before opening one.
	 */
	private Camera camera = null;
	private SurfaceHolder holder = null;
	/**
	 * Tracks the surface callbacks so that startCamera knows whether it can start the preview
	 * right away.
	 */
	private boolean surfaceReady = false;
	/**
	 * Frame size read from the camera, which onPreviewFrame needs because a frame arrives as a
	 * bare byte array.
	 */
	private int previewWidth = 0;
	private int previewHeight = 0;
	private String lastBarcode = null;		// 読み取り済み（タップ待ち）のバーコード
	private TextView txtMessage = null;
	/**
	 * One reader is reused for every frame; decode resets it after each use.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_capture);

		Intent intent = getIntent();
		autoFocus = intent.getBooleanExtra("AutoFocus", false);
		useFlash = intent.getBooleanExtra("UseFlash", false);
		autoCapture = intent.getBooleanExtra("AutoCapture", false);

		// 読み取り対象は小売用の1次元コード（JAN/UPC）のみ
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13,
				BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
		// The hints limit decoding to these four formats.
		reader.setHints(hints);

		txtMessage = findViewById(R.id.barcode_capture_message);
		SurfaceView preview = findViewById(R.id.barcode_capture_preview);
		holder = preview.getHolder();
		holder.addCallback(this);
		// タップで読み取り済みのバーコードを決定
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lastBarcode != null) {
					returnBarcode(lastBarcode);
				}
			}
		});

		// カメラ権限がなければ許可ダイアログを表示する（許可後は onResume で起動）
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// A denial finishes the activity in onRequestPermissionsResult; a grant lets the next
			// onResume open the camera.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check keeps an already open camera from being opened again.
		if (camera == null && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {
			startCamera();
		}
	}

	@Override
	protected void onPause() {
		// Releasing the camera before super.onPause frees it whenever the screen leaves the
		// foreground.
		stopCamera();
		super.onPause();
	}

	// ユーザーの許可回答（拒否された場合は読み取りを中止）
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA
				&& (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			Toast.makeText(this, R.string.barcode_capture_no_permission, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	// 背面カメラを開いて設定する
	private void startCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int count = Camera.getNumberOfCameras();
		int id = 0;
		// Stops at the first back-facing camera. For example, with the front camera at 0 and the
		// back at 1, id ends at 1; with no back camera, id ends equal to count.
		while (id < count) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				break;
			}
			id++;
		}
		try {
			// Camera.open throws a RuntimeException when the camera is busy or fails, which leads
			// to the same "no camera" exit.
			if (id < count) {
				camera = Camera.open(id);
			}
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, R.string.barcode_capture_no_camera, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// プレビューを画面の向きに合わせる（getRotation() は 0〜3 = 0°〜270°）
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		// Adding 360 keeps the value non-negative before the modulo. A sensor at 90 degrees gives
		// 90 at rotation 0, and (90 - 90 + 360) % 360 = 0 at rotation 1.
		camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);

		// カメラが対応している場合のみフォーカス・フラッシュを設定
		Camera.Parameters params = camera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		// Continuous-picture focus is set only when requested and supported;
		// getSupportedFocusModes may return null.
		if (autoFocus && focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		List<String> flashModes = params.getSupportedFlashModes();
		if (useFlash && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		}
		camera.setParameters(params);
		// Read back after setParameters so the frame size matches what the camera will deliver.
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;

		camera.setPreviewCallback(this);
		// If the surface is not ready yet, surfaceCreated starts the preview instead.
		if (surfaceReady) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void stopCamera() {
		if (camera != null) {
			// Clearing the callback first stops frames from arriving for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			// The camera may still be opening, in which case startCamera starts the preview.
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			// Only the preview stops here; the camera itself is released in onPause.
			camera.stopPreview();
		}
	}

	// プレビュー画像ごとにバーコードを読み取る
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// After returnBarcode has called finish, frames still queued are ignored, so the result is
		// not set twice.
		if (isFinishing()) {
			return;
		}
		String barcode = decode(data, previewWidth, previewHeight);
		if (barcode == null) {
			// 縦向きに写ったバーコード用に、輝度面を90度回転して再試行
			byte[] rotated = new byte[previewWidth * previewHeight];
			for (int y = 0; y < previewHeight; y++) {
				for (int x = 0; x < previewWidth; x++) {
					rotated[x * previewHeight + (previewHeight - 1 - y)] = data[y * previewWidth + x];
				}
			}
			// The rotated image is height wide and width tall, so the sizes are swapped.
			barcode = decode(rotated, previewHeight, previewWidth);
		}
		if (barcode == null) {
			return;
		}

		if (autoCapture) {
			returnBarcode(barcode);
		} else {
			// Overwritten by every later frame that decodes, so a tap returns the most recent
			// read.
			lastBarcode = barcode;
			txtMessage.setText(getString(R.string.barcode_capture_found, barcode));
		}
	}

	// NV21 の先頭 width×height バイト（輝度面）を読み取る。見つからなければ null
	private String decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
				data, width, height, 0, 0, width, height, false);
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (NotFoundException e) {
			return null;
		} finally {
			// Runs on success and on failure alike, clearing what decodeWithState kept before the
			// next frame.
			reader.reset();
		}
	}

	// 読み取り結果を呼び出し元（MainActivity.onActivityResult）に返す
	private void returnBarcode(String barcode) {
		Intent data = new Intent();
		// The caller reads the text from the "Barcode" extra.
		data.putExtra("Barcode", barcode);
		setResult(RESULT_OK, data);
		finish();
	}
}
