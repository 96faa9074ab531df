/*
 * Supplies the start time and the delay in milliseconds that the delay policy measures against.
 */
package com.zennora.analytics;

public interface Delayable {
    long getStartTime();
    long getDelayMillis();
}
