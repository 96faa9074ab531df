package com.zennora.analytics;

import android.text.TextUtils;

/**
 * Where the uploaders post: the collector URL, the fallback URL used after an unknown-host error,
 * and the pid sent with every upload (dcType 005034 events, 005035 app list). The tree names no
 * collector, so the defaults are this machine; the settings wifi.collector.url and
 * wifi.collector.fallback.url point them elsewhere (an empty setting counts as unset).
 */
class UploadConfig {

    static String getUrl() {
        return setting("wifi.collector.url", "http://127.0.0.1:8470/collect");
    }

    static String getFallbackUrl() {
        return setting("wifi.collector.fallback.url", "http://127.0.0.1:8470/fallback");
    }

    static String getPid() {
        return "wkanalytics";
    }

    private static String setting(String name, String given) {
        String value = System.getProperty(name, given);
        return TextUtils.isEmpty(value) ? given : value;
    }
}
