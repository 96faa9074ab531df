/*
 * Keeps download rows in one SQLite table and serves them through the ContentProvider calls. Each
 * call works on the whole table with the caller's selection and never reads the uri's path. query
 * registers its cursor for change notifications on the caller's uri, and insert, update and delete
 * notify that uri, so open cursors see progress. onCreate only builds the helper; the database
 * file is opened on the first query or write.
 */
package com.elbebex.dm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.elbebex.dm.model.Downloads;

/**
 * Serves the download table (Downloads.getContentURI) to DownloadManager and to the upgrade code.
 * Every change notifies the table's uri, so cursors returned by query see progress.
 */
public class DownloadProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The table is created only when the database file is first made; because onUpgrade is
        // empty at version 1, editing the CREATE statement does not change a table that already
        // exists.
        helper = new SQLiteOpenHelper(getContext(), "elbebex_downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + Downloads.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT,"
                        + " status INTEGER, visibility INTEGER, is_visible_in_downloads_ui INTEGER,"
                        + " current_bytes INTEGER, total_bytes INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(Downloads.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // The notification uri is registered so that changes notified on this uri or on a child
        // uri such as .../downloads/5 mark the cursor as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(Downloads.TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be written; the caller then gets
        // null and no change is notified.
        if (id == -1) {
            return null;
        }
        notifyChange(uri);
        // For example, row id 5 inserted through .../downloads returns .../downloads/5.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(Downloads.TABLE, values, selection, selectionArgs);
        // Notifies even when no row matched and count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(Downloads.TABLE, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }
}
