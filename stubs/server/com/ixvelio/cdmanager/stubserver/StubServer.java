/*
 * Serves canned replies for the Rakuten and Dropbox web APIs and the app's feeds on a free
 * loopback port, routing each request to a handler by the host name that leads its path; both
 * Dropbox hosts share one handler over the given root folder. Its threads are daemons, so it never
 * keeps the JVM alive, and static helpers read data files, split queries and write replies.
 */
package com.ixvelio.cdmanager.stubserver;

/*
 * スタンドイン: アプリが呼ぶ外部のサーバ全部 (楽天ウェブサービス app.rakuten.co.jp、楽天の画像サーバ
 * thumbnail.image.rakuten.co.jp、アプリのFAQ/お知らせ配信 cdmanager.example.com、Dropbox API v2
 * api.dropboxapi.com / content.dropboxapi.com)。
 * 127.0.0.1 の空きポートで待ち受け、https://HOST/PATH?Q を http://127.0.0.1:PORT/HOST/PATH?Q として受ける
 * (テストの Harness が https をここへ向ける)。データは stubs/server/data/*.json (プロジェクト基準の相対パス)。
 * データファイルはシステムプロパティ "cdmanager.stub.<名前>" で別のファイルに差し替えられる (無いファイルなら 500)。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
	public static final String DATA_DIR = "stubs/server/data";
	private final HttpServer server;

	public StubServer(File dropboxRoot) throws IOException {
		// without it each reply waits ~50 ms on the TCP send delay
		System.setProperty("sun.net.httpserver.nodelay", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/app.rakuten.co.jp/", new RakutenHandler());
		server.createContext("/thumbnail.image.rakuten.co.jp/", new CoverHandler());
		server.createContext("/cdmanager.example.com/", new FeedHandler());
		DropboxHandler dropbox = new DropboxHandler(dropboxRoot);
		server.createContext("/api.dropboxapi.com/", dropbox);
		server.createContext("/content.dropboxapi.com/", dropbox);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// データファイル (名前は拡張子なし: catalogue, products, ichiba, faq, messages)
	static File dataFile(String name) {
		return new File(System.getProperty("cdmanager.stub." + name, DATA_DIR + "/" + name + ".json"));
	}

	// データファイルの "items" 配列。読めなければ IOException (呼び出し側で 500)
	static JSONArray readItems(String name) throws IOException {
		try {
			String text = new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
			return new JSONObject(text).getJSONArray("items");
		} catch (Exception e) {
			throw new IOException("data file " + name + ": " + e, e);
		}
	}

	// クエリ文字列を名前→値に (値は UTF-8 でデコード済み)
	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	// 楽天ウェブサービスの形のエラー応答
	static void sendError(HttpExchange ex, int code, String error, String description) throws IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("error", error);
			json.put("error_description", description);
		} catch (Exception e) {
			throw new IOException(e);
		}
		sendJson(ex, code, json);
	}
}
