/*
 * Keeps one shared instance that, on each trigger, reads whether the screen is interactive through
 * PowerManager and records when it sampled. It exposes that sample time and the short interval
 * through Delayable. init must run before the first trigger, because onTrigger uses the stored
 * context and not the one it is passed.
 */
package com.zennora.analytics;

import android.content.Context;
import android.os.PowerManager;

/**
 * Samples whether the screen is on at each MAX_DELAY tick (at most once per short interval) and
 * logs when it changed.
 */
class ScreenStateTracker implements TriggerAction, Delayable {
    private static final ScreenStateTracker INSTANCE = new ScreenStateTracker();
    private Context context;
    private Boolean screenOn;
    private long lastSampleTime = -1;

    static ScreenStateTracker getInstance() {
        return INSTANCE;
    }

    synchronized void init(Context context) {
        // Only the first context is kept; later calls change nothing.
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public synchronized void onTrigger(Context context, AnalyticsEvent event) {
        lastSampleTime = System.currentTimeMillis();
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        boolean on = pm != null && pm.isInteractive();
        // The null check makes the first sample log; after that, only a change logs.
        if (screenOn == null || screenOn != on) {
            DebugLog.d("#screen# on[%s]", on);
        }
        screenOn = on;
    }

    @Override
    public synchronized long getStartTime() {
        return lastSampleTime;
    }

    @Override
    public long getDelayMillis() {
        return SdkConfig.getShortIntervalMs();
    }
}
