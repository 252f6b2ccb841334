/* Part of the backend stand-in (see Backend): its in-memory state, shared by every Api. */
package com.privano.backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
	/** resultCode of a request whose session is unknown. */
	public static final int NOT_LOGGED_IN = 100001;

	public static final class User {
		public final String id;
		public String phone;
		/** MD5 of the password, as the app posts it. */
		public String pwd;
		public boolean guest;
		public final JSONObject settings = new JSONObject();

		User(String id) {
			this.id = id;
		}
	}

	public static final class Session {
		public final String id;
		public final String userId;
		public String memberId;

		Session(String id, String userId, String memberId) {
			this.id = id;
			this.userId = userId;
			this.memberId = memberId;
		}
	}

	public static final class Member {
		public final String id;
		public final String userId;
		/** The member's fields as the wire names them (memberName, sex, birthday, goal, score ...). */
		public final JSONObject data = new JSONObject();

		Member(String id, String userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	public final Map<String, Member> members = new LinkedHashMap<>();
	/** Codes the SMS gateway would have sent, by phone number. */
	public final Map<String, String> smsCodes = new LinkedHashMap<>();
	/** Each area's Api instance, so that one area can read another's state (e.g. the home reads today's tasks). */
	private final Map<Class<?>, Object> apis = new java.util.HashMap<>();
	private int next = 1000;

	public <T> T api(Class<T> type) {
		return type.cast(apis.get(type));
	}

	public <T> T keep(T api) {
		apis.put(api.getClass(), api);
		return api;
	}

	public synchronized String newId() {
		return String.valueOf(++next);
	}

	public User newUser(String phone, String pwd, boolean guest) {
		User u = new User(newId());
		u.phone = phone;
		u.pwd = pwd;
		u.guest = guest;
		users.put(u.id, u);
		return u;
	}

	public User userByPhone(String phone) {
		for (User u : users.values()) {
			if (phone != null && phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	public Session newSession(User u) {
		Member first = null;
		for (Member m : membersOf(u.id)) {
			first = m;
			break;
		}
		Session s = new Session("S" + newId(), u.id, first == null ? "" : first.id);
		sessions.put(s.id, s);
		return s;
	}

	public Member newMember(String userId) {
		Member m = new Member(newId(), userId);
		members.put(m.id, m);
		return m;
	}

	public List<Member> membersOf(String userId) {
		List<Member> list = new ArrayList<>();
		for (Member m : members.values()) {
			if (m.userId.equals(userId)) {
				list.add(m);
			}
		}
		return list;
	}
}
