package com.zennora.analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A second single worker thread, like TaskExecutor, for the API calls and small jobs, so they do
 * not queue behind the uploads that TaskExecutor runs.
 */
class ApiTaskExecutor {
    private static volatile ExecutorService executor;

    public static void execute(final SafeRunnable event) {
        try {
            if (executor == null || executor.isShutdown()) {
                synchronized (ApiTaskExecutor.class) {
                    if (executor == null || executor.isShutdown()) {
                        executor = Executors.newSingleThreadExecutor();
                    }
                }
            }
            executor.execute(event);
        } catch (Throwable e) {
            DebugLog.logException(e);
        }
    }

}
