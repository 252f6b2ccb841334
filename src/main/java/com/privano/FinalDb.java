/*
 * Maps plain Java objects to SQLite rows by reflection, one table per entity class and one column
 * per eligible field. Every read or write first calls db(), which opens the file once per path,
 * caches the handle in static maps shared by all instances, and creates the class's table the
 * first time that class is seen on the handle. Writes turn fields into ContentValues and insert
 * with replace-on-conflict, copying a generated row id back into the entity. Reads build a new
 * instance per row through the no-argument constructor and fill fields by column name.
 */
package com.privano;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.privano.gxy.GXYApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 简单的实体数据库：每个实体类一张表（表名为类名，"."换成"_"），字段即列（有get/set方法时经由它们读写），
 * 名为id或_id的字段为主键（int/long型时自增）。
 */
public class FinalDb {
	/** 打开的数据库，按文件路径 */
	private static final Map<String, SQLiteDatabase> OPEN = new HashMap<String, SQLiteDatabase>();
	/**
	 * Classes whose table has already been created on the handle cached under the same path; reset
	 * to an empty set whenever a handle is reopened, so tables are created again in a new file.
	 */
	private static final Map<String, Set<Class<?>>> TABLES = new HashMap<String, Set<Class<?>>>();

	private final Context mContext;
	private final String mName;

	private FinalDb(Context context, String name) {
		mContext = context;
		mName = name;
	}

	/** 打开（或创建）数据库；context可为null，使用时再取应用的Context */
	public static FinalDb create(Context context, String dbName) {
		return new FinalDb(context != null ? context.getApplicationContext() : null, dbName);
	}

