/*
 * Singleton that maps Table-annotated classes to SQLite tables. It caches each class's table name,
 * fields and column descriptions, and ensureTable makes sure a database has the table with every
 * annotated column, creating the table or adding missing columns. Tables that pass are remembered
 * per database name, so a table that passed once is not checked again for that database.
 */
package com.zennora.analytics;

import android.database.Cursor;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TableManager {
	private final Map<Class<?>, String> tableNames = new ConcurrentHashMap<Class<?>, String>();
	private final Map<Class<?>, List<Field>> tableFields = new ConcurrentHashMap<Class<?>, List<Field>>();
	private final Map<Class<?>, List<ColumnInfo>> tableColumns = new ConcurrentHashMap<Class<?>, List<ColumnInfo>>();

	/**
	 * Maps a database name to the names of tables already created or brought up to date in it.
	 */
	private final Map<String, Set<String>> createdTables = new ConcurrentHashMap<String, Set<String>>();

	/* singleton */
	private static final TableManager instance = new TableManager();

	public static TableManager getInstance() {
		return instance;
	}

	private TableManager() {
	}

	public synchronized String getTableName(Class<?> clazz) {
		if (tableNames.containsKey(clazz)) {
			return tableNames.get(clazz);
		} else {
			String name = AnnotationParser.getTableName(clazz);
			if (name == null || TextUtils.isEmpty(name.trim())) {
				return null;
			} else {
				// Only non-null names are cached, so a class without a usable Table annotation is
				// parsed again on each call.
				tableNames.put(clazz, name);
				return name;
			}
		}
	}

	public synchronized boolean hasTable(Class<?> clazz) {
		if (clazz == null) {
			return false;
		} else {
			String tableName = getTableName(clazz);
			if (tableName == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * return column info list of the table class
	 */
	public synchronized List<ColumnInfo> getColumns(Class<?> clazz) {
		if (!hasTable(clazz)) {
			return Collections.emptyList();
		}
		if (tableColumns.containsKey(clazz)) {
			return tableColumns.get(clazz);
		}

		List<Field> fields;
		if (tableFields.containsKey(clazz)) {
			fields = tableFields.get(clazz);
		} else {
			fields = AnnotationParser.getColumnFields(clazz);
			// An empty field list is not cached, but the column list built from it is, so later
			// calls return the empty list from tableColumns.
			if (fields.size() > 0) {
				tableFields.put(clazz, fields);
			}
		}

		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		for (Field f : fields) {
			columns.add(AnnotationParser.getColumnInfo(f));
		}
		tableColumns.put(clazz, columns);
		return columns;
	}

	/**
	 * return primary key column info or null
	 */
	public synchronized ColumnInfo getPrimaryKey(Class<?> clazz) {
		List<ColumnInfo> columns = getColumns(clazz);
		for (ColumnInfo c : columns) {
			if (c.primaryKey) {
				return c;
			}
		}
		return null;
	}

	private synchronized Set<String> getTableSet(String dbName) {
		if (TextUtils.isEmpty(dbName)) {
			// An empty database name gets a fresh set that is not stored, so additions to it are
			// lost and the table is checked again next time.
			return new HashSet<String>();
		}
		if (createdTables.containsKey(dbName)) {
			return createdTables.get(dbName);
		} else {
			Set<String> tables = new HashSet<String>();
			createdTables.put(dbName, tables);
			return tables;
		}
	}

	public synchronized boolean ensureTable(SqlDatabase db, Class clazz) {
		if (clazz == null || !hasTable(clazz)) {
			return false;
		}

		final String tableName = getTableName(clazz);
		if (getTableSet(db.getDbName()).contains(tableName)) {
			return true;
		}
		final List<ColumnInfo> columns = getColumns(clazz);
		if (columns == null || columns.size() == 0) {
			return false;
		}
		boolean tableExists = db.tableExists(tableName);
		if (!tableExists) {
			if (!createTable(tableName, columns, db)) {
				return false;
			}
			// The table is marked as done only after it is created, so a failed create is tried
			// again on the next call.
			getTableSet(db.getDbName()).add(tableName);
			return true;
		} else {
			// The query returns no rows, but its cursor still carries the table's column names,
			// which are compared against the annotated columns.
			return db.rawQuery(" SELECT * FROM " + tableName + " LIMIT 0", new CursorMapper<Boolean>() {
				@Override
				public Boolean map(Cursor cursor) {

					boolean hasCursor = cursor != null;
					if (!hasCursor) {
						return false;
					}
					List<ColumnInfo> missingColumns = new ArrayList<ColumnInfo>();
					for (ColumnInfo c : columns) {
						boolean hasCol = cursor.getColumnIndex(c.name) != -1;
						if (!hasCol) {
							missingColumns.add(c);
						}
					}
					boolean ok = addMissingColumns(tableName, missingColumns, db);
					if (!ok) {
						return false;
					}
					getTableSet(db.getDbName()).add(tableName);
					return true;
				}
			}).booleanValue();
		}
	}

	/**
	 * create new table
	 */
	private boolean createTable(String tableName, List<ColumnInfo> columns, SqlDatabase db) {
		if (TextUtils.isEmpty(tableName)) {
			return false;
		}
		if (columns == null || columns.size() == 0) {
			return false;
		}
		StringBuilder sb = new StringBuilder();
		// For an int primary key id and a double score this gives "CREATE TABLE IF NOT EXISTS t (
		// id INTEGER PRIMARY KEY DEFAULT 0, score REAL DEFAULT 0 );".
		sb.append("CREATE TABLE IF NOT EXISTS " + tableName + " ( ");
		boolean first = true;
		for (ColumnInfo info : columns) {
			if (first) {
				first = false;
			} else {
				sb.append(",");
			}
			sb.append(info.toColumnDefinition());
		}
		sb.append(" );");
		boolean succ = db.exec(sb.toString());
		Logs.d("execute success[%s] sql[%s]", succ, sb.toString());
		return succ;
	}

	/**
	 * add new columns
	 */
	private boolean addMissingColumns(String tableName, List<ColumnInfo> columns, SqlDatabase db) {
		String alterPrefix = "ALTER TABLE " + tableName + " ADD COLUMN ";
		// Every remaining column is attempted even after a failure; the result is false if any
		// statement failed.
		boolean allSucc = true;

		for (ColumnInfo column : columns) {
			// Primary-key columns are skipped and do not affect the result, so a table missing
			// only its key column still counts as up to date.
			if (column.primaryKey) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(alterPrefix + column.toColumnDefinition());

			boolean succ = db.exec(sb.toString());
			if (!succ) {
				allSucc = false;
				Logs.d("execute success[%s] sql[%s]", false, sb.toString());
			} else {
				Logs.d("execute success[%s] sql[%s]", true, sb.toString());
			}
		}
		return allSucc;
	}
}
