package com.ixvelio.cdmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.ixvelio.cdmanager.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * テストと起動コマンドのホスト側の部品。
 * startNetwork: 外部サーバのスタンドイン (stubs/server の StubServer) を 127.0.0.1 で起こし、
 * https://HOST/PATH?Q を http://127.0.0.1:PORT/HOST/PATH?Q へ向ける (アプリのコードと URL はそのまま)。
 * JVM に一度だけ (Robolectric のサンドボックスが別でも) 行うため、状態はシステムプロパティに置く。
 */
public class Harness {
	private static final String PORT = "cdmanager.stub.port";
	private static final String DROPBOX_ROOT = "cdmanager.stub.dropbox";

	public static synchronized void startNetwork() {
		if (System.getProperty(PORT) != null) {
			return;
		}
		try {
			File root = Files.createTempDirectory("cdmanager-dropbox").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(root)));
			int port = new StubServer(root).getPort();
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new StubHandler(port) : null);
			System.setProperty(DROPBOX_ROOT, root.getPath());
			System.setProperty(PORT, String.valueOf(port));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Dropbox のスタンドインがファイルを置くフォルダ (Dropbox の "/" にあたる)。 */
	public static File dropboxRoot() {
		startNetwork();
		return new File(System.getProperty(DROPBOX_ROOT));
	}

	/**
	 * スタンドインのデータファイル (catalogue, products, ichiba, faq, messages) を差し替える。
	 * 無いファイルを指せばその配信は 500 を返す。null で元に戻す。
	 */
	public static void setDataFile(String name, File file) {
		if (file == null) {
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
		long end = System.currentTimeMillis() + 30000;
		// 新しいワーカーが仕事を手にするまでは active にも queue にも数えられないため、3回続けて静かなら終わり
		int quiet = 0;
		while (System.currentTimeMillis() < end) {
			boolean done = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = done && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			if (quiet == 3) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("background work did not finish in 30 s");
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
			return new URL("http", "127.0.0.1", port, "/" + u.getHost() + u.getFile()).openConnection(Proxy.NO_PROXY);
		}

		@Override
		protected int getDefaultPort() {
			return 443;
		}
	}
}
