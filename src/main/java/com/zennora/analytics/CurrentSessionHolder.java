/*
 * Shares one EventData across the package through a static atomic reference that SessionTracker
 * reads for its same-day check.
 */
package com.zennora.analytics;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 当前session
 */
class CurrentSessionHolder {
    static final AtomicReference<EventData> current = new AtomicReference<EventData>();
}
