// Stand-in for the chenai util library's Util: device, settings and conversion helpers.
package org.chenai.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;

public class Util {

	/** True when external storage is mounted and writable. */
	public static boolean SDCardExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True only the first time it is asked for a key (remembered in SharedPreferences). */
	public static boolean checkFirst(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("chenai_first", Context.MODE_PRIVATE);
		if (sp.getBoolean(key, false)) {
			return false;
		}
		sp.edit().putBoolean(key, true).commit();
		return true;
	}

	/** Asks the launcher to add a home screen shortcut that starts this app. */
	public static void shortcut(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
		if (launch == null) {
			return;
		}
		Intent it = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		it.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getApplicationInfo().loadLabel(pm).toString());
		it.putExtra("duplicate", false);
		it.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		int icon = context.getApplicationInfo().icon;
		if (icon != 0) {
			it.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, icon));
		}
		context.sendBroadcast(it);
	}

	public static int dip2px(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dipToPx(Context context, int dp) {
		return dip2px(context, dp);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/** The application's manifest meta-data value under name, or def when absent. */
	public static String getMetaData(Context context, String name, String def) {
		if (context == null) {
			return def;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = ai.metaData;
			if (meta != null && meta.get(name) != null) {
				return String.valueOf(meta.get(name));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	public static int getAppVersionCode(Context context, String packageName) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
	}

	/** Opens the system's network settings. */
	public static void goToSetNetwork(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
