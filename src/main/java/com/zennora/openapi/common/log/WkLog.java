/*
 * Static logger that writes under one tag to android.util.Log and drops any call whose level is
 * below the public mLevel threshold.
 */
package com.zennora.openapi.common.log;

import android.util.Log;

/**
 * SDK log. mLevel is the lowest level written: 0 writes all, 5 writes none.
 */
public class WkLog {

    private static final String TAG = "WkLog";

    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int ERROR = 4;

    /**
     * Public and mutable at run time: 2 drops only the d calls, and 4 keeps only the e calls.
     */
    public static int mLevel = 0;

    public static void d(String msg) {
        if (mLevel <= DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String format, Object... args) {
        if (mLevel <= DEBUG) {
            Log.d(TAG, String.format(format, args));
        }
    }

    public static void i(String format, Object... args) {
        if (mLevel <= INFO) {
            Log.i(TAG, String.format(format, args));
        }
    }

    public static void w(String msg) {
        if (mLevel <= WARN) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (mLevel <= ERROR) {
            Log.e(TAG, msg);
        }
    }

    public static void e(Throwable t) {
        if (mLevel <= ERROR) {
            // The throwable goes in as the message text and also as the stack trace argument.
            Log.e(TAG, String.valueOf(t), t);
        }
    }
}
