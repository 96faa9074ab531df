/*
 * Runs single-event uploads without sequence tracking on a cached thread pool created on first
 * use, and reports the outcome to an optional callback.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class UploadExecutor {

    private static volatile ExecutorService executor;

    static void send(EventData event, final Context context) {
        sendWithCallback(event, context, null);
    }

    static void sendWithCallback(EventData event, final Context context, final UploadResultCallback callback) {
        try {
            final EventData pullEvent = event;

            execute(new SafeRunnable() {
                @Override
                public void execute() {
                    // The callback runs in finally, so it gets false even if sendEvent throws; the
                    // log line after it is then skipped.
                    boolean success = false;
                    try {
                        success = EventSender.sendEvent(pullEvent, context,false);
                    } finally {
                        if (callback != null) {
                            callback.onResult(success);
                        }
                    }
                    String funId = pullEvent.funId;
                    // Reserved funIds are uploaded but not logged.
                    if (!AgentHelper.isReservedKey(funId)) {
                        DebugLog.i("upload event[funId = %s, ext = %s, channel = %s], success[%s]", pullEvent.funId, pullEvent.ext, pullEvent.channelId, success);
                    }
                }
            });
        } catch (Throwable e) {
            // Reached when scheduling itself throws, so the callback still learns of the failure.
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    private static void execute(SafeRunnable task) {
        // A shut-down pool is replaced; the check is repeated under the lock so that only one new
        // pool is created.
        if (executor == null || executor.isShutdown()) {
            synchronized (TaskExecutor.class) {
                if (executor == null || executor.isShutdown()) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(task);
    }

    public interface UploadResultCallback {
        void onResult(boolean success);
    }
}
