// Stand-in for the xUtils 2 library (not served by any registry): a small reflective mapper
// over Android SQLite. One table per class (created on first use), one column per instance
// field (static and synthetic fields skipped); a field named "id" is the INTEGER PRIMARY KEY
// AUTOINCREMENT column. Field types: String (TEXT), Long/long and Integer/int (INTEGER).
// Values are always passed as SQL parameters. A closed DbUtils opens its database again on
// its next use.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {

	private static final String DB_NAME = "xUtils.db";

	private Context context;
	private SQLiteDatabase database;

	private DbUtils(Context context) {
		this.context = context.getApplicationContext();
	}

	public static DbUtils create(Context context) {
		return new DbUtils(context);
	}

	/** 第一行（按 id 顺序），没有时为 null */
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = query(selector, " LIMIT 1");
		return list.isEmpty() ? null : list.get(0);
	}

	/** 所有符合条件的行，按 id 顺序 */
	public <T> List<T> findAll(Selector selector) throws DbException {
		return query(selector, "");
	}

	/** 总是插入新的一行，id 由数据库生成 */
	public void save(Object entity) throws DbException {
		try {
			SQLiteDatabase db = openTable(entity.getClass());
			ContentValues values = new ContentValues();
			for (Field field : columns(entity.getClass())) {
				if (field.getName().equals("id")) {
					continue;
				}
				Object value = field.get(entity);
				if (value == null) {
					values.putNull(field.getName());
				} else if (value instanceof String) {
					values.put(field.getName(), (String) value);
				} else {
					// Every value that is not a String is cast to Number, so a boolean or Date
					// field ends in DbException here. xUtils itself stores such fields through its
					// column converters.
					values.put(field.getName(), ((Number) value).longValue());
				}
			}
			db.insertOrThrow(tableName(entity.getClass()), null, values);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		try {
			openTable(entityType).delete(tableName(entityType), null, null);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, String limit) throws DbException {
		Class<?> entityType = selector.getEntityType();
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = openTable(entityType);
			String sql = "SELECT * FROM \"" + tableName(entityType) + "\"";
			if (selector.getWhere() != null) {
				sql += " WHERE " + selector.getWhere();
			}
			sql += " ORDER BY rowid" + limit;
			cursor = db.rawQuery(sql, selector.getWhereArgs());
			List<Field> fields = columns(entityType);
			while (cursor.moveToNext()) {
				Object entity = entityType.getDeclaredConstructor().newInstance();
				for (Field field : fields) {
					int index = cursor.getColumnIndex(field.getName());
					if (index < 0 || cursor.isNull(index)) {
						continue;
					}
					Class<?> type = field.getType();
					if (type == String.class) {
						field.set(entity, cursor.getString(index));
					} else if (type == Long.class || type == long.class) {
						field.set(entity, cursor.getLong(index));
					} else {
						// Any field that is neither String nor long/Long is read with getInt.
						// Values beyond int range are therefore cut short, and fields of other
						// types fail in field.set, unlike xUtils, which converts them per type.
						field.set(entity, cursor.getInt(index));
					}
				}
				result.add((T) entity);
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/** 打开数据库（关闭后重新打开），并建表 */
	private SQLiteDatabase openTable(Class<?> entityType) {
		if (database == null || !database.isOpen()) {
			database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"")
				.append(tableName(entityType)).append("\" (");
		List<Field> fields = columns(entityType);
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append('"').append(field.getName()).append("\" ");
			if (field.getName().equals("id")) {
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			} else if (field.getType() == String.class) {
				sql.append("TEXT");
			} else {
				sql.append("INTEGER");
			}
		}
		sql.append(")");
		database.execSQL(sql.toString());
		return database;
	}

	private static String tableName(Class<?> entityType) {
		return entityType.getName().replace('.', '_');
	}

	/** 实例字段（跳过 static 和 synthetic） */
	private static List<Field> columns(Class<?> entityType) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : entityType.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
				continue;
			}
			field.setAccessible(true);
			fields.add(field);
		}
		return fields;
	}
}
