/*
 * Turns one Column-annotated field into a column description: a lowercased name, the constraint
 * flags, an SQLite type and default chosen from the Java field type, and the text fragment that
 * declares the column in CREATE TABLE and ALTER TABLE statements.
 */
package com.zennora.analytics;

import java.lang.reflect.Field;

/**
 * <p>
 * 用来描述字段，保存字段的一些信息。
 * </p>
 */
public class ColumnInfo {
	public final String sqlType;
	public final String name;

	public final boolean primaryKey;
	public final String defaultValue;
	public final boolean autoIncrement;
	public final boolean unique;
	public final boolean notNull;

	public final Field field;

	public ColumnInfo(Column column, Field field) {
		this.field = field;

		this.name = column.value().toLowerCase();
		primaryKey = column.primaryKey();
		autoIncrement = column.autoIncrement();
		unique = column.unique();
		notNull = column.notNull();

		Class<?> type = field.getType();
		this.sqlType = getSqlType(type);
		this.defaultValue = getDefaultValue(type);

	}

	/**
	 * 把java类型转换成数据库类型
	 */
	private String getSqlType(Class<?> type) {

		// int and long, boxed or not, map to INTEGER, and float and double map to REAL; every
		// other type, including boolean and String, falls back to TEXT.
		if (type == long.class || type == int.class || type == Long.class || type == Integer.class) {
			return "INTEGER";
		} else if (type == double.class || type == float.class || type == Double.class || type == Float.class) {
			return "REAL";
		} else {
			return "TEXT";
		}
	}

	private String getDefaultValue(Class<?> type) {
		if (type == long.class || type == int.class || type == Long.class || type == Integer.class) {
			return "0";
		} else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "0";
		} else {
			return "\"\"";
		}
	}

	/**
	 * column definition used in CREATE TABLE and ALTER TABLE statements
	 * <br>
	 * eg. " columnname TEXT NOT NULL DEFAULT """
	 */
	public String toColumnDefinition() {
		// For an int field annotated @Column(value = "Id", primaryKey = true, autoIncrement =
		// true) this builds " id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 0"; the leading space
		// lets callers append it straight after a prefix.
		StringBuilder sb = new StringBuilder();
		sb.append(" ").append(name);
		sb.append(" ").append(sqlType);
		if (primaryKey) {
			sb.append(" PRIMARY KEY");
		}
		if (unique) {
			sb.append(" UNIQUE");
		}
		if (notNull) {
			sb.append(" NOT NULL");
		}
		if (autoIncrement) {
			sb.append(" AUTOINCREMENT");
		}
		sb.append(" DEFAULT ").append(defaultValue);

		return sb.toString();
	}

}
