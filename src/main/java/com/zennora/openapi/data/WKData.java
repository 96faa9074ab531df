package com.zennora.openapi.data;

import com.zennora.analytics.WkAnalyticsAgent;

import java.util.Map;

/**
 * Static facade for page and event reports; like WKDataExt it forwards each call to
 * WkAnalyticsAgent and holds no state of its own.
 */
public class WKData {

    public static void onPageStart(String page) {
        WkAnalyticsAgent.onPageStart(page);
    }

    public static void onPageEnd(String page) {
        WkAnalyticsAgent.onPageEnd(page);
    }

    public static void onEvent(String eventId) {
        WkAnalyticsAgent.onEvent(eventId, null, 0);
    }

    public static void onEvent(String eventId, Map<String, String> map) {
        WkAnalyticsAgent.onEvent(eventId, map, 0);
    }

    public static void onEvent(String eventId, Map<String, String> map, long value) {
        WkAnalyticsAgent.onEvent(eventId, map, value);
    }
}
