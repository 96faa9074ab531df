/*
 * Wraps one SQLite database file behind synchronized helpers for raw queries, statement execution,
 * table checks, counting, deletion, and reflective insert and load of entity objects. Each
 * operation borrows the connection from DatabaseHelper and gives it back in a finally block, so
 * the helper's reference count drops again and an idle database is closed after its delay. Table
 * names and column lists for entity classes come from TableManager. Failures in the database calls
 * are logged and reported through return values such as false, -1 or a null cursor handed to the
 * mapper.
 */
package com.zennora.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlDatabase {

    /**
     * 初始化回调，提供外部支撑
     */
    public interface Callback {
        void onOpen(SQLiteDatabase db);

        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    /**
     * An inner, non-static class, so a Config can only be created through an existing SqlDatabase
     * instance.
     */
    public class Config {
        final Context context;
        final String name;
        final Callback callback;

        public Config(Context context, String name, Callback callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }
    }

    private DatabaseHelper helper;
    private String dbName;
    private TableManager tableManager = TableManager.getInstance();
    private static Context appContext;

    public SqlDatabase(Context context, String dbName) {
        this(context, dbName, null);
    }

    public SqlDatabase(Context context, String dbName, Callback callback) {
        appContext = context.getApplicationContext();
        init(new Config(context, dbName, callback));
    }

    private void init(Config config) {
        helper = new DatabaseHelper(config.context.getApplicationContext(), config.name, config.callback);
        dbName = config.name;
    }

    String getDbName() {
        return dbName;
    }

    /**
     * 创建一个表(单线程).
     */
    public synchronized boolean ensureTable(Class entityClass) {
        // Synchronized on this instance like the other operations, so insert can call it while it
        // already holds the lock.
        return tableManager.ensureTable(this, entityClass);
    }

    /**
     * 参数方式查询.
     */
    public synchronized <T> T rawQuery(String sql, String[] selectionArgs,
            CursorMapper<T> callback) {
        if (callback == null) {
            Logs.severe("Callback can not be null");
            return null;
        }

        // Every path after a successful get reaches the finally below, which closes the cursor and
        // releases the reference.
        SQLiteDatabase writableDb = helper.getWritableDatabase();
        if (writableDb == null) {
            Logs.severe("DB is null");
            // Without a database the mapper still runs, with a null cursor, so callers get the
            // mapper's empty result instead of null.
            return callback.map(null);
        }

        Cursor cur = null;
        try {
            cur = writableDb.rawQuery(sql, selectionArgs);
            // The mapper runs before the finally closes the cursor, so it must read everything it
            // needs and must not keep the cursor.
            return callback.map(cur);
        } catch (Throwable e) {
            Logs.d(e, "SQLiteTemplate error for rawQuery[%s]", sql);
        } finally {
            helper.closeCursor(cur);
            helper.releaseDatabase(writableDb);
        }
        // Reached after a failed query or a failing mapper; in the second case the mapper runs
        // again, this time with null.
        return callback.map(null);
    }

    public <T> T rawQuery(String sql, CursorMapper<T> callback) {
        return rawQuery(sql, null, callback);
    }

    /**
     * 查询数据库数据，该方法支持的数据结构非常有限
     * 
     * @param entityClass         = 类名
     * @param whereClause = WHERE之后条件
     * @param orderBy     = Order之后条件
     * @param limit       = limit int 
     * @return 查询到的数据
     */
    public synchronized <T> List<T> queryEntities(final Class<T> entityClass, String whereClause,
            String orderBy, int limit) {
        if (entityClass == null) {
            return Collections.<T> emptyList();
        }

        String tableName = tableManager.getTableName(entityClass);
        // Clauses are appended as given; empty ones, and a limit of zero or less, are left out.
        // Example: whereClause "code = 3", orderBy "" and limit 10 give SELECT * FROM <table>
        // WHERE code = 3 LIMIT 10.
        String SQL = "SELECT * FROM " + tableName //
                + (TextUtils.isEmpty(whereClause) ? "" : " WHERE " + whereClause)//
                + (TextUtils.isEmpty(orderBy) ? "" : " ORDER BY " + orderBy)//
                + (limit <= 0 ? "" : " LIMIT " + limit);

        return rawQuery(SQL, new CursorMapper<List<T>>() {
            @Override
            public List<T> map(Cursor cursor) {
                List<T> results = new ArrayList<T>();
                if (cursor == null) {
                    return results;
                }

                @SuppressWarnings("rawtypes")
                List<ColumnInfo> columns = tableManager.getColumns(entityClass);
                while (cursor != null && cursor.moveToNext()) {
                    T entity = null;
                    try {
                        // Needs a reachable no-argument constructor; a row whose instance cannot
                        // be created is skipped rather than added as null.
                        entity = entityClass.newInstance();
                    } catch (Exception e) {
                        Logs.w("newInstance error for[%s]", e, entityClass);
                        continue;
                    }

                    for (ColumnInfo columnInfo : columns) {
                        Class<?> fieldType = columnInfo.field.getType();
                        String columnName = columnInfo.name;
                        // Columns are matched by name, so a field with no column in the result set
                        // is logged and keeps its default value.
                        int columnIndex = cursor.getColumnIndex(columnName);
                        if (columnIndex != -1) {
                            Object columnValue = null;
                            // Long, int, double and float fields, boxed or primitive, are read
                            // with the matching getter; every other field type receives the column
                            // as a string.
                            if (fieldType == Long.class || fieldType == long.class) {
                                columnValue = cursor.getLong(columnIndex);
                            } else if (fieldType == Integer.class || fieldType == int.class) {
                                columnValue = cursor.getInt(columnIndex);
                            } else if (fieldType == double.class || fieldType == Double.class) {
                                columnValue = cursor.getDouble(columnIndex);
                            } else if (fieldType == float.class || fieldType == Float.class) {
                                columnValue = cursor.getFloat(columnIndex);
                            } else {
                                columnValue = cursor.getString(columnIndex);
                            }
                            try {
                                // A field that cannot take the value, e.g. a non-String type given
                                // a string, is logged and left at its default.
                                columnInfo.field.setAccessible(true);// private field
                                columnInfo.field.set(entity, columnValue);
                            } catch (Exception e) {
                                Logs.caught(e, "field[%s] set value error", columnInfo.field);
                            }
                        } else {
                            Logs.w("can not get columnInfo[%s]", columnName);
                        }
                    }
                    results.add(entity);
                }
                return results;
            }
        });
    }

    /**
     * 执行sql(单线程)
     * 
     * @param sql
     * @return true = success
     */
    public boolean exec(String sql) {
        // Null arguments select the execSQL overload without bind arguments.
        return execWithArgs(sql, (Object[])null);
    }

    /**
     * 执行sql(单线程)
     * 
     * @param sql
     * @param bindArgs
     * @return true = success
     */
    public synchronized boolean execWithArgs(String sql, Object[] bindArgs) {
        SQLiteDatabase writableDb = helper.getWritableDatabase();
        if (writableDb == null) {
            Logs.severe("DB is null");
            return false;
        }

        try {
            if (bindArgs == null) {
                writableDb.execSQL(sql);
            } else {
                writableDb.execSQL(sql, bindArgs);
            }
            return true;
        } catch (Throwable e) {
            Logs.d(e, "exe error for [%s]", sql);
        } finally {
            helper.releaseDatabase(writableDb);
        }

        return false;
    }

    /**
     * 判断一个tbl是否存在(单线程)
     * 
     * @param tbl
     * @return
     */
    public synchronized boolean tableExists(String tbl) {
        if (TextUtils.isEmpty(tbl)) {
            return false;
        }

        SQLiteDatabase writableDb = helper.getWritableDatabase();
        if (writableDb == null) {
            return false;
        }

        Cursor cursor = null;
        try {
            // The name is bound as a parameter; DISTINCT collapses the table's own row with the
            // rows of its indexes and triggers, which share the same tbl_name.
            String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
            cursor = writableDb.rawQuery(sql, new String [] {
                    tbl
            });
            if (cursor == null) {
                Logs.w("rawQuery return null cursor for [%s]", sql);
                return false;
            }

            boolean exists = cursor.getCount() > 0;
            if (!exists) {
                Logs.w("table[%s] not exists", tbl);
            }
            return exists;
        } catch (Throwable ex) {
            Logs.trace(ex);
        } finally {
            helper.closeCursor(cursor);
            helper.releaseDatabase(writableDb);
        }
        return false;
    }

    /**
     * 统计一个对象出现的次数
     * 
     * @param entity
     * @return 统计出现的次数(>=0 || -1[表示查询出错])
     */
    public int countEntity(Class<?> entity) {
        // Also returns -1 for an entity whose table has not been created yet.
        return countTable(tableManager.getTableName(entity));
    }

    /**
     * 统计一个表中一共有多少行
     * 
     * @param tbl
     * @return 统计数据(>=0 || -1[表示查询出错])
     */
    public int countTable(String tbl) {
        return countWhere(tbl, null);
    }

    /**
     * 统计(单线程)
     * 
     * @param tbl
     * @param where WHERE条件
     * @return >=0 || -1[表示查询出错]
     */
    public synchronized int countWhere(String tbl, String where) {
        if (TextUtils.isEmpty(tbl)) {
            return -1;
        }

        Cursor cursor = null;
        // This reference stays held while tableExists takes and releases its own, so the count
        // cannot reach zero in between and schedule a close.
        SQLiteDatabase writableDb = helper.getWritableDatabase();

        if (writableDb == null) {
            return -1;
        }

        try {
            if (tableExists(tbl) == false) {
                return -1;
            }

            // Trimming lets a blank condition drop the WHERE. Example: tbl "events" with where "
            // code = 3 " gives SELECT count(*) FROM events WHERE code = 3; where "  " gives SELECT
            // count(*) FROM events.
            if (where != null) {
                where = where.trim();
            }
            cursor = writableDb.rawQuery("SELECT count(*) FROM "//
                    + tbl//
                    + (TextUtils.isEmpty(where) ? "" : " WHERE " + where)//
                    , null);

            if (cursor == null) {
                return -1;
            }

            if (cursor.moveToFirst() == false) {
                return -1;
            }

            return cursor.getInt(0);
        } catch (Throwable ex) {
            Logs.trace(ex);
        } finally {
            helper.closeCursor(cursor);
            helper.releaseDatabase(writableDb);
        }

        return -1;
    }

    /**
     * 删除
     * 
     * @param tbl
     * @param where whereClause
     * @param args  whereArgs
     * @return 删除数据大小( >0 = 成功条数, == 0 = 成功，无数据, <0 = 失败)
     */
    public synchronized int delete(String tbl, String where, String[] args) {
        if (TextUtils.isEmpty(tbl)) {
            return -1;
        }

        // Checked before this method takes its own reference; tableExists takes and releases one
        // itself.
        if (tableExists(tbl) == false) {
            return -1;
        }

        SQLiteDatabase writableDb = helper.getWritableDatabase();
        if (writableDb == null) {
            return -1;
        }

        try {
            // A null where deletes every row of the table.
            int deleted = writableDb.delete(tbl, where, args);
            Logs.d("delete[%s] for [%s, %s, %s]", deleted, tbl, where, args);
            return deleted;
        } catch (Throwable e) {
            Logs.d(e, "delete error for [%s, %s, %s]", tbl, where, args);
            // closeDatabase zeroes the count and drops the connection; the release in finally then
            // finds a different database and does nothing, and the next call opens a fresh one.
            helper.closeDatabase();// 有意在异常情况下close helper
        } finally {
            helper.releaseDatabase(writableDb);
        }
        return -1;
    }

    /**
     * 插入一个对象(单线程).
     * 
     * @return 1 = 成功, 0 = Entity为null, -1 = 失败
     */
    public synchronized <T> int insert(T entity) {
        if (entity == null) {
            return 0;
        }

        SQLiteDatabase writableDb = helper.getWritableDatabase();
        try {
            Class<?> entityClass = entity.getClass();
            String tableName = tableManager.getTableName(entityClass);
            if (ensureTable(entityClass) == false) {
                return -1;
            }

            @SuppressWarnings("rawtypes")
            List<ColumnInfo> columnInfos = tableManager.getColumns(entityClass);
            ContentValues vlaues = new ContentValues();
            for (ColumnInfo columnInfo : columnInfos) {
                // Auto-increment columns are left out so that SQLite assigns the value, which is
                // written back to the entity after the insert.
                if (columnInfo.autoIncrement) {
                    continue;
                }

                String columnName = columnInfo.name;
                try {
                    Object columnValue = columnInfo.field.get(entity);
                    if (columnValue != null) {
                        // Every value is passed in its string form, e.g. 42 as "42", and a null
                        // field as an empty string.
                        vlaues.put(columnName, columnValue + "");
                    } else {
                        vlaues.put(columnName, "");
                    }
                } catch (Exception ex) {
                }
            }

            // insertOrThrow raises an exception on constraint failures, which the outer catch
            // turns into -1 after closing the database; otherwise the result is the new row id.
            long result = writableDb.insertOrThrow(tableName, null, vlaues);
            Logs.d("insert result[%s] entity[%s] for values[%s]", result != -1, entity, vlaues);

            // 插入失败
            if (result == -1) {
                return -1;
            }

            // 如果支持自动增长，那么将结果设置给field
            ColumnInfo columnInfo = tableManager.getPrimaryKey(entityClass);
            if (columnInfo != null && columnInfo.autoIncrement && result >= 0) {
                try {
                    // throw if field is neither long nor int
                    Class<?> type = columnInfo.field.getType();
                    // Example: row id 42 goes into an int or Integer field as Integer 42, and into
                    // any other field as Long 42.
                    columnInfo.field.set(entity, type == int.class || type == Integer.class ? (Object) (int) result : (Object) result);
                } catch (IllegalAccessException e) {
                    Logs.severe(e, "autoIncrement field is not long?");
                }
            }
            return 1;
        } catch (Throwable ex) {
            Logs.trace(ex);
            // Any failure closes the connection, so the next operation reopens the database; the
            // release in finally is then ignored.
            helper.closeDatabase();
            return -1;
        } finally {
            helper.releaseDatabase(writableDb);
        }
    }
}
