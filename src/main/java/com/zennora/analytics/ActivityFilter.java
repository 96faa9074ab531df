package com.zennora.analytics;

import android.app.Activity;

/**
 * Activities the page tracking skips: those without a canonical class name (anonymous or local
 * classes), whose resume LifecycleMonitor would not count, so their pause is skipped as well.
 */
class ActivityFilter {

    static boolean shouldIgnoreActivity(Activity activity) {
        return activity.getClass().getCanonicalName() == null;
    }
}
