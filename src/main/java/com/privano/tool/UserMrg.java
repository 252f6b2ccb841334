/*
 * Stores the signed-in user's state in the private "user_info" preferences: login name and
 * password, auto-login, the server's session ids and the guest data flag. DEFAULT_MEMBER holds the
 * current member in memory only. A null context falls back to the application instance, which lets
 * getCacheKey work without one. clear() wipes both the file and the member.
 */
package com.privano.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.privano.gxy.GXYApplication;
import com.privano.gxy.model.MemberInfo;

/**
 * 当前用户：登录信息、服务器返回的session、当前成员。保存在"user_info"中。
 */
public class UserMrg {
	private static final String PREFS = "user_info";

	/** 当前（默认）成员，成员列表加载后设置 */
	public static MemberInfo DEFAULT_MEMBER;

	private static SharedPreferences prefs(Context context) {
		if (context == null) {
			context = GXYApplication.getInstance();
		}
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, String value) {
		// Each setter commits on its own, synchronously.
		prefs(context).edit().putString(key, value).commit();
	}

	private static void put(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	/** 缓存的key：按当前成员区分 */
	public static String getCacheKey(String url) {
		// Example: url "/a" with member session "m1" gives "/a#m1". Before a member session is
		// stored it gives "/a#".
		return url + "#" + getMemberSessionId(null);
	}

	/** 当前成员是否患病（callreason==1） */
	public static boolean isTnb() {
		// False while DEFAULT_MEMBER is unset, i.e. before the member list loads and after
		// clear().
		return DEFAULT_MEMBER != null && DEFAULT_MEMBER.callreason == 1;
	}

	/** 清除保存的用户信息 */
	public static void clear(Context context) {
		// Removes every key in the file, including the test data ids and the auto-login flag.
		prefs(context).edit().clear().commit();
		DEFAULT_MEMBER = null;
	}

	public static void setSessionId(Context context, String id) {
		put(context, "sessionID", id);
	}

	public static String getSessionId(Context context) {
		return prefs(context).getString("sessionID", "");
	}

	public static void setMemberSessionId(Context context, String id) {
		put(context, "sessionMemberID", id);
	}

	public static String getMemberSessionId(Context context) {
		return prefs(context).getString("sessionMemberID", "");
	}

	public static void setAutoLogin(Context context, boolean auto) {
		put(context, "autoLogin", auto);
	}

	public static boolean isAutoLogin(Context context) {
		return prefs(context).getBoolean("autoLogin", false);
	}

	/** 是否以范例（游客）数据使用 */
	public static void setTestData(Context context, boolean test) {
		put(context, "testData", test);
	}

	public static boolean getTestData(Context context) {
		return prefs(context).getBoolean("testData", false);
	}

	/**
	 * Stored under their own keys, apart from sessionID and sessionMemberID, so setting them
	 * leaves the real session values untouched.
	 */
	public static void setTestDataSessionId(Context context, String id) {
		put(context, "testSessionID", id);
	}

	public static void setTestDataMemberId(Context context, String id) {
		put(context, "testSessionMemberID", id);
	}

	public static void setLoginName(Context context, String name) {
		put(context, "loginName", name);
	}

	public static String getLoginName(Context context) {
		return prefs(context).getString("loginName", "");
	}

	public static void setLoginPwd(Context context, String pwd) {
		put(context, "loginPwd", pwd);
	}

	public static String getLoginPwd(Context context) {
		return prefs(context).getString("loginPwd", "");
	}
}
