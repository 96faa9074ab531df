/*
 * Persists app-list records in the "log1" SharedPreferences file. Each record is stored as one
 * string keyed by its save time in milliseconds, and a "lastModified" key holds the newest such
 * key. loadEntries turns every other string value back into entries sorted oldest first, which the
 * upload task pages through and deletes by key after a successful send. All methods are
 * synchronized on the store, so saves, removals and loads from different threads do not
 * interleave.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AppListStore {
    private Context mContext;

    AppListStore(Context context) {
        this.mContext = context;
    }

    /**
     * Returns null for the lastModified bookkeeping key, for non-string values and for unparsable
     * JSON, and loadEntries skips those. The timestamp comes from a "cts" field when the JSON has
     * one and otherwise from the numeric key; if neither works it stays 0 and the entry sorts
     * first.
     */
    private static CachedAppEntry parseEntry(String key, Object object) {
        if ("lastModified".equals(key)) {
            return null;
        }
        if (!(object instanceof String)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject((String) object);
            CachedAppEntry entry = new CachedAppEntry();
            entry.key = key;
            if (json.has("cts")) {
                entry.timestamp = json.getLong("cts");
            } else {
                try {
                    entry.timestamp = Long.parseLong(key);
                } catch (NumberFormatException e) {
                    DebugLog.error(e);
                }
            }
            // The stored text is re-serialized from the parsed object, and the upload task parses
            // it again.
            entry.json = json.toString();
            return entry;
        } catch (JSONException e) {
            DebugLog.error(e);
            return null;
        }
    }

    synchronized boolean saveEntry(String entryJson) {
        if (TextUtils.isEmpty(entryJson)) {
            return false;
        }
        // The key is the current time in milliseconds as text; a save at 5000 ms is stored under
        // "5000".
        String key = String.valueOf(System.currentTimeMillis());
        SharedPreferences.Editor editor = mContext.getSharedPreferences("log1", Context.MODE_PRIVATE).edit();
        editor.putString(key, entryJson);
        // The record and lastModified go out in one commit. removeEntry leaves lastModified
        // unchanged, so it still holds the last save time after records are uploaded and deleted.
        editor.putString("lastModified", key);
        // Returns the result of commit, so false means the write did not reach storage.
        return editor.commit();
    }

    synchronized boolean removeEntry(String key) {
        SharedPreferences prefs = mContext.getSharedPreferences("log1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * Returns an empty list, never null, when nothing is stored.
     */
    synchronized List<CachedAppEntry> loadEntries() {
        SharedPreferences prefs = mContext.getSharedPreferences("log1", Context.MODE_PRIVATE);
        Map<String, ?> map = prefs.getAll();
        List<CachedAppEntry> entries = new ArrayList<CachedAppEntry>();
        if (map == null || map.size() == 0) {
            return entries;
        }
        for (Map.Entry<String, ?> e : map.entrySet()) {
            CachedAppEntry entry = parseEntry(e.getKey(), e.getValue());
            if (entry != null) {
                entries.add(entry);
            }
        }
        // Entries are sorted by ascending timestamp, so paging uploads the oldest records first.
        Collections.sort(entries, new Comparator<CachedAppEntry>() {
            @Override
            public int compare(CachedAppEntry lhs, CachedAppEntry rhs) {
                if (lhs.timestamp - rhs.timestamp < 0) {
                    return -1;
                } else if (lhs.timestamp - rhs.timestamp > 0) {
                    return 1;
                }
                return 0;
            }
        });
        return entries;
    }

    synchronized long getLastModified() {
        SharedPreferences prefs = mContext.getSharedPreferences("log1", Context.MODE_PRIVATE);
        // Returns 0 when no record was ever saved.
        return Long.parseLong(prefs.getString("lastModified", "0"));
    }
}
