/*
 * Holds three optional text fields and renders them as a JSON object string, writing only the
 * fields that are non-null.
 */
package com.zennora.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInfo2 {
    public String activity;
    public String cause;
    public String info;

    /**
     * A JSONException from put is logged as a warning and the partial object is still returned;
     * with every field null the result is an empty object.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (activity != null) {
                json.put("activity", activity);
            }
            if (cause != null) {
                json.put("cause", cause);
            }
            if (info != null) {
                json.put("info", info);
            }
        } catch (JSONException e) {
            DebugLog.warn(e.getMessage());
        }
        return json.toString();
    }
}
