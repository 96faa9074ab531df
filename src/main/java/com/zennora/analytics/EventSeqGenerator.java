/*
 * Hands out increasing event sequence numbers that survive restarts, by committing each new value
 * to shared preferences under "current".
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicLong;

public final class EventSeqGenerator {

    private final AtomicLong seq = new AtomicLong(0);
    private volatile SharedPreferences prefs;

    private static final EventSeqGenerator INSTANCE = new EventSeqGenerator();

    public static EventSeqGenerator getInstance() {
        return INSTANCE;
    }

    private EventSeqGenerator() {
    }

    /**
     * The preferences are fetched once, with the first context passed, and reused after that.
     */
    private SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            synchronized (this) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("__wk_agent_event_seq", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public synchronized long nextSeq(Context context) {
        // Zero means not loaded yet: a stored 41 makes this call return and commit 42.
        if (seq.get() == 0) {
            long saved = getPrefs(context).getLong("current", 0);
            seq.set(saved);
            DebugLog.trace("#seq# get seq[%s] from sp", seq.get());
        }

        long next = seq.addAndGet(1);
        DebugLog.trace("#seq# new seq[%s]", next);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong("current", next);
        // commit writes synchronously, so the value is on disk before the seq is used.
        editor.commit();
        return next;
    }

    /**
     * The reload runs on ApiTaskExecutor, so a nextSeq called right after may still use the old
     * in-memory value.
     */
    public synchronized void reloadSeq(final Context context) {
        ApiTaskExecutor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                long saved = getPrefs(context).getLong("current", 0);
                seq.set(saved);
            }
        });
    }
}
