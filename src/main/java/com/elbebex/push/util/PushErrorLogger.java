package com.elbebex.push.util;

import android.util.Log;

/**
 * Logs a caught error; the caller goes on.
 */
public final class PushErrorLogger {
    private static final String TAG = "WkPush";

    public static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
