/*
 * Writes one info-level line to logcat under the WkPush tag.
 */
package com.elbebex.push.util;

import android.util.Log;

public final class PushLog {
    private static final String TAG = "WkPush";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
