/* Part of the backend stand-in (see Backend): one request, its form fields and the session it names. */
package com.privano.backend;

import java.util.Map;

public final class Call {
	public final Backend backend;
	public final Store store;
	private final Map<String, Object> form;
	/** resultMsg of a successful reply. */
	public String message = "操作成功";
	/** When set, the reply carries this session's sessionID / sessionMemberID at its top level. */
	public Store.Session replySession;

	Call(Backend backend, Map<String, Object> form) {
		this.backend = backend;
		this.store = backend.store;
		this.form = form;
	}

	/** A text field, or null when it was not sent. */
	public String param(String key) {
		Object v = form.get(key);
		return v instanceof String ? (String) v : null;
	}

	/** A text field that must be there and not empty. */
	public String need(String key) throws Backend.Refused {
		String v = param(key);
		if (v == null || v.trim().isEmpty()) {
			throw new Backend.Refused(1, "缺少参数 " + key);
		}
		return v.trim();
	}

	/** An uploaded file part, or null. */
	public byte[] file(String key) {
		Object v = form.get(key);
		return v instanceof byte[] ? (byte[]) v : null;
	}

	/** The session the request names (PrivanoHttp adds sessionID to every request), or null. */
	public Store.Session session() {
		return store.sessions.get(param("sessionID"));
	}

	/** The session, refused with the "log in again" code when there is none. */
	public Store.Session needSession() throws Backend.Refused {
		Store.Session s = session();
		if (s == null) {
			throw new Backend.Refused(Store.NOT_LOGGED_IN, "请重新登录");
		}
		return s;
	}

	/** The current member of the session: sessionMemberID as sent, else the session's own. */
	public Store.Member member() throws Backend.Refused {
		Store.Session s = needSession();
		String id = param("sessionMemberID");
		Store.Member m = store.members.get(id == null || id.isEmpty() ? s.memberId : id);
		if (m == null || !m.userId.equals(s.userId)) {
			throw new Backend.Refused(1, "请先添加成员");
		}
		return m;
	}
}
