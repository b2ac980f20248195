// Stand-in for the xUtils 2 library (not served by any registry): a query on the table of
// one class, with an optional condition "column op ?" whose value is passed as a parameter.
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private Class<?> entityType;
	private String where;
	private String[] whereArgs = new String[0];

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/** 条件 "column op ?" */
	public Selector where(String columnName, String op, Object value) {
		where = "\"" + columnName + "\" " + op + " ?";
		// A null value becomes the bound text "null" here, so it never matches SQL NULL; xUtils
		// writes IS NULL for it.
		whereArgs = new String[] { String.valueOf(value) };
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** 条件，没有条件时为 null */
	public String getWhere() {
		return where;
	}

	public String[] getWhereArgs() {
		return whereArgs;
	}
}
