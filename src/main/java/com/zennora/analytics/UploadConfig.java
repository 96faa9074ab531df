package com.zennora.analytics;

/**
 * Where the uploaders post: the collector URL, the fallback URL used after an unknown-host error,
 * and the pid sent with every upload (dcType 005034 events, 005035 app list). The tree names no
 * collector, so the defaults are this machine; the settings wifi.collector.url and
 * wifi.collector.fallback.url point them elsewhere.
 */
class UploadConfig {

    static String getUrl() {
        return System.getProperty("wifi.collector.url", "http://127.0.0.1:8470/collect");
    }

    static String getFallbackUrl() {
        return System.getProperty("wifi.collector.fallback.url", "http://127.0.0.1:8470/fallback");
    }

    static String getPid() {
        return "wkanalytics";
    }
}
