package com.zennora.analytics;

/**
 * Receives what LifecycleMonitor sees of the app's activities: foreground switches, session and
 * abnormal-session durations, page resumes and pauses, and activity destruction.
 */
interface LifecycleListener {

    void onVisibilityChanged(long openTs, boolean isBoot);

    void onSessionDuration(long openTs, long closeTs, long duration);

    void onActiveDuration(long openTs, long closeTs, long duration);

    void onPageEvent(String logTag, int code, long ts);

    void onPageDetail(String logTag, int code, long startTs, long endTs, long duration);

    void onEvent(String logTag, int code);
}
