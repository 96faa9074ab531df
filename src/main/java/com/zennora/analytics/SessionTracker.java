/*
 * Decides when a session event is handed to EventDispatcher. record always keeps the latest event
 * but forwards it only on the first call, or when the shared CurrentSessionHolder event is absent
 * or from another calendar day. onResume and onPause re-send a copy of the latest event, stamped
 * with the current time and carrying its old time under "rcts", when the shared event's day
 * differs from today. The singleton is built once through double-checked locking, and later
 * contexts are ignored.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class SessionTracker {
    private volatile static SessionTracker instance;
    private AtomicBoolean firstRecord = new AtomicBoolean(true);
    private EventDispatcher store;
    private AtomicReference<EventData> current = new AtomicReference<EventData>();

    private SessionTracker(Context context) {
        this.store = EventDispatcher.getInstance(context);
    }

    public static SessionTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionTracker.class) {
                if (instance == null) {
                    instance = new SessionTracker(context);
                }
            }
        }
        return instance;
    }

    public synchronized void record(EventData event) {
        if (event == null) {
            return;
        }
        // The event is kept even when it is not forwarded, so refreshSession always works from the
        // most recent one.
        current.set(event);
        boolean hasRecord = CurrentSessionHolder.current.get() != null;
        // After the first call, an event is skipped only if the shared event exists and was
        // stamped on the current day in the default time zone.
        if (!firstRecord.get() && hasRecord && isSameDay()) {
            return;
        }
        if (firstRecord.get()) {
            firstRecord.set(false);
        }
        store.add(event);
    }

    public synchronized void onResume() {
        refreshSession();
    }

    public synchronized void onPause() {
        refreshSession();
    }

    /**
     * The "newday" extra is put on the held event itself before the copy is made. The copy's old
     * cts is saved under "rcts" before cts is replaced with now.
     */
    private synchronized void refreshSession() {
        if (current.get() == null) {
            return;
        }
        if (isSameDay()) {
            return;
        }
        current.get().putExtra("newday", "1");
        EventData session = current.get().copy();
        session.putExtra("rcts", session.cts + "");
        session.cts = System.currentTimeMillis();
        store.add(session);
    }

    /**
     * Compares the year and day-of-year of the shared event's cts with now in the default time
     * zone, so 23:59 and 00:01 on consecutive days count as different days.
     */
    private boolean isSameDay() {
        if (CurrentSessionHolder.current.get() == null || current.get() == null) {
            return false;
        }
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis(CurrentSessionHolder.current.get().cts);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        return old.get(Calendar.YEAR) == now.get(Calendar.YEAR) && old.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
