package com.zennora.analytics;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;

/**
 * Free space of the data partition and the space the event store takes.
 */
class StorageUtils {

    /**
     * Low as Android counts it: less than 10% of the data partition is free.
     */
    static boolean isLowStorage() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return stat.getAvailableBytes() < stat.getTotalBytes() / 10;
        } catch (Throwable e) {
            return false;
        }
    }

    static long getDataFreeSpace() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
        } catch (Throwable e) {
            return -1;
        }
    }

    static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * The event database (with its journal) plus the file store CacheManager falls back to.
     */
    static long getDatabaseAndCacheSize(Context context) {
        File db = context.getDatabasePath("wkagent_ce.db");
        return sizeOf(db) + sizeOf(new File(db.getPath() + "-journal"))
                + sizeOf(new File(context.getFilesDir(), "tr007"));
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
