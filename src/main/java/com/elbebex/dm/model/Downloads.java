package com.elbebex.dm.model;

import android.content.Context;
import android.net.Uri;

/**
 * The download table: one row per download with the columns _id, uri, _data (the destination
 * file), status (raw, below), visibility (0 shown while running, 2 hidden),
 * is_visible_in_downloads_ui, current_bytes and total_bytes (-1 until the server gives a length).
 */
public final class Downloads {
    public static final String TABLE = "downloads";

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    /** A transfer broken off by a network error; resumeDownload carries on from the bytes kept. */
    public static final int STATUS_WAITING_FOR_NETWORK = 195;
    public static final int STATUS_SUCCESS = 200;

    /**
     * content://&lt;package&gt;.dm.downloads/downloads, served by DownloadProvider (declared in the
     * app's manifest under that authority).
     */
    public static Uri getContentURI(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".dm.downloads/" + TABLE);
    }
}
