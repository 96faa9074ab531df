/*
 * Stores tracked events in the CacheManager for batched upload, or sends each one at once when
 * SdkConfig.realtimeDebug is set. Each recorded event gets the next sequence number from
 * EventSeqGenerator, and the first one in the process is tagged isBoot. After saves and successful
 * uploads, a background task measures the database and cache size; once it reaches 100 MB, new
 * events are dropped. onTrigger starts an UploadTask that reports back through onFinished, and
 * that time becomes the start time for the retry delay.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EventRecorder implements Countable, Delayable, TriggerAction, UploadTask.UploadCallback {

    private CacheManager store;

    private Context mContext;

    private long lastEventTime = -1;

    private AtomicBoolean firstEvent = new AtomicBoolean(true);

    private AtomicBoolean overStorageLimit = new AtomicBoolean(false);

    private static volatile EventRecorder INSTANCE;

    private EventRecorder(Context context) {
        this.mContext = context;
        this.store = CacheManager.getInstance();
    }

    public static EventRecorder getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (EventRecorder.class) {
                if (INSTANCE == null) {
                    INSTANCE = new EventRecorder(context);
                }
            }
        }
        return INSTANCE;
    }

    public void recordEvent(String funId, Map<String, String> map, String channel, long timestamp) {
        // While over the limit no event is saved, so the flag is recomputed only after a
        // successful upload.
        if (overStorageLimit.get()) {
            return;
        }
        // getAndSet lets only the very first call tag its event; a caller's non-null map is
        // changed in place.
        if (firstEvent.getAndSet(false)) {
            if (map == null) {
                map = new HashMap<String, String>();
            }
            map.put("isBoot","1");
        }
        EventData event = new EventData(mContext, funId, map, timestamp, EventSeqGenerator.getInstance().nextSeq(mContext), channel);
        if (SdkConfig.realtimeDebug) {
            UploadExecutor.send(event, mContext);
        } else {
            store.saveEvent(mContext, event);

            // 异步进行计算
            checkStorageLimit();
        }
    }

    private void checkStorageLimit() {
        ApiTaskExecutor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                long totalSize = StorageUtils.getDatabaseAndCacheSize(mContext);
                // 100 MB
                overStorageLimit.set(totalSize >= 104857600L);
            }
        });
    }

    @Override
    public void onTrigger(Context context, AnalyticsEvent policy) {
        TaskExecutor.execute(new UploadTask(store, this, mContext));
    }

    @Override
    public long getStartTime() {
        // Stays -1 until the first upload task finishes, whether or not it succeeded.
        return lastEventTime;
    }

    @Override
    public void onFinished(boolean success) {
        lastEventTime = System.currentTimeMillis();

        if (success) {
            // 异步进行计算
            checkStorageLimit();
        }
    }

    @Override
    public long getDelayMillis() {
        return SdkConfig.getRetryIntervalMs();
    }

    @Override
    public int getMaxCount() {
        return store.getEventCount(mContext);
    }

    @Override
    public int getCount() {
        return 10;
    }
}
