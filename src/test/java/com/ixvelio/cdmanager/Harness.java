/*
 * Shared plumbing for the Robolectric tests. startNetwork routes every https URL the app opens to
 * a local StubServer, whose files for the Dropbox "/" folder live in a temp directory that tests
 * read and write directly. The remaining helpers launch screens, seed the database, and wait for
 * AsyncTask work and main-looper handlers with real sleeps and timeouts. They also read the main
 * list and run multi-step flows such as Dropbox transfers, the book input screen and the barcode
 * reader.
 */
package com.ixvelio.cdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.ixvelio.cdmanager.camera.BarcodeCaptureActivity;
import com.ixvelio.cdmanager.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * テストと起動コマンドのホスト側の部品。
 * startNetwork: 外部サーバのスタンドイン (stubs/server の StubServer) を 127.0.0.1 で起こし、
 * https://HOST/PATH?Q を http://127.0.0.1:PORT/HOST/PATH?Q へ向ける (アプリのコードと URL はそのまま)。
 * JVM に一度だけ (Robolectric のサンドボックスが別でも) 行うため、状態はシステムプロパティに置く。
 * ほかは、いくつものテストが同じ手順で使う部品 (起動、CDの登録、一覧の読み取り、バーコード、Dropbox の画面)。
 */
public class Harness {
	/**
	 * System property names; PORT being set is the marker that the server and URL routing are
	 * already in place.
	 */
	private static final String PORT = "cdmanager.stub.port";
	private static final String DROPBOX_ROOT = "cdmanager.stub.dropbox";

