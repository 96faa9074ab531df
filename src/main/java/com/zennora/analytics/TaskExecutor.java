/*
 * Runs SafeRunnable tasks one at a time, in order of submission, on a lazily created single-thread
 * executor. Under the class lock, a new executor is created whenever the current one is null or
 * shut down.
 */
package com.zennora.analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskExecutor {
    private static volatile ExecutorService executor;

    public static void execute(final SafeRunnable event) {
        try {
            if (executor == null || executor.isShutdown()) {
                synchronized (TaskExecutor.class) {
                    if (executor == null || executor.isShutdown()) {
                        executor = Executors.newSingleThreadExecutor();
                    }
                }
            }
            executor.execute(event);
        } catch (Throwable e) {
            // Any submission failure, such as a rejected task, is logged rather than thrown to the
            // caller.
            DebugLog.logException(e);
        }
    }

}
