package com.zennora.analytics;

import android.os.SystemClock;

/**
 * Measures the milliseconds since start on the elapsed-realtime clock.
 */
class ElapsedTimer {
    private long startAt;

    void start() {
        startAt = SystemClock.elapsedRealtime();
    }

    long getElapsedTime() {
        return SystemClock.elapsedRealtime() - startAt;
    }
}
