/*
 * Represents one analytics event as a database row, as JSON text for the file store, and as a map
 * of extra parameters. The annotated public fields map to columns of table "_a". The extras are
 * held twice: extMap for edits and ext as its JSON text, which putExtra rebuilds after every
 * change. toJson and the String constructor convert to and from the file form. The no-arg
 * constructor marks an instance as read from the database, and putExtra then refuses to change it.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.utils.WkUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@Table("_a")
public class EventData {
    @Column("_a")
    public String funId;

    @Column("_b")
    public String sid;

    @Column("_c")
    public long cts;

    /**
     * Column "_d" is what CacheManager queries with and deletes by.
     */
    @Column("_d")
    public long seq;

    @Column("_e")
    public String ext;

    @Column("_f")
    public int versionCode;
    @Column("_g")
    public String versionName;
    @Column("_h")
    public String channelId;
    @Column("_j")
    public String sdkVersion;

    /**
     * Not annotated, so it is not stored; for instances built by the no-arg constructor it stays
     * null.
     */
    private Map<String, String> extMap;

    /**
     * Set to true only by the no-arg constructor; the String and full constructors leave it false,
     * so their instances accept putExtra.
     */
    private boolean fromDb = false;
    public EventData() {
        fromDb = true;
    }

    /**
     * Restores an event from its toJson form. Any parse failure is logged, and fields read before
     * the failure keep their values while the rest stay at defaults. A missing seq (toJson omits
     * 0) reads as 0; a missing cts or vCode makes parseLong or parseInt throw, because optString
     * returns "".
     */
    public EventData(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String value = object.optString("funId");
            this.funId = value;
            value = object.optString("cts");
            this.cts = Long.parseLong(value);
            String seqValue = object.optString("seq");
            this.seq = seqValue.length() == 0 ? 0 : Long.parseLong(seqValue);
            value = object.optString("sid");
            this.sid = value;

            // A present "ext" must itself be a JSON object string. Otherwise the parse throws, and
            // vCode, vName, chid and sdk stay at defaults.
            if (object.has("ext")) {
                // Get ext as JSON string directly
                this.ext = object.optString("ext");
                // Parse the ext JSON string into map
                JSONObject extJson = new JSONObject(this.ext);
                Map<String, String> extValues = new HashMap<String, String>();

                Iterator keys = extJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String extValue = extJson.getString(key);
                    extValues.put(key, extValue);
                }
                this.extMap = extValues;
            } else {
                this.ext = "";
                this.extMap = new HashMap<String, String>();
            }

            value = object.optString("vCode");
            this.versionCode = Integer.parseInt(value);
            value = object.optString("vName");
            this.versionName = value;
            value = object.optString("chid");
            this.channelId = value;

            value = object.optString("sdk");
            this.sdkVersion = value;
        } catch (Throwable e) {
            Logs.d(e, "event from sp error");
        }

    }

    /**
     * When non-empty, the caller's map is kept as extMap itself, so later putExtra calls also
     * change that map. A null or empty map gives a fresh map and ext "".
     */
    public EventData(Context context, String funId, Map<String, String> eventParams, long cts, long seq, String sid) {
        this.funId = funId;
        this.cts = cts;
        this.seq = seq;
        this.sid = sid;

        if (eventParams == null || eventParams.size() == 0) {
            this.extMap = new HashMap<String, String>();
            this.ext = "";
        } else {
            this.extMap = eventParams;
            String extJson = mapToJson(eventParams);

            this.ext = extJson;
        }

        versionCode = WkUtils.getVersionCode(context);
        versionName = WkUtils.getVersionName(context);
        channelId = WKCommon.getInstance().getChannel();
        sdkVersion = "2.2.0";
    }

    /**
     * Silently ignores an empty key. The ext string is rebuilt after each change so it always
     * reflects extMap.
     */
    public void putExtra(String key, String value) {
        if (fromDb) {
            Logs.w("Can not put data to event from db record.");
            return;
        }
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // An empty value removes the key. Removing the last key leaves ext as "{}", not "", so
        // toJson still writes "ext".
        if (TextUtils.isEmpty(value)) {
            extMap.remove(key);
            ext = mapToJson(extMap);
        } else {
            extMap.put(key, value);
            ext = mapToJson(extMap);
        }
    }

    /**
     * Any exception while building the JSON yields "" instead of propagating.
     */
    private static String mapToJson(Map<String, String> params) {
        try {
            JSONObject json = new JSONObject(params);
            String jsonStr = json.toString();
            if (!TextUtils.isEmpty(jsonStr)) {
                return jsonStr;
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Empty ext, channelId and sid are left out, and so is a seq of 0 or less. The String
     * constructor therefore reads a missing seq back as 0.
     */
    public JSONObject toJson() {
        Map<String, String> map = new HashMap<String, String>();

        map.put("funId", funId);
        if (!TextUtils.isEmpty(ext)) {
            map.put("ext", ext);
        }
        String ctsValue = cts + "";
        map.put("cts", ctsValue);
        if (seq > 0) {
            map.put("seq", seq + "");
        }
        map.put("vCode", versionCode + "");
        map.put("vName", versionName);
        map.put("sdk", sdkVersion);
        if (!TextUtils.isEmpty(channelId)) {
            map.put("chid", channelId);
        }
        if (!TextUtils.isEmpty(sid)) {
            map.put("sid", sid);
        }
        try {
            JSONObject json = new JSONObject(map);
            return json;
        } catch (Throwable e) {
            Logs.e(e);
            return null;
        }
    }

    /**
     * extMap is copied into a new map, so putExtra on the copy leaves the original's map
     * untouched. fromDb is copied explicitly because the no-arg constructor always sets it to
     * true.
     */
    public EventData copy() {
        EventData copy = new EventData();
        copy.fromDb = this.fromDb;
        copy.seq = this.seq;
        copy.cts = this.cts;
        copy.funId = this.funId;
        copy.ext = this.ext;
        copy.sid = this.sid;
        copy.versionCode = this.versionCode;
        copy.versionName = this.versionName;
        copy.channelId = this.channelId;
        copy.sdkVersion = this.sdkVersion;

        if (this.extMap != null) {
            Map<String, String> extCopy = new HashMap<String, String>(this.extMap);
            copy.extMap = extCopy;
        }
        return copy;
    }

    @Override
    public String toString() {
        JSONObject json = this.toJson();
        return json.toString();
    }

    public boolean isSessionEvent() {
        return "sessions".equals(funId);
    }

    public boolean isDeviceIdEvent() {
        return "$new_deviceid".equals(funId);
    }
}