	public static synchronized void startNetwork() {
		// URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
		// second call, so this guard and the synchronized modifier keep it to one call.
		if (System.getProperty(PORT) != null) {
			return;
		}
		try {
			File root = Files.createTempDirectory("cdmanager-dropbox").toFile();
			// The shutdown hook removes the temp Dropbox folder and everything under it when the
			// JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(root)));
			int port = new StubServer(root).getPort();
			// Returning null for any other protocol leaves the JDK's own handlers in charge,
			// including the plain http connection that StubHandler opens.
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new StubHandler(port) : null);
			System.setProperty(DROPBOX_ROOT, root.getPath());
			// PORT is set last, so if anything above throws, the marker stays unset.
			System.setProperty(PORT, String.valueOf(port));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Dropbox のスタンドインがファイルを置くフォルダ (Dropbox の "/" にあたる)。 */
	public static File dropboxRoot() {
		// Starts the server first so that the DROPBOX_ROOT property is present.
		startNetwork();
		return new File(System.getProperty(DROPBOX_ROOT));
	}

	/**
	 * スタンドインのデータファイル (catalogue, products, ichiba, faq, messages) を差し替える。
	 * 無いファイルを指せばその配信は 500 を返す。null で元に戻す。
	 */
	public static void setDataFile(String name, File file) {
		if (file == null) {
			// Each override is a separate system property named "cdmanager.stub." plus the feed
			// name.
			System.clearProperty("cdmanager.stub." + name);
		} else {
			System.setProperty("cdmanager.stub." + name, file.getPath());
		}
	}

	/** clsDropboxUtl が保存するのと同じ場所・キーに認証情報を書き、サインイン済みで始める。 */
	public static void signInDropbox(Context context) {
		context.getSharedPreferences(context.getString(R.string.name_dropbox_pref), Context.MODE_PRIVATE).edit()
				.putString(clsDropboxUtl.PREF_TOKEN_NAME, "stub-access-token")
				.putString("refresh-token", "stub-refresh-token")
				// 期限切れ前の更新 (oauth2/token) が走らないよう十分先 (2100年)
				.putLong("expires-at", 4102444800000L)
				.putString("app-key", context.getString(R.string.dropbox_appkey))
				.commit();
	}

	/**
	 * Children are deleted before their directory because File.delete does not remove a directory
	 * that still has entries.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	/**
	 * AsyncTask とローダー (本物のスレッドで動く) が終わり、その結果をメインスレッドが処理し終えるまで待つ。
	 * 結果の処理が新しい通信を始めれば、それも待つ。
	 */
	public static void finishLoads() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A 30-second deadline, checked on each pass of the loop below.
		long end = System.currentTimeMillis() + 30000;
		// 新しいワーカーが仕事を手にするまでは active にも queue にも数えられないため、3回続けて静かなら終わり
		int quiet = 0;
		while (System.currentTimeMillis() < end) {
			// The pool is checked before and again after idling, because handlers run by idle can
			// queue new background work.
			boolean done = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			shadowOf(Looper.getMainLooper()).idle();
			// Any busy pass resets the count, so it ends only after three quiet passes in a row,
			// each 10 ms apart.
			quiet = done && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			if (quiet == 3) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("background work did not finish in 30 s");
	}

	/** Dropbox のスタンドインのフォルダを空にして返す。 */
	public static File emptyDropbox() {
		File root = dropboxRoot();
		// Only the contents are deleted; the root stays in place because the server keeps using
		// that path.
		for (File f : root.listFiles()) {
			deleteTree(f);
		}
		return root;
	}

	// Robolectric の既定の回線は種別名が null なので、名前のあるモバイル回線にする
	public static void onMobileNetwork() {
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// mTypeName is a private field of NetworkInfo, so it is set by reflection.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(mobile);
	}

	// Dropbox のバックアップ・復元画面: 開始 → モバイル回線の確認で「続ける」→ 結果ダイアログの文言
	public static String startDropboxTransfer(Activity screen) throws InterruptedException {
		screen.findViewById(R.id.btn_start).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation appears because onMobileNetwork made the active connection a mobile
		// one.
		assertEquals(screen.getString(R.string.msg_dropbox_not_wifi), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Passing the confirmation as before keeps it from being taken for the result dialog.
		return resultDialogMessage(confirm, 60000);
	}

	/**
	 * バックアップ・復元の結果ダイアログ (before とも進行中の ProgressDialog とも違う、最新の AlertDialog) が
	 * 出るまでメインスレッドを回し、その文言を返す。
	 */
	public static String resultDialogMessage(AlertDialog before, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The check is by identity; ProgressDialog extends AlertDialog, so the progress dialog
			// is ruled out explicitly.
			if (dialog != null && dialog != before && !(dialog instanceof ProgressDialog)) {
				return shadowOf(dialog).getMessage().toString();
			}
			// Fails once the timeout has passed without a result dialog, instead of looping
			// forever.
			assertTrue("no result dialog", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** ランチャーの intent で MainActivity を起動し (setup)、メインスレッドに積まれた仕事を済ませる。 */
	public static ActivityController<MainActivity> launchMain() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		// Runs work that onCreate and onResume posted, such as the first list load, before the
		// test touches the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** launchMain の後、初回のヘルプ表示など起動で開いた画面を読み捨てる。 */
	public static ActivityController<MainActivity> launchMainDiscardingStartedScreens() {
		ActivityController<MainActivity> controller = launchMain();
		// Clears those intents so that later getNextStartedActivity calls see only screens the
		// test itself opened.
		shadowOf(controller.get()).clearNextStartedActivities();
		return controller;
	}

	/** 初回のヘルプは見た後 (main.dat の HELP_VIEW)。 */
	public static void markHelpSeen(Context context) {
		context.getSharedPreferences("main.dat", Context.MODE_PRIVATE).edit().putBoolean("HELP_VIEW", true).commit();
	}

	/** ヘルプ、新機能のお知らせ、フォルダ検索の案内は見た後。 */
	public static void markStartNoticesSeen(Context context) {
		markHelpSeen(context);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("ini_value_new_function", context.getString(R.string.ver_new_function))
				.putInt("ini_value_show_folder_search_intro", 1).commit();
	}

	// 画面のボタンを押し、それで開いた画面 (expected) の intent を返す
	public static Intent pressAndTakeStartedIntent(Activity screen, int buttonId, Class<? extends Activity> expected) {
		screen.findViewById(buttonId).performClick();
		// Only screens started with startActivityForResult are captured here.
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// ドロワーの項目を押し、それで開いた画面 (expected) の intent を返す
	public static Intent pressDrawerAndTakeStartedIntent(MainActivity main, int itemId, Class<? extends Activity> expected) {
		NavigationView nav = main.findViewById(R.id.nav_view);
		// Runs the menu item's action as if it had been tapped in the drawer.
		nav.getMenu().performIdentifierAction(itemId, 0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// 閉じた画面の結果をメイン画面へ返し、その結果コードを返す
	public static int handBack(MainActivity main, Intent request, Activity screen) {
		assertTrue(screen.isFinishing());
		ShadowActivity shadowScreen = shadowOf(screen);
		// The original request intent is passed back so that MainActivity's onActivityResult sees
		// the request it started.
		shadowOf(main).receiveResult(request, shadowScreen.getResultCode(), shadowScreen.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return shadowScreen.getResultCode();
	}

	/**
	 * dat_book にCDを1行入れ、その _id を返す。columnValuePairs は 列名, 値, 列名, 値, … の順
	 * (値は数、文字列、画像の byte[])。
	 */
	public static long insertCd(Context context, Object... columnValuePairs) {
		return insertRow(context, DbTblDatBook.TBL_NAME, columnValuePairs);
	}

	/** table に1行入れ、その _id を返す (columnValuePairs は insertCd と同じ)。 */
	public static long insertRow(Context context, String table, Object... columnValuePairs) {
		ContentValues values = new ContentValues();
		// The pairs are read two at a time; an odd count runs past the end of the array.
		for (int i = 0; i < columnValuePairs.length; i += 2) {
			String column = (String) columnValuePairs[i];
			Object value = columnValuePairs[i + 1];
			if (value instanceof Number) {
				// Every Number is stored as a long, so an int such as -1 works as parent_id.
				values.put(column, ((Number) value).longValue());
			} else if (value instanceof byte[]) {
				values.put(column, (byte[]) value);
			} else {
				// A null value reaches this branch and is stored as SQL NULL, which is what the
				// null-column backup test relies on.
				values.put(column, (String) value);
			}
		}
		SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted.
		long id = db.insert(table, null, values);
		db.close();
		return id;
	}

	/** 8×8 の PNG 画像 (CDの画像として)。 */
	public static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new BufferedImage has all pixels at zero, so the image is black, but its bytes still
		// form a valid PNG.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	// メイン画面の一覧の各行に見える名前 (フォルダ名・CDのタイトル。CDの名前は行を描くときに読まれる)
	public static List<String> mainListRowNames(MainActivity main) {
		ListView list = main.findViewById(R.id.folderView);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, so the CD names are read when the
			// row is drawn, as the comment notes.
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.bookName)).getText().toString());
		}
		return names;
	}

	/** メイン画面の一覧の各行 (Element) の id。 */
	public static List<Long> mainListIds(MainActivity main) {
		ListView list = main.findViewById(R.id.folderView);
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((Element) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	// 検索ボタンを押し、通信 (一覧の画像も) が終わるまで待つ
	public static void pressSearchAndWaitForImages(View startButton) throws InterruptedException {
		startButton.performClick();
		finishLoads();
		// The extra 100 ms runs handlers posted with a delay, and the second finishLoads waits for
		// the image loads they start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		finishLoads();
	}

	// 使い回した行に、先頭の CD の後で画像の取れない CD を描く: 前の CD の画像は入らず、待ち表示が消えてダミー画像
	public static void checkRecycledRowShowsOnlyItsOwnImage(BaseAdapter adapter, ListView list,
			Consumer<LinkedHashMap<String, Object>> addElement) throws InterruptedException {
		// A copy of the first row's data is used, so the first element keeps its working image
		// URL.
		LinkedHashMap<String, Object> data = new LinkedHashMap<>(((WebElement) adapter.getItem(0)).getData());
		String url = (String) data.get("img_url");
		// The derived URL has no image behind it, so the second CD ends with the placeholder
		// image.
		data.put("img_url", url.replace(".png", "-none.png"));
		addElement.accept(data);
		adapter.notifyDataSetChanged();
		View row = adapter.getView(0, null, list);
		// Row 0's view is handed back as convertView for row 1, like a recycled row while
		// scrolling.
		adapter.getView(1, row, list);
		finishLoads();
		ImageView img = row.findViewById(R.id.ImageThumb);
		assertEquals(View.GONE, row.findViewById(R.id.WaitBar).getVisibility());
		assertEquals(View.VISIBLE, img.getVisibility());
		assertNotNull(ImageCache.getImage(url));
		// The first CD's image is still cached, yet the recycled row shows a different bitmap, so
		// the old image did not leak into it.
		assertNotSame(ImageCache.getImage(url), ((BitmapDrawable) img.getDrawable()).getBitmap());
	}

	/** Web の検索結果の一覧 (WebElement) に並ぶタイトル。 */
	public static List<String> searchResultTitles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add((String) ((WebElement) list.getAdapter().getItem(i)).getData().get("title"));
		}
		return titles;
	}

	// 登録画面 (BookInputActivity) で保存し、その結果を登録画面を開いた画面 (caller) へ返す。保存したCDの id
	public static long saveBookInput(Activity caller, Intent input) {
		BookInputActivity book = Robolectric.buildActivity(BookInputActivity.class, input).setup().get();
		book.findViewById(R.id.btn_book_input_save).performClick();
		ShadowActivity shadowBook = shadowOf(book);
		// The input screen must finish with result code 1 after saving, or the returned id means
		// nothing.
		assertEquals(1, shadowBook.getResultCode());
		shadowOf(caller).receiveResult(input, shadowBook.getResultCode(), shadowBook.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// Gives -1 if the result has no id extra.
		return shadowBook.getResultIntent().getLongExtra("id", -1);
	}

	// 端末に背面カメラを1台置き、カメラ権限を許可済みにする
	public static void addBackCamera(int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = orientation;
		// Registered as camera id 0, the only camera on the device.
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	// バーコードボタン → 読み取りの説明 → OK：起動されたリーダーの intent
	public static Intent pressBarcodeButton(MainActivity main) {
		main.findViewById(R.id.btn_u_barcode).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	// リーダーが開いたカメラに、code のバーコードを写したプレビュー画像を1枚送る
	public static void showBarcodeToCamera(BarcodeCaptureActivity reader, Writer writer, BarcodeFormat format,
										   String code) throws WriterException {
		// The reader keeps its Camera in a private field, so it is read by reflection.
		Camera camera = ReflectionHelpers.getField(reader, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The barcode takes half the preview width and a quarter of its height, and is centered
		// below.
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
				// Only the first width×height bytes, the luma plane, are written; the chroma bytes
				// keep their fill value.
				frame[y * size.width + x] = (byte) (black ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	// https://HOST/PATH?Q → http://127.0.0.1:PORT/HOST/PATH?Q
	private static class StubHandler extends URLStreamHandler {
		private final int port;

		StubHandler(int port) {
			this.port = port;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return openConnection(u, Proxy.NO_PROXY);
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy p) throws IOException {
			// URL.getFile keeps both path and query, so they follow the host in the new path;
			// NO_PROXY keeps any system proxy off the local connection.
			return new URL("http", "127.0.0.1", port, "/" + u.getHost() + u.getFile()).openConnection(Proxy.NO_PROXY);
		}

		@Override
		protected int getDefaultPort() {
			// 443 is the https default port, used when a URL gives no explicit port.
			return 443;
		}
	}
}
