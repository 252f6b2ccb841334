/*
 * Keeps the user database in step with the schema version and can wipe its rows. checkDbVersion
 * compares an integer stored in the "db_version" preferences with DB_VERSION and deletes the whole
 * database file when they differ. cleanDatabases keeps the tables but deletes every row of each
 * app table.
 */
package com.privano.gxy.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 本地数据库的管理：用户数据在"tnb_remind.db"中（提醒、任务、趋势点）。
 */
public class DBManager {
	public static final String USER_DB = "tnb_remind.db";
	/** 本地数据库的版本；表结构改变时加1，旧库在启动时清空 */
	public static final int DB_VERSION = 1;

	/** 启动时检查数据库版本，版本不同则删除旧的用户数据库（用时重建） */
	public static void checkDbVersion(Context context) {
		SharedPreferences sp = context.getSharedPreferences("db_version", Context.MODE_PRIVATE);
		// A fresh install reads the default 0, which differs from 1, so the first launch also runs
		// the delete and records the version.
		if (sp.getInt("version", 0) != DB_VERSION) {
			context.deleteDatabase(USER_DB);
			sp.edit().putInt("version", DB_VERSION).commit();
		}
	}

	/** 清除用户数据（换了用户/成员或服务器时） */
	public static void cleanDatabases(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(USER_DB, Context.MODE_PRIVATE, null);
		try {
			// SQLite's internal tables and Android's android_metadata are excluded, so only app
			// tables are emptied.
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'"
					+ " AND name <> 'android_metadata'", null);
			// Table names are collected and the cursor is closed before any delete runs, so no
			// cursor is open during the deletes.
			java.util.List<String> tables = new java.util.ArrayList<String>();
			while (c.moveToNext()) {
				tables.add(c.getString(0));
			}
			c.close();
			for (String t : tables) {
				db.delete(t, null, null);
			}
		} finally {
			db.close();
		}
	}
}
