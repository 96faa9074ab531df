/*
 * Keeps at most two pending events in a private SharedPreferences file: one session event under
 * "_s" and one device-id event under "n_i". Each save replaces the earlier event of its kind.
 * loadEvents returns whatever is stored, the device-id event first, each tagged with rt "2". The
 * preferences handle is created once on first use through double-checked locking on a volatile
 * field.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionStore {
    private Context context;
    private volatile SharedPreferences preferences;

    public SessionStore(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            synchronized (this) {
                if (preferences == null) {
                    preferences = context.getSharedPreferences("__wk_agent_32_43", Context.MODE_PRIVATE);
                }
            }
        }
        return preferences;
    }

    public boolean hasSavedEvents() {
        SharedPreferences prefs = getPreferences();
        return prefs.contains("n_i") || prefs.contains("_s");
    }

    /**
     * The "core" extra is put on the caller's own event object before it is serialized. An event
     * that is neither kind still gets the tag, but nothing is stored for it.
     */
    public void saveEvent(EventData event) {
        SharedPreferences.Editor editor = getPreferences().edit();
        event.putExtra("core", "1");
        if (event.isSessionEvent()) {
            editor.putString("_s", event.toString());
        } else if (event.isDeviceIdEvent()) {
            editor.putString("n_i", event.toString());
        }
        editor.commit();
    }

    /**
     * Removal goes by kind, not by content, so whatever event of that kind is saved gets dropped.
     */
    public void removeEvent(EventData event) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (event.isDeviceIdEvent()) {
            editor.remove("n_i");
        } else if (event.isSessionEvent()) {
            editor.remove("_s");
        }
        editor.commit();
    }

    /**
     * Returns an empty list when nothing is stored; each event is rebuilt from its saved JSON
     * text.
     */
    public List<EventData> loadEvents() {
        List<EventData> events = new ArrayList<EventData>();
        SharedPreferences prefs = getPreferences();
        String json = prefs.getString("n_i", "");
        if (!TextUtils.isEmpty(json)) {
            EventData event = new EventData(json);
            event.putExtra("rt", "2");
            events.add(event);
        }
        json = prefs.getString("_s", "");
        if (!TextUtils.isEmpty(json)) {
            EventData event = new EventData(json);
            event.putExtra("rt", "2");
            events.add(event);
        }
        return events;
    }
}
