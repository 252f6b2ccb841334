/* Part of the backend stand-in (see Backend): user, login and onboarding endpoints (/user/*, /guide/demoInit). */
package com.privano.backend;

import java.util.Random;

final class UserApi {
	/** sendMsg type: register a new phone, or reset the password of a registered one. */
	static final String TYPE_REG = "1", TYPE_RESET = "2";

	private final Store store;
	private final Random random = new Random();

	UserApi(Store store) {
		this.store = store;
	}

	static void register(Backend b) {
		UserApi api = b.store.keep(new UserApi(b.store));
		b.route("/user/sendMsg", api::sendMsg);
		b.route("/user/checkMsg", api::checkMsg);
		b.route("/user/reg", api::reg);
		b.route("/user/findPwd", api::findPwd);
		b.route("/user/login", api::login);
		b.route("/user/modifyPassword", api::modifyPassword);
		b.route("/guide/demoInit", api::demoInit);
	}

	/** user_no, type: the code the SMS gateway would send is kept and printed instead. */
	Object sendMsg(Call call) throws Backend.Refused {
		String phone = call.need("user_no");
		boolean known = store.userByPhone(phone) != null;
		if (TYPE_RESET.equals(call.param("type"))) {
			if (!known) {
				throw new Backend.Refused(1, "该手机号还没有注册");
			}
		} else if (known) {
			throw new Backend.Refused(1, "该手机号已经注册");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		store.smsCodes.put(phone, code);
		System.out.println("[stand-in SMS] to " + phone + ": 验证码 " + code);
		call.message = "验证码已发送";
		return null;
	}

	/** user_no, msgCode */
	Object checkMsg(Call call) throws Backend.Refused {
		checkCode(call);
		return null;
	}

	private String checkCode(Call call) throws Backend.Refused {
		String phone = call.need("user_no");
		String code = call.need("msgCode");
		if (!code.equals(store.smsCodes.get(phone))) {
			throw new Backend.Refused(1, "验证码不正确");
		}
		return phone;
	}

	/** user_no, msgCode, user_pwd (MD5) */
	Object reg(Call call) throws Backend.Refused {
		String phone = checkCode(call);
		String pwd = call.need("user_pwd");
		if (store.userByPhone(phone) != null) {
			throw new Backend.Refused(1, "该手机号已经注册");
		}
		store.newUser(phone, pwd, false);
		store.smsCodes.remove(phone);
		call.message = "注册成功";
		return null;
	}

	/** user_no, msgCode, user_pwd (the new password, MD5) */
	Object findPwd(Call call) throws Backend.Refused {
		String phone = checkCode(call);
		Store.User u = store.userByPhone(phone);
		if (u == null) {
			throw new Backend.Refused(1, "该手机号还没有注册");
		}
		u.pwd = call.need("user_pwd");
		store.smsCodes.remove(phone);
		call.message = "密码已重置";
		return null;
	}

	/** user_no, user_pwd (MD5): a new session, its member the user's first one ("" when none). */
	Object login(Call call) throws Backend.Refused {
		Store.User u = store.userByPhone(call.need("user_no"));
		if (u == null || u.guest) {
			throw new Backend.Refused(1, "该手机号还没有注册");
		}
		if (!call.need("user_pwd").equals(u.pwd)) {
			throw new Backend.Refused(1, "密码错误");
		}
		call.replySession = store.newSession(u);
		call.message = "登录成功";
		return null;
	}

	/** oldPassword, newPassword (both MD5), for the session's user. */
	Object modifyPassword(Call call) throws Backend.Refused {
		Store.User u = store.users.get(call.needSession().userId);
		if (!call.need("oldPassword").equals(u.pwd)) {
			throw new Backend.Refused(1, "原密码不正确");
		}
		u.pwd = call.need("newPassword");
		call.message = "密码修改成功";
		return null;
	}

	/** A guest user with one sample member, and its session. */
	Object demoInit(Call call) throws Exception {
		Store.User u = store.newUser(null, null, true);
		Store.Member m = store.newMember(u.id);
		m.data.put("memberName", "范例");
		m.data.put("sex", "1");
		m.data.put("birthday", "1960-01-01");
		m.data.put("relation", "CBYBRGX001");
		m.data.put("memberHeight", "170");
		m.data.put("memberWeight", "70");
		m.data.put("callreason", 1);
		m.data.put("goal", -1);
		m.data.put("score", 0);
		call.replySession = store.newSession(u);
		return null;
	}
}
