/*
 * One stored app-list record: its JSON text, its preferences key and its sort timestamp.
 */
package com.zennora.analytics;

public class CachedAppEntry {
    public String json;
    public String key;
    public long timestamp;
}
