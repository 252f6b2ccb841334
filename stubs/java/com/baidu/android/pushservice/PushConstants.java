// Stand-in for Baidu push's PushConstants: only the service restart the app calls.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushConstants {

	/** There is no service process to restart: the stand-in service is always ready. */
	public static void restartPushService(Context context) {
	}
}
