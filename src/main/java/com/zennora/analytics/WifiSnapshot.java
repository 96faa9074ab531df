/*
 * Holds the Wi-Fi network name, access-point BSSID and security level collected by WifiUtils,
 * defaulting to empty strings and 0. toJson writes the level as a string and returns an empty
 * object if a put fails.
 */
package com.zennora.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSnapshot {
    public String ssid = "";
    public String bssid = "";
    public int securityLevel = 0;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ssid", ssid);
            json.put("bssid", bssid);
            json.put("securityLevel", String.valueOf(securityLevel));
        } catch (JSONException e) {
            Logs.e(e);
            return new JSONObject();
        }

        return json;
    }
}
