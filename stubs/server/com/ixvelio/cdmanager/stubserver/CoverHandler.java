package com.ixvelio.cdmanager.stubserver;

/*
 * スタンドイン: 楽天の画像サーバ (https://thumbnail.image.rakuten.co.jp/@0_mall/.../cabinet/<cover>.png?_ex=WxH)。
 * データファイル (catalogue, products, ichiba) の "cover" に名前のある画像を、その "color" 一色の PNG として
 * _ex の大きさ (既定 200x200) で描いて返す。名前のない画像は 404。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class CoverHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.png$", "");
			String color = findColor(name);
			if (color == null) {
				StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			int w = 200;
			int h = 200;
			String size = StubServer.query(ex).get("_ex");
			if (size != null && size.matches("\\d{1,3}x\\d{1,3}")) {
				w = Integer.parseInt(size.split("x")[0]);
				h = Integer.parseInt(size.split("x")[1]);
			}
			StubServer.send(ex, 200, "image/png", png(w, h, Integer.parseInt(color.substring(1), 16)));
		} catch (Exception e) {
			StubServer.send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String findColor(String name) throws Exception {
		for (String file : new String[]{"catalogue", "products", "ichiba"}) {
			JSONArray items = StubServer.readItems(file);
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				if (name.equals(item.optString("cover"))) {
					return item.getString("color");
				}
			}
		}
		return null;
	}

	// 一色の RGB の PNG
	private static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[]{8, 2, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
