/*
 * Keeps the last seen network type in a process-wide singleton and logs a debug line when a new
 * sample differs. init stores only the first context and samples at once; onTrigger resamples with
 * that stored context, ignoring its own argument.
 */
package com.zennora.analytics;

import android.content.Context;

/**
 * Samples the network type when started and on each trigger, and logs when it changed.
 */
class NetworkTracker implements TriggerAction {
    private static final NetworkTracker INSTANCE = new NetworkTracker();
    private Context context;
    private String networkType;

    static NetworkTracker getInstance() {
        return INSTANCE;
    }

    synchronized void init(Context context) {
        if (this.context == null) {
            this.context = context;
            sample();
        }
    }

    @Override
    public synchronized void onTrigger(Context context, AnalyticsEvent event) {
        sample();
    }

    private void sample() {
        String type = NetworkUtils.getNetworkType(context);
        // networkType starts null, so the first sample is always logged.
        if (!type.equals(networkType)) {
            DebugLog.d("#network# type[%s]", type);
        }
        networkType = type;
    }
}
