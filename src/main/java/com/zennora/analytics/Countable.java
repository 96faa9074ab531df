/*
 * Supplies the current and threshold counts that the counting policy compares.
 */
package com.zennora.analytics;

public interface Countable {
    int getCount();
    int getMaxCount();
}
