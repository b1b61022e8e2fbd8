package com.ixvelio.cdmanager.stubserver;

/*
 * スタンドイン: Dropbox API v2 のサーバー (api.dropboxapi.com / content.dropboxapi.com)。
 * dropbox-core-sdk 5.4.5 がアプリのために呼ぶ
 *   users/get_current_account, files/list_folder, files/list_folder/continue,
 *   files/create_folder, files/delete (v1 ルート), files/upload, files/download
 * を、root フォルダの中の実ファイルに対して行い、SDK のデシリアライザが読む JSON で答える。
 * エラーは HTTP 409 の {"error_summary", "error"}、アクセストークンがなければ 401。
 * パスは大文字小文字を区別しない (既にある名前に合わせる)。アップロードは常に上書き。
 */

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxHandler implements HttpHandler {

	private static final int PAGE_SIZE = 100;		// list_folder の1ページの件数
	private static final JsonFactory JSON = new JsonFactory();

	private final File root;

	public DropboxHandler(File root) {
		this.root = root;
		root.mkdirs();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String uri = ex.getRequestURI().getPath();		// /HOST/2/ROUTE
			String route = uri.substring(uri.indexOf("/2/") + 3);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Any Authorization value that starts with "Bearer " passes here, whatever the token,
			// whereas Dropbox itself answers 401 for a token it did not issue.
			if (auth == null || !auth.startsWith("Bearer ")) {
				sendError(ex, 401, "invalid_access_token");
				return;
			}
			String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
			byte[] body = ex.getRequestBody().readAllBytes();
			// content 系は引数がヘッダー、RPC 系は本文
			Map<String, String> arg = parseArg(argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8));

			switch (route) {
				case "users/get_current_account":
					currentAccount(ex);
					break;
				case "files/list_folder":
					// The recursive and limit arguments of list_folder are never read. Each page
					// therefore holds only the folder's direct children, PAGE_SIZE at a time.
					// Dropbox, by contrast, lists the whole subtree when recursive is true and
					// aims for the page size that limit asks for.
					listFolder(ex, arg.get("path"), 0);
					break;
				case "files/list_folder/continue":
					String[] cur = new String(Base64.getUrlDecoder().decode(arg.get("cursor")), StandardCharsets.UTF_8).split("\n", 2);
					listFolder(ex, cur[1], Integer.parseInt(cur[0]));
					break;
				case "files/create_folder":
					createFolder(ex, arg.get("path"));
					break;
				case "files/delete":
					delete(ex, arg.get("path"));
					break;
				case "files/upload":
					upload(ex, arg.get("path"), body);
					break;
				case "files/download":
					download(ex, arg.get("path"));
					break;
				default:
					send(ex, 400, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8), null);
			}
		} finally {
			ex.close();
		}
	}

	// スタンドインの利用者はひとり
	private void currentAccount(HttpExchange ex) throws IOException {
		// Every token gets this one fixed account, while Dropbox answers with the account that the
		// token belongs to.
		StringWriter w = new StringWriter();
		JsonGenerator g = JSON.createGenerator(w);
		g.writeStartObject();
		g.writeStringField("account_id", "dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc");
		g.writeObjectFieldStart("name");
		g.writeStringField("given_name", "太郎");
		g.writeStringField("surname", "試験");
		g.writeStringField("familiar_name", "太郎");
		g.writeStringField("display_name", "試験 太郎");
		g.writeStringField("abbreviated_name", "試太");
		g.writeEndObject();
		g.writeStringField("email", "taro@example.com");
		g.writeBooleanField("email_verified", true);
		g.writeBooleanField("disabled", false);
		g.writeStringField("locale", "ja");
		g.writeStringField("referral_link", "https://db.tt/stub");
		g.writeBooleanField("is_paired", false);
		g.writeObjectFieldStart("account_type");
		g.writeStringField(".tag", "basic");
		g.writeEndObject();
		g.writeObjectFieldStart("root_info");
		g.writeStringField(".tag", "user");
		g.writeStringField("root_namespace_id", "1");
		g.writeStringField("home_namespace_id", "1");
		g.writeEndObject();
		g.writeEndObject();
		g.close();
		sendJson(ex, w.toString());
	}

	// フォルダの中身を offset から PAGE_SIZE 件。カーソルは「次の offset + 改行 + フォルダのパス」
	private void listFolder(HttpExchange ex, String path, int offset) throws IOException {
		File dir = resolve(path);
		if (!dir.isDirectory()) {
			sendError(ex, 409, "path", dir.exists() ? "not_folder" : "not_found");
			return;
		}
		File[] files = dir.listFiles();
		Arrays.sort(files);
		int end = Math.min(files.length, offset + PAGE_SIZE);
		String cursor = Base64.getUrlEncoder().encodeToString((end + "\n" + path).getBytes(StandardCharsets.UTF_8));

		StringWriter w = new StringWriter();
		JsonGenerator g = JSON.createGenerator(w);
		g.writeStartObject();
		g.writeArrayFieldStart("entries");
		for (int i = offset; i < end; i++) {
			writeMetadata(g, files[i]);
		}
		g.writeEndArray();
		g.writeStringField("cursor", cursor);
		g.writeBooleanField("has_more", end < files.length);
		g.writeEndObject();
		g.close();
		sendJson(ex, w.toString());
	}

	private void createFolder(HttpExchange ex, String path) throws IOException {
		File dir = resolve(path);
		if (dir.exists()) {
			sendError(ex, 409, "path", "conflict", dir.isDirectory() ? "folder" : "file");
			return;
		}
		dir.mkdirs();
		sendJson(ex, metadataJson(dir, false));
	}

	private void delete(HttpExchange ex, String path) throws IOException {
		File f = resolve(path);
		if (!f.exists()) {
			sendError(ex, 409, "path_lookup", "not_found");
			return;
		}
		String json = metadataJson(f, false);
		deleteTree(f);
		sendJson(ex, json);
	}

	// 親フォルダは作る。モードにかかわらず上書き (アプリは overwrite だけを使う)
	private void upload(HttpExchange ex, String path, byte[] body) throws IOException {
		File f = resolve(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body);
		sendJson(ex, metadataJson(f, false));
	}

	private void download(HttpExchange ex, String path) throws IOException {
		File f = resolve(path);
		if (!f.isFile()) {
			sendError(ex, 409, "path", f.exists() ? "not_file" : "not_found");
			return;
		}
		send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()), metadataJson(f, true));
	}

	// Dropbox のパス → root の中のファイル。各階層で既にある名前に大文字小文字を無視して合わせる
	private File resolve(String path) {
		File f = root;
		for (String name : path.split("/")) {
			if (name.isEmpty()) continue;
			File child = new File(f, name);
			String[] names = f.list();
			if (!child.exists() && names != null) {
				for (String n : names) {
					if (n.equalsIgnoreCase(name)) child = new File(f, n);
				}
			}
			f = child;
		}
		return f;
	}

	private String metadataJson(File f, boolean asciiOnly) throws IOException {
		StringWriter w = new StringWriter();
		JsonGenerator g = JSON.createGenerator(w);
		if (asciiOnly) g.setHighestNonEscapedChar(0x7E);	// HTTP ヘッダーに入れるため
		writeMetadata(g, f);
		g.close();
		return w.toString();
	}

	// FileMetadata / FolderMetadata の必須項目 (".tag" は先頭)
	private void writeMetadata(JsonGenerator g, File f) throws IOException {
		String display = "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		String lower = display.toLowerCase(Locale.ROOT);
		g.writeStartObject();
		g.writeStringField(".tag", f.isDirectory() ? "folder" : "file");
		g.writeStringField("name", f.getName());
		g.writeStringField("id", "id:" + Integer.toHexString(lower.hashCode()));
		g.writeStringField("path_lower", lower);
		g.writeStringField("path_display", display);
		if (!f.isDirectory()) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			String modified = fmt.format(new Date(f.lastModified()));
			g.writeStringField("client_modified", modified);
			g.writeStringField("server_modified", modified);
			g.writeStringField("rev", String.format("%015x", f.lastModified()));
			g.writeNumberField("size", f.length());
		}
		g.writeEndObject();
	}

	// 入れ子の共用体エラー: tags = {"path", "not_found"} → {".tag":"path","path":{".tag":"not_found"}}
	private void sendError(HttpExchange ex, int status, String... tags) throws IOException {
		StringWriter w = new StringWriter();
		JsonGenerator g = JSON.createGenerator(w);
		g.writeStartObject();
		g.writeStringField("error_summary", String.join("/", tags) + "/");
		g.writeFieldName("error");
		for (int i = 0; i < tags.length; i++) {
			g.writeStartObject();
			g.writeStringField(".tag", tags[i]);
			if (i < tags.length - 1) g.writeFieldName(tags[i]);
		}
		for (String tag : tags) g.writeEndObject();
		g.writeEndObject();
		g.close();
		send(ex, status, "application/json", w.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	private void sendJson(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
	}

	private void send(HttpExchange ex, int status, String type, byte[] body, String apiResult) throws IOException {
		if (apiResult != null) ex.getResponseHeaders().set("Dropbox-API-Result", apiResult);
		StubServer.send(ex, status, type, body);
	}

	// 引数オブジェクトの最上位の値だけを文字列で (入れ子は読み飛ばす)
	private Map<String, String> parseArg(String text) throws IOException {
		Map<String, String> map = new HashMap<>();
		JsonParser p = JSON.createParser(text);
		if (p.nextToken() == JsonToken.START_OBJECT) {
			while (p.nextToken() == JsonToken.FIELD_NAME) {
				String key = p.currentName();
				if (p.nextToken().isStructStart()) p.skipChildren();
				else map.put(key, p.getText());
			}
		}
		return map;
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) deleteTree(c);
		}
		f.delete();
	}
}
