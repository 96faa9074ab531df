/*
 * The work the agent runs on its executor when a registered event passes its policy.
 */
package com.zennora.analytics;

import android.content.Context;

public interface TriggerAction {

    void onTrigger(Context context, AnalyticsEvent event);
}
