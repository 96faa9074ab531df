/*
 * Reads the Table and Column annotations by reflection to give a class's table name, each field's
 * column description, and the full list of persisted fields, inherited ones included; TableManager
 * caches what these static helpers return.
 */
package com.zennora.analytics;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnnotationParser {

	/** return table annotation defined name */
	public static String getTableName(Class<?> clazz) {
		if (clazz == null) {
			return null;
		}
		Table table = clazz.getAnnotation(Table.class);
		if (table != null && !TextUtils.isEmpty(table.value())) {
			String tblName = table.value();
			if (TextUtils.isEmpty(tblName)) {
				return null;
			} else {
				// Names are trimmed and lowercased, so @Table(" Events ") yields "events"; a
				// missing or empty annotation value yields null.
				return tblName.trim().toLowerCase();
			}
		} else {
			return null;
		}
	}

	public static ColumnInfo getColumnInfo(Field field) {
		if (field == null) {
			return null;
		}
		Column col = field.getAnnotation(Column.class);
		if (col != null && !TextUtils.isEmpty(col.value())) {
			if (TextUtils.isEmpty(col.value())) {
				return null;
			} else {
				return new ColumnInfo(col, field);
			}
		} else {
			return null;
		}
	}

	/**
	 * get java fields that will be persist.
	 */
	public static List<Field> getColumnFields(Class clazz) {
		if (clazz == null) {
			return Collections.EMPTY_LIST;
		}
		List<Field> columns = new ArrayList<Field>();
		Field[] fields = clazz.getDeclaredFields();
		if (fields != null) {
			for (Field field : fields) {
				ColumnInfo col = AnnotationParser.getColumnInfo(field);
				if (col != null && !TextUtils.isEmpty(col.name)) {
					// Made accessible so private fields can later be read or set through this
					// Field.
					field.setAccessible(true);
					columns.add(field);
				}
			}
		}
		// 这里不断的向上层父类遍历，提取所有的字段信息
		if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
			// Subclass fields come before superclass fields in the result, and the walk stops
			// before Object.
			columns.addAll(getColumnFields(clazz.getSuperclass()));
		}
		return columns;
	}
}
