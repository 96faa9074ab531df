/*
 * Persists two time pairs, each a wall-clock value plus an elapsed-realtime value, in a private
 * SharedPreferences file so that a session can be recovered after the process restarts. Writes go
 * through a single background thread in submission order, reads are synchronous, and clearAll
 * removes every key. A pair that was never written reads as -1, -1, which is how hasPendingSession
 * detects a recorded session.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class SessionTimeStore {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Process-wide instance; the context from the first getInstance call is kept and later
     * contexts are ignored.
     */
    private static volatile SessionTimeStore instance;

    /**
     * With no core threads and an unbounded queue, ThreadPoolExecutor runs at most one worker, so
     * queued writes execute one at a time in order; the worker exits after 60 idle seconds.
     */
    private static ExecutorService executor =
            new ThreadPoolExecutor(0, 1,
                    60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    static SessionTimeStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionTimeStore.class) {
                if (instance == null) {
                    instance = new SessionTimeStore(context);
                }
            }
        }
        return instance;
    }

    private SessionTimeStore(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (SessionTimeStore.class) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("__wk_agent___l", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    void saveLeaveAsync(final long leaveTs, final long leaveAt) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor editor = getPrefs().edit();
                    editor.putLong("__ob", leaveAt);
                    editor.putLong("__o", leaveTs);
                    // commit blocks until the values are written, but it runs on the executor
                    // thread, not the caller's.
                    editor.commit();
                } catch (Throwable e) {
                }
            }
        });
    }

    Pair<Long, Long> loadLeave() {
        long leaveTs = getPrefs().getLong("__o", -1);
        long leaveAt = getPrefs().getLong("__ob", -1);
        return Pair.create(leaveTs, leaveAt);
    }

    void saveOpenAsync(final long openTs, final long openAt) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveOpen(openTs, openAt);
            }
        });
    }

    void saveOpen(long openTs, long openAt) {
        try {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong("__a", openTs);
            editor.putLong("__ab", openAt);
            editor.commit();
        } catch (Throwable e) {
        }
    }

    Pair<Long, Long> loadOpen() {
        long openTs = getPrefs().getLong("__a", -1);
        long openAt = getPrefs().getLong("__ab", -1);
        return Pair.create(openTs, openAt);
    }

    void clearAll() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.clear();
        // apply changes the in-memory values immediately and writes to disk in the background.
        editor.apply();
    }

    boolean hasPendingSession() {
        // Example: after a resume has written __a but before any foreground switch has written
        // __o, this returns false.
        return loadOpen().first != -1 && loadLeave().first != -1;
    }
}
