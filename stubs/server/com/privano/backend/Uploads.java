/* Part of the backend stand-in (see Backend): picture uploads, kept in memory and served back over GET. */
package com.privano.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class Uploads {
	static final String PATH = "/files/";
	private static final Map<String, byte[]> FILES = new LinkedHashMap<>();

	static void register(Backend b) {
		// base64 text in fileStr, name ending in fileName (FirstIconPhotoFragment, MemberCreateFragment)
		b.route("/uploadFile/updateLoadImg", c -> {
			c.needSession();
			byte[] data = Base64.getMimeDecoder().decode(c.need("fileStr"));
			return new JSONObject().put("url", store(c, data, c.param("fileName")));
		});
		// multipart part "file" (AskQuestionFragment, AskContentFragment)
		b.route("/uploadFile/updateLoadImgNew", c -> {
			c.needSession();
			byte[] data = c.file("file");
			if (data == null || data.length == 0) {
				throw new Backend.Refused(1, "上传文件为空");
			}
			return new JSONObject().put("url", store(c, data, ".png"));
		});
	}

	/** Keeps the bytes and gives the URL that serves them. */
	static String store(Call c, byte[] data, String ext) {
		String name = c.store.newId() + (ext == null ? "" : ext);
		synchronized (FILES) {
			FILES.put(name, data);
		}
		return c.backend.host() + PATH + name;
	}

	static void serve(Backend b, HttpExchange ex, String path) throws IOException {
		byte[] data;
		synchronized (FILES) {
			data = FILES.get(path.substring(PATH.length()));
		}
		if (data == null) {
			Backend.send(ex, 404, "text/plain", new byte[0]);
		} else {
			Backend.send(ex, 200, "image/png", data);
		}
	}
}
