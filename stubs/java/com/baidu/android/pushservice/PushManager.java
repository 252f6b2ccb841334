// Stand-in for Baidu's push service client (PushManager): binding answers at once with a bind
// broadcast, and sendMessage hands the app a push message as the service's broadcast would.
package com.baidu.android.pushservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.security.MessageDigest;

public class PushManager {

	private static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	private static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	public static void activityStarted(Activity activity) {
	}

	public static void activityStoped(Activity activity) {
	}

	/**
	 * Binds the app: sends it the RECEIVE broadcast (method_bind, errcode 0) whose content holds
	 * appid, channel_id and user_id, derived from the package and the key.
	 */
	public static void startWork(Context context, int loginType, String key) {
		String pkg = context.getPackageName();
		// The same package, login type and key always give the same appid, channel_id and user_id
		// here, unlike Baidu's service, whose ids come from its server.
		String hash = hex(pkg + "|" + loginType + "|" + key);
		Intent it = new Intent(ACTION_RECEIVE);
		it.setPackage(pkg);
		it.putExtra("method", "method_bind");
		it.putExtra("errcode", 0);
		try {
			JSONObject params = new JSONObject();
			params.put("appid", Long.toString(Long.parseLong(hex(pkg).substring(0, 7), 16)));
			params.put("channel_id", Long.toString(Long.parseLong(hash.substring(0, 15), 16)));
			params.put("user_id", Long.toString(Long.parseLong(hash.substring(15, 30), 16)));
			JSONObject content = new JSONObject();
			content.put("response_params", params);
			it.putExtra("content", content.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		context.sendBroadcast(it);
	}

	/** Delivers a push message (the JSON text the server pushed) to the app, as the service does. */
	public static void sendMessage(Context context, String message) {
		Intent it = new Intent(ACTION_MESSAGE);
		it.setPackage(context.getPackageName());
		it.putExtra("message_string", message);
		context.sendBroadcast(it);
	}

	private static String hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
