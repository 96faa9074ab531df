package com.elbebex.dm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.elbebex.dm.model.Downloads;
import com.zennora.openapi.common.log.WkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's download library: each download is a row of the Downloads table, fetched over HTTP by
 * a background thread into its destination file. When a download ends (done or failed for good)
 * "android.intent.action.DOWNLOAD_COMPLETE" is sent to this app with the id in
 * "extra_download_id".
 */
public class DownloadManager {
    public static final String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
    public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

    /**
     * query() columns: _id, status (1 pending, 2 running, 4 paused or waiting, 8 successful,
     * 16 failed), total_size and bytes_so_far.
     */
    private static final String[] QUERY_COLUMNS = {"_id",
            "CASE WHEN status = 200 THEN 8 WHEN status < 192 THEN 1 WHEN status = 192 THEN 2"
                    + " WHEN status < 200 THEN 4 ELSE 16 END AS status",
            "total_bytes AS total_size", "current_bytes AS bytes_so_far"};

    /** Downloads running in this process, by id; the instances of this class share them. */
    private static final Map<Long, DownloadThread> RUNNING = new HashMap<Long, DownloadThread>();

    private final Context context;

    public DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static class Request {
        private final Uri uri;
        private File destination;
        private boolean showRunningNotification = true;
        private boolean visibleInDownloadsUi = true;

        public Request(Uri uri) {
            this.uri = uri;
        }

        /**
         * The file is &lt;external storage&gt;/dirType/subPath, the public directory of that type
         * (Environment.getExternalStoragePublicDirectory), where the upgrade code reads it back.
         */
        public Request setDestinationInExternalFilesDir(String dirType, String subPath) {
            this.destination = new File(Environment.getExternalStoragePublicDirectory(dirType), subPath);
            return this;
        }

        /** Kept as the row's visibility: 0 when shown while running, 2 when hidden. */
        public Request setShowRunningNotification(boolean show) {
            this.showRunningNotification = show;
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean visible) {
            this.visibleInDownloadsUi = visible;
            return this;
        }
    }

    public static class Query {
        private long id = -1;

        public Query setFilterById(long id) {
            this.id = id;
            return this;
        }
    }

    /**
     * Adds the row and starts the transfer into an emptied destination file. Returns the id, or
     * -1 when the row could not be added.
     */
    public long enqueue(Request request) {
        ContentValues values = new ContentValues();
        values.put("uri", request.uri.toString());
        values.put("_data", request.destination.getAbsolutePath());
        values.put("status", Downloads.STATUS_PENDING);
        values.put("visibility", request.showRunningNotification ? 0 : 2);
        values.put("is_visible_in_downloads_ui", request.visibleInDownloadsUi ? 1 : 0);
        values.put("current_bytes", 0);
        values.put("total_bytes", -1);
        request.destination.delete();
        Uri row = context.getContentResolver().insert(Downloads.getContentURI(context), values);
        if (row == null) {
            return -1;
        }
        long id = ContentUris.parseId(row);
        start(id);
        return id;
    }

    /**
     * The returned cursor follows the table: register a ContentObserver and requery on change.
     */
    public Cursor query(Query query) {
        return context.getContentResolver().query(Downloads.getContentURI(context), QUERY_COLUMNS, "_id=?",
                new String[]{String.valueOf(query.id)}, null);
    }

    /**
     * Stops the download if it is running, deletes its row and its file.
     */
    public int remove(long id) {
        synchronized (RUNNING) {
            DownloadThread thread = RUNNING.remove(id);
            if (thread != null) {
                thread.cancelled = true;
            }
        }
        ContentResolver resolver = context.getContentResolver();
        String[] args = {String.valueOf(id)};
        String path = null;
        Cursor cursor = resolver.query(Downloads.getContentURI(context), new String[]{"_data"}, "_id=?", args, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        int count = resolver.delete(Downloads.getContentURI(context), "_id=?", args);
        if (path != null) {
            new File(path).delete();
        }
        return count;
    }

    /**
     * Carries on a download that is not running in this process, from the bytes already in its
     * file.
     */
    public void resumeDownload(long id) {
        start(id);
    }

    private void start(long id) {
        synchronized (RUNNING) {
            DownloadThread running = RUNNING.get(id);
            if (running != null && running.isAlive()) {
                return;
            }
            DownloadThread thread = new DownloadThread(context, id);
            RUNNING.put(id, thread);
            thread.start();
        }
    }

    private static final class DownloadThread extends Thread {
        private final Context context;
        private final long id;
        volatile boolean cancelled = false;

        DownloadThread(Context context, long id) {
            super("elbebex-dm-" + id);
            this.context = context;
            this.id = id;
        }

        @Override
        public void run() {
            try {
                download();
            } finally {
                release();
            }
        }

        /** From here on a start() for this id runs the download again. */
        private void release() {
            synchronized (RUNNING) {
                if (RUNNING.get(id) == this) {
                    RUNNING.remove(id);
                }
            }
        }

        private void download() {
            ContentResolver resolver = context.getContentResolver();
            String url = null;
            String path = null;
            Cursor cursor = resolver.query(Downloads.getContentURI(context), new String[]{"uri", "_data"}, "_id=?",
                    new String[]{String.valueOf(id)}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        url = cursor.getString(0);
                        path = cursor.getString(1);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (url == null || path == null) {
                return;
            }
            File file = new File(path);
            long current = 0;
            long total = -1;
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                file.getParentFile().mkdirs();
                long start = file.length();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (start > 0) {
                    conn.setRequestProperty("Range", "bytes=" + start + "-");
                }
                int code = conn.getResponseCode();
                if (code != 200 && code != 206) {
                    // failed for good: the HTTP status is kept as the download status
                    update(code, current, total);
                    sendComplete();
                    return;
                }
                // 206 carries on after the bytes in the file; 200 sends the whole file again
                if (code == 206) {
                    current = start;
                }
                int length = conn.getContentLength();
                total = length < 0 ? -1 : current + length;
                update(Downloads.STATUS_RUNNING, current, total);
                in = conn.getInputStream();
                out = new FileOutputStream(file, code == 206);
                byte[] buffer = new byte[8192];
                long lastUpdate = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    // progress at most every 100 ms; the full count is written only with the final status
                    if (current != total && now - lastUpdate >= 100) {
                        update(Downloads.STATUS_RUNNING, current, total);
                        lastUpdate = now;
                    }
                }
                out.close();
                out = null;
                if (total >= 0 && current != total) {
                    throw new IOException("connection closed after " + current + " of " + total + " bytes");
                }
                if (cancelled) {
                    return;
                }
                update(Downloads.STATUS_SUCCESS, current, current);
                sendComplete();
            } catch (IOException e) {
                WkLog.e("download " + id + " broken off: " + e);
                if (!cancelled) {
                    update(Downloads.STATUS_WAITING_FOR_NETWORK, file.length(), total);
                }
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void update(int status, long current, long total) {
            // a final status ends this thread's work: a resume that sees it must start a new one
            if (status != Downloads.STATUS_RUNNING) {
                release();
            }
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("current_bytes", current);
            values.put("total_bytes", total);
            context.getContentResolver().update(Downloads.getContentURI(context), values, "_id=?",
                    new String[]{String.valueOf(id)});
        }

        private void sendComplete() {
            Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_DOWNLOAD_ID, id);
            context.sendBroadcast(intent);
        }

        private static void closeQuietly(java.io.Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // already closed or broken
                }
            }
        }
    }
}
