/*
 * Launches MainActivity from the launcher intent, with the network running and Harness's sign-in
 * done, then records what the start screen shows. It also launches the first activity that main
 * started and adds the latest dialog if it is still showing. Each screen's visible texts are
 * appended under a bracketed heading. The text goes to a file and to stdout. When the native
 * graphics library is on the class path, Runner switches Robolectric to native graphics before the
 * test starts, and the same views are drawn in order onto one bitmap saved as PNG.
 */
package com.ixvelio.cdmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 起動コマンド: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (名前が *Test ではないので、普段の mvn test では走らない)。
 * ネットワークのスタンドインを起こし、ランチャーの intent で MainActivity を起動して、最初の画面に見えるもの
 * (その上に開いた画面やダイアログも) を target/start-screen.txt に、Robolectric のネイティブ描画が
 * この機械で使えるなら (linux x86_64 / mac) target/start-screen.png にも書く。
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

	/** ネイティブ描画のライブラリがこの OS/CPU 向けにあるときだけ NATIVE で動かす。 */
	public static class Runner extends RobolectricTestRunner {
		static {
			// The static initializer runs when the runner class loads, before Robolectric reads
			// its settings, so the property takes effect for this run.
			if (nativeGraphics()) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
		}

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	/**
	 * Looks for the runtime library under native/os/arch on the class path. For example, linux
	 * with amd64 becomes native/linux/x86_64/libandroid_runtime.so; amd64 is mapped to x86_64 so
	 * both JVM spellings find the same folder, and any other OS looks in a folder named other.
	 */
	static boolean nativeGraphics() {
		String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT).replace("amd64", "x86_64");
		String dir = os.contains("linux") ? "linux" : os.contains("mac") ? "mac" : "other";
		return StartApp.class.getClassLoader()
				.getResource("native/" + dir + "/" + arch + "/" + System.mapLibraryName("android_runtime")) != null;
	}

	@Test
	public void start() throws Exception {
		Harness.startNetwork();
		Context context = RuntimeEnvironment.getApplication();
		Harness.signInDropbox(context);

		// Starts main the way the launcher would, so the manifest's launcher activity is what
		// runs.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity main = launch(launch);
		List<View> screens = new ArrayList<>();
		screens.add(main.getWindow().getDecorView());
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(main.getClass().getSimpleName()).append("]\n");
		texts(main.getWindow().getDecorView(), sb);

		// 起動時に上に開いた画面 (初回はヘルプ) とダイアログ
		Intent next = shadowOf(main).getNextStartedActivity();
		// Only intents with a component are launched, since launch() builds the activity from the
		// component's class name.
		if (next != null && next.getComponent() != null) {
			Activity top = launch(next);
			screens.add(top.getWindow().getDecorView());
			sb.append("\n[").append(top.getClass().getSimpleName()).append("] (上に開いた画面)\n");
			texts(top.getWindow().getDecorView(), sb);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog can still be the latest one, so it is included only while showing.
		if (dialog != null && dialog.isShowing()) {
			screens.add(dialog.getWindow().getDecorView());
			sb.append("\n[ダイアログ]\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}

		// Relative to the working directory, so the files land in the build's target folder.
		File out = new File("target");
		out.mkdirs();
		Files.write(new File(out, "start-screen.txt").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println(sb);

		if (nativeGraphics()) {
			View root = screens.get(0);
			// The bitmap takes the main window's size, and each later screen is drawn over the
			// earlier ones in order.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			for (View v : screens) {
				v.draw(canvas);
			}
			try (OutputStream os = new FileOutputStream(new File(out, "start-screen.png"))) {
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
		}
	}

	private static Activity launch(Intent intent) throws Exception {
		// Resolves the activity class from the intent's component name, so any started screen can
		// be built.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// 画面に見えている文字 (TextView の文字、文字のないボタンなどは説明) を上から順に
	private static void texts(View v, StringBuilder sb) {
		// Stops at views that are hidden themselves or through a parent, or that have no visible
		// area, and skips all their children too.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// A TextView with text prints that text; any other view, including an empty TextView,
		// prints its content description in parentheses if it has one.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		} else if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
			sb.append("(").append(v.getContentDescription()).append(")\n");
		}
		// Children are visited in index order, which reads top to bottom in vertical layouts.
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}
}