	/**
	 * Reopens the handle when it is absent, closed, or its file is gone from disk. The whole body
	 * holds the OPEN lock, so two threads cannot open one path twice or create one table at once.
	 */
	private SQLiteDatabase db(Class<?> type) {
		// With no context given to create(), the application instance is looked up at each call.
		Context ctx = mContext != null ? mContext : GXYApplication.getInstance();
		java.io.File file = ctx.getDatabasePath(mName);
		synchronized (OPEN) {
			String path = file.getPath();
			SQLiteDatabase db = OPEN.get(path);
			if (db == null || !db.isOpen() || !file.exists()) {
				db = ctx.openOrCreateDatabase(mName, Context.MODE_PRIVATE, null);
				OPEN.put(path, db);
				TABLES.put(path, new HashSet<Class<?>>());
			}
			Set<Class<?>> tables = TABLES.get(path);
			if (!tables.contains(type)) {
				// Example: fields long id and String name give columns id INTEGER PRIMARY KEY
				// AUTOINCREMENT and name TEXT.
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type)).append(" (");
				boolean first = true;
				for (Field f : columns(type)) {
					if (!first) {
						sql.append(", ");
					}
					first = false;
					sql.append(f.getName()).append(' ').append(sqlType(f.getType()));
					if (isId(f)) {
						sql.append(" PRIMARY KEY");
						if (isAutoId(f)) {
							sql.append(" AUTOINCREMENT");
						}
					}
				}
				db.execSQL(sql.append(")").toString());
				tables.add(type);
			}
			return db;
		}
	}

	// ---------------- 写 ----------------

	private void save(Object entity) {
		// With the replace rule, an entity whose primary key already exists overwrites that row
		// instead of failing.
		SQLiteDatabase db = db(entity.getClass());
		ContentValues values = values(entity);
		long rowId = db.insertWithOnConflict(table(entity.getClass()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		Field id = idField(entity.getClass());
		// rowId is -1 when the insert fails, and the entity's id is then left as it was; an int id
		// gets the row id narrowed by a cast.
		if (id != null && isAutoId(id) && rowId != -1) {
			try {
				if (id.getType() == long.class || id.getType() == Long.class) {
					set(entity, id, rowId);
				} else {
					set(entity, id, (int) rowId);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * One transaction covers the whole list, opened on the cached handle that every save() call
	 * gets back from db(). An exception from any save() skips setTransactionSuccessful, so
	 * endTransaction rolls back the whole batch.
	 */
	public void saveList(List<?> entities) {
		if (entities.isEmpty()) {
			return;
		}
		SQLiteDatabase db = db(entities.get(0).getClass());
		db.beginTransaction();
		try {
			for (Object o : entities) {
				save(o);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** where为空时删除全部 */
	public void deleteByWhere(Class<?> type, String where) {
		// A null or empty where becomes null, which deletes every row; the clause is used as
		// given, with no bound arguments.
		db(type).delete(table(type), TextUtils.isEmpty(where) ? null : where, null);
	}

	// ---------------- 读 ----------------

	public <T> List<T> findAll(Class<T> type) {
		return query(type, "SELECT * FROM " + table(type));
	}

	/** where可带order by等子句 */
	public <T> List<T> findAllByWhere(Class<T> type, String where) {
		// The text goes straight after WHERE, so it may carry ORDER BY or LIMIT.
		return query(type, "SELECT * FROM " + table(type) + (TextUtils.isEmpty(where) ? "" : " WHERE " + where));
	}

	/**
	 * A field with no matching column, or whose value is SQL NULL, keeps whatever the constructor
	 * gave it. Reflection errors are rethrown as RuntimeException, and the cursor is closed either
	 * way.
	 */
	private <T> List<T> query(Class<T> type, String sql) {
		List<T> list = new ArrayList<T>();
		Cursor c = db(type).rawQuery(sql, null);
		try {
			List<Field> fields = columns(type);
			while (c.moveToNext()) {
				T entity = type.newInstance();
				for (Field f : fields) {
					int i = c.getColumnIndex(f.getName());
					if (i < 0 || c.isNull(i)) {
						continue;
					}
					Class<?> t = f.getType();
					Object v;
					if (t == int.class || t == Integer.class) {
						v = c.getInt(i);
					} else if (t == long.class || t == Long.class) {
						v = c.getLong(i);
					} else if (t == float.class || t == Float.class) {
						v = c.getFloat(i);
					} else if (t == double.class || t == Double.class) {
						v = c.getDouble(i);
					} else if (t == boolean.class || t == Boolean.class) {
						// values() writes booleans as 1 or 0, so any nonzero integer reads back as
						// true.
						v = c.getInt(i) != 0;
					} else {
						v = c.getString(i);
					}
					set(entity, f, v);
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	// ---------------- 实体 ----------------

	private static String table(Class<?> type) {
		return type.getName().replace('.', '_');
	}

	private static boolean supported(Class<?> t) {
		// Primitives, String, Boolean and any Number subclass pass; columns() then drops char and
		// byte again.
		return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class;
	}

	/**
	 * Walks from the class up through its superclasses to Object, skipping static, transient and
	 * synthetic fields. setAccessible lets the direct-field fallbacks in get() and set() reach
	 * private members.
	 */
	private static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic() && supported(f.getType())
						&& f.getType() != char.class && f.getType() != byte.class) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static String sqlType(Class<?> t) {
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		return t == String.class ? "TEXT" : "INTEGER";
	}

	private static boolean isId(Field f) {
		return "id".equals(f.getName()) || "_id".equals(f.getName());
	}

	/**
	 * Only integral ids are filled in by SQLite; any other id type is a plain primary key the
	 * caller must set.
	 */
	private static boolean isAutoId(Field f) {
		Class<?> t = f.getType();
		return t == int.class || t == Integer.class || t == long.class || t == Long.class;
	}

	private static Field idField(Class<?> type) {
		for (Field f : columns(type)) {
			if (isId(f)) {
				return f;
			}
		}
		return null;
	}

	private static ContentValues values(Object entity) {
		ContentValues values = new ContentValues();
		for (Field f : columns(entity.getClass())) {
			Object v = get(entity, f);
			// An auto id that is null or 0 is left out so SQLite assigns the next row id; a
			// nonzero id is written and, with the replace rule, targets that row.
			if (isId(f) && isAutoId(f) && (v == null || ((Number) v).longValue() == 0)) {
				continue;
			}
			if (v == null) {
				values.putNull(f.getName());
			} else if (v instanceof Boolean) {
				values.put(f.getName(), (Boolean) v ? 1 : 0);
			} else if (v instanceof Float || v instanceof Double) {
				values.put(f.getName(), ((Number) v).doubleValue());
			} else if (v instanceof Number) {
				values.put(f.getName(), ((Number) v).longValue());
			} else {
				values.put(f.getName(), v.toString());
			}
		}
		return values;
	}

	private static String accessor(String prefix, Field f) {
		String n = f.getName();
		// Example: field age with prefix set gives setAge.
		return prefix + Character.toUpperCase(n.charAt(0)) + n.substring(1);
	}

	/**
	 * Tries getX, then isX. A getter is used only if its return type equals the field type
	 * exactly; otherwise the field is read directly.
	 */
	private static Object get(Object entity, Field f) {
		try {
			for (String prefix : new String[] { "get", "is" }) {
				try {
					Method m = entity.getClass().getMethod(accessor(prefix, f));
					if (m.getReturnType() == f.getType()) {
						return m.invoke(entity);
					}
				} catch (NoSuchMethodException e) {
					// 没有这个读方法
				}
			}
			return f.get(entity);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A public setter taking exactly the field type wins; without one the field is written
	 * directly, and any exception from the setter reaches the caller.
	 */
	private static void set(Object entity, Field f, Object v) throws Exception {
		try {
			entity.getClass().getMethod(accessor("set", f), f.getType()).invoke(entity, v);
		} catch (NoSuchMethodException e) {
			f.set(entity, v);
		}
	}
}
