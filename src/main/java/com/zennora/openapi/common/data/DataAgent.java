/*
 * Callback contract for page start/end and event reports, with optional string attributes and a
 * numeric value; WKConfig implements it by forwarding to WKData.
 */
package com.zennora.openapi.common.data;

import java.util.Map;

public interface DataAgent {

    void onPageStart(String page);

    void onPageEnd(String page);

    void onEvent(String eventId);

    void onEvent(String eventId, Map<String, String> map);

    void onEvent(String eventId, Map<String, String> map, long value);
}
