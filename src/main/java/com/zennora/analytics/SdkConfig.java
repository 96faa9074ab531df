/*
 * Holds process-wide static settings. applyMode maps modes 0 to 3 onto a level, a set of feature
 * flags, the fast-interval switch and the log sinks, and skips the call when the mode equals
 * currentMode. The interval getters return a short value in fast mode and a longer one otherwise.
 * Remaining public fields are flags read and set directly by other classes.
 */
package com.zennora.analytics;

import android.content.Context;

public class SdkConfig {

    /**
     * 0 for mode 0, 1 for modes 1 and 2, 2 for mode 3; EventUploader sends raw JSON at level 2.
     */
    public static int level = 0;

    /**
     * Starts at -1, so the first applyMode call always runs.
     */
    static int currentMode = -1;

    static void applyMode(int mode, Context context) {
        if (currentMode == mode) {
            return;
        }

        switch (mode) {
            // Normal intervals with all feature flags on; logs go to LogcatTree and ErrorReporter.
            case 0:
                level = 0;
                fastMode = false;
                realtimeDebug = false;
                uploadEnabled = true;
                storeEnabled = true;
                sampleEnabled = true;
                cacheEnabled = true;
                DebugLog.clearLoggers();
                DebugLog.addLogger(new LogcatTree());
                DebugLog.addLogger(new ErrorReporter(context));
                break;
            // The only mode that isDebugEnable reports; realtimeDebug is on and upload, store,
            // sample and cache are off.
            case 1:
                level = 1;
                fastMode = false;
                realtimeDebug = true;
                uploadEnabled = false;
                storeEnabled = false;
                sampleEnabled = false;
                cacheEnabled = false;
                DebugLog.clearLoggers();
                DebugLog.addLogger(new LogcatLogger());
                DebugLog.addLogger(new ErrorReporter(context));
                break;
            // The same flags as mode 0, but with fast intervals and level 1.
            case 2:
                level = 1;
                fastMode = true;
                realtimeDebug = false;
                uploadEnabled = true;
                storeEnabled = true;
                sampleEnabled = true;
                cacheEnabled = true;
                DebugLog.clearLoggers();
                DebugLog.addLogger(new DebugLog.DefaultLogger());
                DebugLog.addLogger(new ErrorReporter(context));
                break;
            // Level 2 with fast intervals, and only cache left on.
            case 3:
                level = 2;
                fastMode = true;
                realtimeDebug = false;
                uploadEnabled = false;
                storeEnabled = false;
                sampleEnabled = false;
                cacheEnabled = true;
                DebugLog.clearLoggers();
                DebugLog.addLogger(new DebugLog.DefaultLogger());
                DebugLog.addLogger(new ErrorReporter(context));
                break;
            // An unknown mode changes no setting, yet it is still stored as currentMode below, so
            // repeating it returns early.
            default:
                break;
        }

        // Stored after the switch, so repeat calls with the same mode keep the current loggers
        // instead of rebuilding them.
        currentMode = mode;
    }

    private static boolean fastMode = false;

    public static boolean realtimeDebug = false;

    static boolean uploadEnabled;
    static boolean storeEnabled;
    static boolean sampleEnabled;
    static boolean cacheEnabled;

    public static boolean crashReportEnabled = true;
    public static boolean dataCollectEnabled = true;
    public static boolean testOverride = false;

    /**
     * Fast 1 s, otherwise 10 s.
     */
    public static long getShortIntervalMs() {
        if (fastMode) {
            return 1000L;
        } else {
            return 10000L;
        }
    }

    /**
     * Fast 2 s, otherwise 60 s; EventFlushStrategy uses this as its delay.
     */
    public static long getRetryIntervalMs() {
        if (fastMode) {
            return 2000L;
        } else {
            return 60000L;
        }
    }

    /**
     * Fast 60 s, otherwise 30 minutes.
     */
    public static long getSendIntervalMs() {
        if (fastMode) {
            return 60000L;
        } else {
            return 1800000L;
        }
    }

    /**
     * Fast 15 minutes, otherwise 7 days.
     */
    public static long getLongIntervalMs() {
        if (fastMode) {
            return 900000L;
        } else {
            return 604800000L;
        }
    }

    /**
     * Fast 10 minutes, otherwise 7 days.
     */
    public static long getTimeoutMs() {
        if (fastMode) {
            return 600000L;
        } else {
            return 604800000L;
        }
    }

    private static long overrideIntervalMs = -1;

    // 未设置时使用默认值
    public static long getSessionTimeoutMs() {
        // Example: with no override, fast mode gives 10000 ms and normal mode 30000 ms.
        if (overrideIntervalMs == -1) {
            if (fastMode) {
                return 10 * 1000;
            } else {
                return 30 * 1000;
            }
        } else {
            return overrideIntervalMs;
        }
    }

    public static boolean dbFailureMock = false;
    public static String deviceId;

}
