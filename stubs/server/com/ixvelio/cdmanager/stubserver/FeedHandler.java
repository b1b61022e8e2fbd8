package com.ixvelio.cdmanager.stubserver;

/*
 * スタンドイン: アプリの配信サーバ https://cdmanager.example.com/ (strings の faq_url / msg_url)。
 *  - faq.php?app=cdmanager&mode=1&id=N  FAQ の見出し (id, title, date) を N 番目から最大 PAGE 件
 *  - faq.php?app=cdmanager&mode=2&id=N  N 番目の FAQ の本文 (id, html)
 *  - msg.php?app=cdmanager&chkdate=yyyy/MM/dd&key=0  chkdate 以降の日付のお知らせ (id, date, url, min)、新しい順。
 *    chkdate が空ならすべて
 * 応答は {count, hits, start, Items[]} (ParseFaqData / ParseMsgData の形)。データは data/faq.json, data/messages.json
 * (読めなければ 500)。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedHandler implements HttpHandler {
	private static final String HOST = "/cdmanager.example.com";
	private static final int PAGE = 10;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = StubServer.query(ex);
			switch (ex.getRequestURI().getPath()) {
				case HOST + "/faq.php":
					faq(ex, q);
					break;
				case HOST + "/msg.php":
					msg(ex, q);
					break;
				default:
					StubServer.sendError(ex, 404, "not_found", "not found");
					break;
			}
		} catch (Exception e) {
			StubServer.sendError(ex, 500, "system_error", e.toString());
		}
	}

	private void faq(HttpExchange ex, Map<String, String> q) throws Exception {
		String mode = q.getOrDefault("mode", "");
		int id;
		try {
			id = Integer.parseInt(q.getOrDefault("id", "1"));
		} catch (NumberFormatException e) {
			id = 0;
		}
		if (!mode.equals("1") && !mode.equals("2") || id < 1) {
			StubServer.sendError(ex, 400, "wrong_parameter", "mode or id is not valid");
			return;
		}
		JSONArray all = StubServer.readItems("faq");
		int last = mode.equals("1") ? Math.min(all.length(), id - 1 + PAGE) : Math.min(all.length(), id);
		JSONArray items = new JSONArray();
		for (int n = id; n <= last; n++) {
			JSONObject faq = all.getJSONObject(n - 1);
			JSONObject item = new JSONObject().put("id", String.valueOf(n));
			if (mode.equals("1")) {
				item.put("date", faq.getString("date")).put("title", faq.getString("title"));
			} else {
				item.put("html", faq.getString("html"));
			}
			items.put(item);
		}
		StubServer.sendJson(ex, 200, new JSONObject()
				.put("count", all.length()).put("hits", items.length()).put("start", id).put("Items", items));
	}

	private void msg(HttpExchange ex, Map<String, String> q) throws Exception {
		String since = q.getOrDefault("chkdate", "");
		JSONArray all = StubServer.readItems("messages");
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			if (m.getString("date").compareTo(since) >= 0) {
				found.add(m);
			}
		}
		found.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
		JSONArray items = new JSONArray();
		for (JSONObject m : found) {
			items.put(new JSONObject().put("id", m.getString("id")).put("date", m.getString("date"))
					.put("url", m.getString("url")).put("min", m.getString("min")));
		}
		StubServer.sendJson(ex, 200, new JSONObject()
				.put("count", items.length()).put("hits", items.length()).put("start", 1).put("Items", items));
	}
}
