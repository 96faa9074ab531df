/*
 * Keeps a persistent sequence number and the event counts passed to the last three advance calls
 * in private preferences. The constructor queues a load on ApiTaskExecutor, and getSnapshot and
 * advance load first as well. A load does nothing once sequence is non-zero. advance shifts the
 * counts along by one slot, increments the sequence and commits all four values together.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class UseqCounter {
	
	private final AtomicLong sequence = new AtomicLong(0);
	private final AtomicInteger counter1 = new AtomicInteger(0);
	private final AtomicInteger counter2 = new AtomicInteger(0);
	private final AtomicInteger counter3 = new AtomicInteger(0);
	private Context context;

	private static volatile UseqCounter instance;
	/**
	 * Process-wide instance; only the first caller's context is kept.
	 */
	public static UseqCounter getInstance(Context context) {
		if (instance == null) {
			synchronized (UseqCounter.class) {
				if (instance == null) {
					instance = new UseqCounter(context);
				}
			}
		}

		return instance;
	}
	
	private UseqCounter(Context context) {
		this.context = context;
		ApiTaskExecutor.execute(new SafeRunnable() {
			
			@Override
			public void execute() {
				loadState();
			}
		});
	}
	
	public synchronized Pair<Long, int[]> getSnapshot() {
		loadState();
		return Pair.create(sequence.get(), new int[] { counter1.get(), counter2.get(), counter3.get() });
	}
	
	public synchronized void advance(int eventCount) {
		loadState();
		// 计数依次后移，只保留最近三次
        int c1 = eventCount;
        // Example: counts [5, 3, 2] and sequence 10, then advance(7), give counts [7, 5, 3] and
        // sequence 11.
        int c2 = counter1.get();
        int c3 = counter2.get();

        counter1.set(c1);
        counter2.set(c2);
        counter3.set(c3);

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("u", sequence.addAndGet(1));
        editor.putInt("c1", c1);
        editor.putInt("c2", c2);
        editor.putInt("c3", c3);
        // commit writes synchronously on the caller's thread before the method returns.
        editor.commit();
        DebugLog.trace("#useq# update useq[%s] counts[%s, %s, %s]", sequence.get(), counter1.get(), counter2.get(), counter3.get());
	}
	
	private volatile SharedPreferences prefs;

	private SharedPreferences getPrefs() {
		if (prefs == null) {
			synchronized (this) {
				if (prefs == null) {
					prefs = context.getSharedPreferences("__wk_agent_useq_cli", Context.MODE_PRIVATE);
				}
			}
		}

		return prefs;
	}
	
	private synchronized boolean loadState() {
		// A sequence of 0 marks "not loaded". Until the first advance stores a value, every call
		// reads the preferences again and gets zeros.
		if (sequence.get() != 0) {
            return false;
        }

        SharedPreferences p = getPrefs();
        sequence.set(p.getLong("u", 0));
        counter1.set(p.getInt("c1", 0));
        counter2.set(p.getInt("c2", 0));
        counter3.set(p.getInt("c3", 0));

        return true;
	}

}
