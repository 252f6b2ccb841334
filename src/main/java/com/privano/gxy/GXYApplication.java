/*
 * Keeps the running Application in a static field from onCreate so getInstance can reach it; it
 * returns null before then.
 */
package com.privano.gxy;

import android.app.Application;

public class GXYApplication extends Application {

	public static GXYApplication getInstance() {
		return instance;
	}

	public static final String TAG = "CrashHandler";
	private static GXYApplication instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

}
