package com.ixvelio.cdmanager.stubserver;

/*
 * スタンドイン: 楽天ウェブサービス (https://app.rakuten.co.jp/services/api/...) の3つの検索 API。
 *  - BooksCD/Search/20170404    楽天ブックスCD検索 (data/catalogue.json)
 *      jan (完全一致), title / artistName / label (部分一致),
 *      booksGenreId (ジャンル id の前方一致), hits (1-30), page, sort (standard, +/-releaseDate)
 *  - Product/Search/20170426    楽天プロダクト検索 (data/products.json)   keyword (必須), hits, page
 *  - IchibaItem/Search/20220601 楽天市場商品検索 (data/ichiba.json)       keyword (必須), availability, hits, page
 * applicationId がなければ 400。affiliateId があれば affiliateUrl を作る (なければ "")。
 * 応答はフォーマットバージョン1の形 (count, page, first, last, hits, pageCount, Items[].Item / Products[].Product)。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RakutenHandler implements HttpHandler {
	private static final String PREFIX = "/app.rakuten.co.jp/services/api/";
	static final String IMAGE_BASE = "https://thumbnail.image.rakuten.co.jp/@0_mall/";

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = StubServer.query(ex);
			// Any non-empty applicationId is accepted here, whereas the Rakuten service answers
			// 400 for an id it has not issued.
			if (q.getOrDefault("applicationId", "").isEmpty()) {
				StubServer.sendError(ex, 400, "wrong_parameter", "specify valid applicationId");
				return;
			}
			int hits = intParam(q, "hits", 30);
			int page = intParam(q, "page", 1);
			if (hits < 1 || hits > 30 || page < 1 || page > 100) {
				StubServer.sendError(ex, 400, "wrong_parameter", "hits or page is not valid");
				return;
			}
			String affiliateId = q.getOrDefault("affiliateId", "");
			switch (path.substring(Math.min(PREFIX.length(), path.length()))) {
				case "BooksCD/Search/20170404":
					booksCd(ex, q, hits, page, affiliateId);
					break;
				case "Product/Search/20170426":
					product(ex, q, hits, page, affiliateId);
					break;
				case "IchibaItem/Search/20220601":
					ichibaItem(ex, q, hits, page, affiliateId);
					break;
				default:
					StubServer.sendError(ex, 404, "not_found", "not found");
					break;
			}
		} catch (Exception e) {
			StubServer.sendError(ex, 500, "system_error", e.toString());
		}
	}

	// 楽天ブックスCD検索
	private void booksCd(HttpExchange ex, Map<String, String> q, int hits, int page, String affiliateId) throws Exception {
		JSONArray data = StubServer.readItems("catalogue");
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject cd = data.getJSONObject(i);
			String genre = q.getOrDefault("booksGenreId", "");
			if (!param(q, "jan").isEmpty() && !cd.getString("jan").equals(param(q, "jan"))) continue;
			if (!contains(cd.getString("title"), param(q, "title"))) continue;
			if (!contains(cd.getString("artistName"), param(q, "artistName"))) continue;
			if (!contains(cd.getString("label"), param(q, "label"))) continue;
			if (!genre.isEmpty() && !inGenre(cd.getString("booksGenreId"), genre)) continue;
			found.add(cd);
		}
		String sort = param(q, "sort");
		// "+" はクエリでは空白になる
		if (sort.endsWith("releaseDate")) {
			found.sort(Comparator.comparing((JSONObject o) -> o.optString("salesDate").replaceAll("[^0-9]", "")));
		}
		if (sort.startsWith("-")) {
			Collections.reverse(found);
		}
		JSONArray items = new JSONArray();
		for (JSONObject cd : page(found, hits, page)) {
			JSONObject item = new JSONObject();
			for (String key : new String[]{"title", "titleKana", "artistName", "artistNameKana", "label", "jan",
					"makerCode", "size", "booksGenreId", "playList", "salesDate", "itemPrice", "itemCaption"}) {
				item.put(key, cd.get(key));
			}
			String itemUrl = "https://books.rakuten.co.jp/rb/" + cd.getString("jan") + "/";
			String image = IMAGE_BASE + "book/cabinet/" + cd.getString("cover") + ".png";
			item.put("itemUrl", itemUrl);
			item.put("affiliateUrl", affiliateUrl(affiliateId, itemUrl));
			item.put("smallImageUrl", image + "?_ex=64x64");
			item.put("mediumImageUrl", image + "?_ex=120x120");
			item.put("largeImageUrl", image + "?_ex=200x200");
			item.put("availability", "1");
			items.put(new JSONObject().put("Item", item));
		}
		StubServer.sendJson(ex, 200, header(found.size(), hits, page, items.length()).put("Items", items));
	}

	// 楽天プロダクト検索
	private void product(HttpExchange ex, Map<String, String> q, int hits, int page, String affiliateId) throws Exception {
		String keyword = param(q, "keyword");
		// Only keyword is taken as the search condition here, while Rakuten product search also
		// accepts a genre id or a product id in its place.
		if (keyword.isEmpty()) {
			StubServer.sendError(ex, 400, "wrong_parameter", "keyword is not valid");
			return;
		}
		JSONArray data = StubServer.readItems("products");
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject p = data.getJSONObject(i);
			if (allWords(p.getString("productName") + " " + p.getString("makerName") + " " + p.getString("productNo")
					+ " " + p.getString("jan") + " " + p.getString("artist"), keyword)) {
				found.add(p);
			}
		}
		JSONArray products = new JSONArray();
		for (JSONObject p : page(found, hits, page)) {
			String url = "https://product.rakuten.co.jp/product/-/" + p.getString("jan") + "/";
			String image = IMAGE_BASE + "product/cabinet/" + p.getString("cover") + ".png";
			JSONArray details = new JSONArray();
			detail(details, "販売元", p.getString("makerName"));
			detail(details, "型番", p.getString("productNo"));
			detail(details, "分類", "オーディオ");
			detail(details, "ジャンル1", "CD");
			detail(details, "アーティスト", p.getString("artist"));
			// 曲名は \ と n の2文字で区切る (ParseRakutenProduct が改行に戻す)
			detail(details, "曲名", p.getString("playList").replace("\n", "\\n"));
			JSONObject product = new JSONObject()
					.put("productId", p.getString("jan"))
					.put("productName", p.getString("productName"))
					.put("productNo", p.getString("productNo"))
					.put("makerName", p.getString("makerName"))
					.put("releaseDate", p.getString("releaseDate"))
					.put("smallImageUrl", image + "?_ex=64x64")
					.put("mediumImageUrl", image + "?_ex=128x128")
					.put("productUrlPC", url)
					.put("productUrlMobile", url)
					.put("affiliateUrl", affiliateUrl(affiliateId, url))
					.put("ProductDetails", details);
			products.put(new JSONObject().put("Product", product));
		}
		StubServer.sendJson(ex, 200, header(found.size(), hits, page, products.length()).put("Products", products));
	}

	// 楽天市場商品検索
	private void ichibaItem(HttpExchange ex, Map<String, String> q, int hits, int page, String affiliateId) throws Exception {
		String keyword = param(q, "keyword");
		// Only keyword is taken as the search condition here, while Rakuten Ichiba item search
		// also accepts shopCode, itemCode or genreId in its place.
		if (keyword.isEmpty()) {
			StubServer.sendError(ex, 400, "wrong_parameter", "keyword is not valid");
			return;
		}
		// availability: 0 = すべて、1 (既定) = 購入可能な商品のみ
		boolean onlyAvailable = !"0".equals(q.getOrDefault("availability", "1"));
		JSONArray data = StubServer.readItems("ichiba");
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject it = data.getJSONObject(i);
			it.put("itemNo", 10000001 + i);
			if (onlyAvailable && it.getInt("availability") != 1) continue;
			if (allWords(it.getString("itemName") + " " + it.getString("catchcopy") + " " + it.getString("itemCaption"), keyword)) {
				found.add(it);
			}
		}
		JSONArray items = new JSONArray();
		for (JSONObject it : page(found, hits, page)) {
			String shop = it.getString("shopCode");
			String code = String.valueOf(it.getInt("itemNo"));
			String itemUrl = "https://item.rakuten.co.jp/" + shop + "/" + code + "/";
			String image = IMAGE_BASE + shop + "/cabinet/" + it.getString("cover") + ".png";
			JSONObject item = new JSONObject()
					.put("itemName", it.getString("itemName"))
					.put("catchcopy", it.getString("catchcopy"))
					.put("itemCode", shop + ":" + code)
					.put("itemPrice", it.getInt("itemPrice"))
					.put("itemCaption", it.getString("itemCaption"))
					.put("itemUrl", itemUrl)
					.put("affiliateUrl", affiliateUrl(affiliateId, itemUrl))
					.put("imageFlag", 1)
					.put("smallImageUrls", new JSONArray().put(new JSONObject().put("imageUrl", image + "?_ex=64x64")))
					.put("mediumImageUrls", new JSONArray().put(new JSONObject().put("imageUrl", image + "?_ex=128x128")))
					.put("availability", it.getInt("availability"))
					.put("shopName", it.getString("shopName"))
					.put("shopCode", shop)
					.put("shopUrl", "https://www.rakuten.co.jp/" + shop + "/");
			items.put(new JSONObject().put("Item", item));
		}
		StubServer.sendJson(ex, 200, header(found.size(), hits, page, items.length()).put("Items", items));
	}

	// 件数とページの見出し (hits はこのページの件数)
	private static JSONObject header(int count, int hits, int page, int onPage) throws Exception {
		int first = onPage == 0 ? 0 : (page - 1) * hits + 1;
		return new JSONObject()
				.put("count", count)
				.put("page", page)
				.put("first", first)
				.put("last", onPage == 0 ? 0 : first + onPage - 1)
				.put("hits", onPage)
				.put("carrier", 0)
				.put("pageCount", (count + hits - 1) / hits);
	}

	private static List<JSONObject> page(List<JSONObject> all, int hits, int page) {
		int from = Math.min(all.size(), (page - 1) * hits);
		return all.subList(from, Math.min(all.size(), from + hits));
	}

	private static void detail(JSONArray details, String name, String value) throws Exception {
		details.put(new JSONObject().put("detail", new JSONObject().put("name", name).put("value", value)));
	}

	private static String affiliateUrl(String affiliateId, String url) {
		if (affiliateId.isEmpty()) {
			return "";
		}
		return "https://hb.afl.rakuten.co.jp/hgc/" + affiliateId + "/?pc=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
	}

	// 商品の booksGenreId ("/" 区切り) のどれかが指定のジャンル以下か
	private static boolean inGenre(String ids, String genre) {
		for (String id : ids.split("/")) {
			if (id.startsWith(genre)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(String text, String word) {
		return text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
	}

	// 空白 (全角を含む) で区切った語がすべて含まれるか
	private static boolean allWords(String text, String keyword) {
		for (String word : keyword.trim().split("[\\s　]+")) {
			if (!contains(text, word)) {
				return false;
			}
		}
		return true;
	}

	private static String param(Map<String, String> q, String key) {
		return q.getOrDefault(key, "").trim();
	}

	private static int intParam(Map<String, String> q, String key, int def) {
		String v = param(q, key);
		try {
			return v.isEmpty() ? def : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
