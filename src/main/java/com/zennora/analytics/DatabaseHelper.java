/*
 * Opens one shared SQLite database (schema version 2) on demand and counts the references that
 * getWritableDatabase hands out. Each releaseDatabase lowers the count; at zero a DelayedCloser is
 * scheduled 30 seconds later, and it closes the database only if no new reference was taken
 * meanwhile. closeDatabase closes at once and zeroes the count. Creation, upgrade and open-time
 * setup go to the optional SqlDatabase.Callback; without one, onOpen only switches the journal to
 * DELETE mode.
 */
package com.zennora.analytics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Number of references currently held; each successful getWritableDatabase is expected to be
     * paired with one releaseDatabase.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;
    private DelayedCloser closer = new DelayedCloser();
    /**
     * Last scheduled delayed close, kept so that a new zero count can cancel it before scheduling
     * another.
     */
    private Future<?> closeTask;
    // 依赖外部
    private SqlDatabase.Callback callback;

    DatabaseHelper(Context context,String name,SqlDatabase.Callback callback){
        super(context,name,null,2);
        this.callback = callback;
    }


    public void onOpen(SQLiteDatabase db) {
        if (callback != null) {
            callback.onOpen(db);
        } else {
            Cursor cur = null;
            try {
                cur = db.rawQuery("PRAGMA journal_mode=DELETE", null);
                // the statement runs when the cursor is first read
                cur.moveToFirst();
            } catch (Throwable e) {
                Logs.trace(e, "set delete mode error");
            } finally {
                closeCursor(cur);
            }

            // Reached only without a callback; with one, the callback alone handles the open.
            super.onOpen(db);
        }
    }

    public void onCreate(SQLiteDatabase db) {
        if (callback != null) {
            callback.onCreate(db);
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (callback != null) {
            callback.onUpgrade(db, oldVersion, newVersion);
        }
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            if (database == null) {
                database = super.getWritableDatabase();
            }
            
            if(database ==null){
                Logs.e("getWritableDatabase return null");
            }
            
            openCount.incrementAndGet();
        } catch (Throwable e) {
            Logs.d(e, "getWritableDb error");
        }
        return database;
    }

    // release db reference
    synchronized void releaseDatabase(SQLiteDatabase db) {
        // a reference taken before closeDatabase was dropped there already
        if (db == null || db != database) {
            return;
        }

        try {
            int count = openCount.decrementAndGet();
            // Example: two callers hold the database (count 2); the first release leaves 1 and
            // does nothing; the second reaches 0, cancels any earlier close task and hands closer
            // to TaskScheduler with a 30 000 ms delay.
            if (count == 0) {

                if (closeTask != null) {
                    closeTask.cancel(false);
                }
                // schedule close once
                closeTask = TaskScheduler.getInstance().reschedule(null, closer, 30 * 1000L);
            }
        } catch (Throwable ex) {
            Logs.caught(ex, "close db error");
        }

    }

    synchronized void closeDatabase() {
        if (database != null) {
            openCount.set(0);
            try {
                database.close();
            } catch (Throwable e) {
                Logs.trace(e);
            }
            database = null;
        }
    }

    void closeCursor(Cursor cur) {
        if (cur != null) {
            try {
                cur.close();
            } catch (Throwable e) {
                Logs.caught(e, "close cursor error");
            }
        }
    }

    class DelayedCloser implements Runnable {
        public void run() {
            synchronized (DatabaseHelper.this) {
                // A getWritableDatabase after the last release raised the count again, so the
                // database stays open.
                if (openCount.get() == 0) {
                    if (database != null) {
                        database.close();// delay close database
                        database = null;
                    }
                }
            }
        }
    }
}
