/*
 * Drains the CacheManager store in batches, sending each through EventSender with seq tracking and
 * deleting it once accepted. It then tells the callback whether the store was emptied (true) or a
 * send failed (false).
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.List;

public class UploadTask extends SafeRunnable {

    private CacheManager store;

    private Context context;

    private UploadCallback callback;

    public UploadTask(CacheManager store, UploadCallback callback, Context context) {
        this.store = store;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void execute() {
        uploadAll();
    }

    private void uploadAll() {
        while (true) {
            List<EventData> events = store.getEvents(context);
            if (events == null || events.size() == 0) {
                if (callback != null) {
                    callback.onFinished(true);
                }
                return;
            }
            boolean success = EventSender.sendEvents(events, context, true);
            if (success) {
                store.deleteEvents(context, events);
            } else {
                // A failed batch stays in the store and the loop stops, so a later trigger tries
                // it again.
                break;
            }
        }

        if (callback != null) {
            callback.onFinished(false);
        }
    }

    interface UploadCallback {
        void onFinished(boolean success);
    }
}
