// Stand-in for Umeng's analytics SDK (MobclickAgent): no service to report to, every call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void openActivityDurationTrack(boolean enable) {
	}

	public static void onError(Context context) {
	}

	public static void onError(Context context, String appKey) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
