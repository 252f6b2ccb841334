/*
 * Keeps app settings in two private SharedPreferences files. One holds the host address plus the
 * flags and counters for new content; the other holds the key/value pairs fetched from the server.
 * updateConfig fetches in the background and copies every field of the reply body into the second
 * file, which getConfig reads. Every write uses commit(), which is synchronous.
 */
package com.privano.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoPacket;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * 应用设置：服务器地址、服务器下发的配置、各处的"有新内容"标记。保存在"params_config"中。
 */
public class ParamsConfig {
	private static final String PREFS = "params_config";
	/**
	 * A separate file, so that copying in server values can never overwrite the host or the flags
	 * kept under PREFS.
	 */
	private static final String CONFIG_PREFS = "server_config";

	/** 图片缓存目录（存储卡上） */
	public static String IMG_CACHE_PATH = Environment.getExternalStorageDirectory().getPath() + "/.tnb/img";

	/** 是否在使用范例数据（游客） */
	public static boolean IS_TEST_DATA;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	/** 服务器地址（setHostAddr保存的值） */
	public static String getHostAddr(Context context) {
		// Returns "" until setHostAddr has been called once.
		return prefs(context).getString("host", "");
	}

	public static void setHostAddr(Context context, String host) {
		prefs(context).edit().putString("host", host).commit();
	}

	/** 服务器下发的配置项，没有则"" */
	public static String getConfig(Context context, String key) {
		return context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE).getString(key, "");
	}

	/** 从服务器更新配置（/info/textInfo 返回的body中的各项） */
	public static void updateConfig(final Context context) {
		PrivanoHttp http = new PrivanoHttp(context, UrlMrg.MORE_TEXT_INFO);
		http.setOnHttpListener(1, new OnHttpListener() {
			@Override
			public void onSuccess(int what, byte[] b, boolean isFromCache) {
				try {
					PrivanoPacket packet = PrivanoPacket.fromJsonString(b);
					// Only a result code of 0 is stored. Other codes leave the old values, and
					// onFailure is empty, so they also survive a failed request.
					if (packet.getResultCode() == 0) {
						JSONObject body = packet.getJSONObject("body");
						SharedPreferences.Editor editor = context.getSharedPreferences(CONFIG_PREFS,
								Context.MODE_PRIVATE).edit();
						// Keys are only added or overwritten, never removed, so a key missing from
						// a later reply keeps its last value. optString stores non-string values,
						// such as numbers, in their string form.
						for (Iterator<String> it = body.keys(); it.hasNext();) {
							String key = it.next();
							editor.putString(key, body.optString(key));
						}
						editor.commit();
					}
				} catch (Exception e) {
					// Any exception while parsing or reading the body is printed and swallowed.
					// commit() sits after the loop inside the try, so a failure part-way writes
					// nothing.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int what, int errorCode) {
			}
		});
		http.setCallBackAsyn(true);
		// Returns before the reply arrives, so getConfig called right after updateConfig still
		// sees the old values.
		http.startAsynchronous();
	}

	public static void setAssessNum(Context context, int num) {
		prefs(context).edit().putInt("assessNum", num).commit();
	}

	public static void setNewJobNum(Context context, int num) {
		prefs(context).edit().putInt("newJobNum", num).commit();
	}

	public static void setReportNew(Context context, boolean b) {
		put(context, "reportNew", b);
	}

	public static boolean isReportNew(Context context) {
		return prefs(context).getBoolean("reportNew", false);
	}

	public static void setTaskNew(Context context, boolean b) {
		put(context, "taskNew", b);
	}

	public static boolean isTaskNew(Context context) {
		return prefs(context).getBoolean("taskNew", false);
	}

	public static void setAnswerNew(Context context, boolean b) {
		put(context, "answerNew", b);
	}

	public static boolean isAnswerNew(Context context) {
		return prefs(context).getBoolean("answerNew", false);
	}
}
