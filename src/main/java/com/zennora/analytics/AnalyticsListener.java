/*
 * Callback through which the trigger dispatcher hands each batch of events to the agent.
 */
package com.zennora.analytics;

import java.util.EnumSet;

interface AnalyticsListener {

    void onEvents(EnumSet<AnalyticsEvent> events);
}
