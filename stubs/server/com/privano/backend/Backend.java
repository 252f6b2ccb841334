/*
 * Stand-in for the app's own backend, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1 on a free port. It answers only the endpoints the app calls,
 * computing each reply from what was sent and from its in-memory Store. Test source root only: never ships.
 *
 * Requests are form posts (url-encoded or multipart). Reply envelope:
 * {"resultCode":0,"resultMsg":"...","body":...}, plus top-level sessionID / sessionMemberID where an Api sets them.
 */
package com.privano.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Backend {

	/** One endpoint: returns the reply's body (JSONObject, JSONArray, String or null); throws Refused for resultCode != 0. */
	public interface Api {
		Object call(Call call) throws Exception;
	}

	/** A refusal: its code and message go to resultCode / resultMsg. */
	public static final class Refused extends Exception {
		final int code;

		public Refused(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public static final String PREFIX = "/mobile";

	public final Store store = new Store();
	private final Map<String, Api> routes = new HashMap<>();
	private final HttpServer server;

	private Backend() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newFixedThreadPool(4));
		UserApi.register(this);
		Uploads.register(this);
		IndexApi.register(this);
		MemberApi.register(this);
		TendencyApi.register(this);
		TaskApi.register(this);
		AskApi.register(this);
		InfoApi.register(this);
	}

	/** Starts a new stand-in on 127.0.0.1 with a free port. */
	public static Backend start() throws IOException {
		Backend b = new Backend();
		b.server.start();
		return b;
	}

	/** The address the app's host setting takes: every UrlMrg path is appended to it. */
	public String host() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
	}

	public void stop() {
		server.stop(0);
	}

	public void route(String path, Api api) {
		routes.put(path, api);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith(PREFIX)) {
			path = path.substring(PREFIX.length());
		}
		try {
			if ("GET".equals(ex.getRequestMethod()) && path.startsWith(Uploads.PATH)) {
				Uploads.serve(this, ex, path);
				return;
			}
			if ("GET".equals(ex.getRequestMethod()) && path.startsWith(IndexApi.PAGES)) {
				IndexApi.page(this, ex, path);
				return;
			}
			if ("GET".equals(ex.getRequestMethod()) && path.startsWith(InfoApi.FILES)) {
				InfoApi.serve(this, ex, path);
				return;
			}
			Api api = routes.get(path);
			if (api == null) {
				send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Call call = new Call(this, parse(ex));
			JSONObject reply = new JSONObject();
			try {
				Object body;
				synchronized (store) {
					body = api.call(call);
				}
				reply.put("resultCode", 0);
				reply.put("resultMsg", call.message);
				reply.put("body", body == null ? new JSONObject() : body);
			} catch (Refused r) {
				reply.put("resultCode", r.code);
				reply.put("resultMsg", r.getMessage());
			}
			if (call.replySession != null) {
				reply.put("sessionID", call.replySession.id);
				reply.put("sessionMemberID", call.replySession.memberId == null ? "" : call.replySession.memberId);
			}
			send(ex, 200, "application/json;charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** Form fields of a url-encoded or multipart request; a file part is kept as its bytes under its field name. */
	private static Map<String, Object> parse(HttpExchange ex) throws IOException {
		Map<String, Object> form = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			decode(query, form);
		}
		byte[] data = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			String text = new String(data, StandardCharsets.ISO_8859_1);
			for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				if (head < 0) {
					continue;
				}
				String headers = part.substring(0, head);
				String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (!m.find()) {
					continue;
				}
				byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
				form.put(m.group(1), headers.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
			}
		} else if (data.length > 0) {
			decode(new String(data, StandardCharsets.UTF_8), form);
		}
		return form;
	}

	private static void decode(String text, Map<String, Object> form) {
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
