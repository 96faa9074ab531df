/*
 * Coordinates recording and uploading of the installed app list through one singleton. onTrigger
 * queues a record task on a single-thread executor; that task saves entries and then calls
 * startUpload, which queues the upload task on the same executor, so recording and uploading run
 * one after the other. The running flag blocks new record triggers until the record task clears it
 * through setRunning. Scheduling values come from the store's last save time and the configured
 * long interval.
 */
package com.zennora.analytics;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppListManager implements Delayable, TriggerAction, TriggerPolicy {
    private Context mContext;
    private AppListStore store;
    private AppListUploadTask uploadTask;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean initialized = false;
    private static AppListManager instance = new AppListManager();
    private AtomicBoolean running = new AtomicBoolean(false);

    private AppListManager() {
    }

    public static AppListManager getInstance() {
        return instance;
    }

    /**
     * Only the first call takes effect and later contexts are ignored. init must run before
     * onTrigger, startUpload or getStartTime, because store and uploadTask stay null until then.
     */
    public void init(Context context) {
        if (!initialized) {
            this.mContext = context;
            store = new AppListStore(context);
            uploadTask = new AppListUploadTask(store);
            initialized = true;
        }
    }

    void startUpload() {
        DebugLog.debug("start uploadAppList");
        executor.execute(uploadTask);
    }

    public AppListUploadTask getUploadTask() {
        return uploadTask;
    }

    @Override
    public void onTrigger(Context context, AnalyticsEvent event) {
        if (running.get()) {
            Log.w("WKData", "no need trigger app list record");
            return;
        }
        DebugLog.debug("recordAppListAndUpload");
        running.set(true);
        // The record task uses the context captured in init, not the one passed to this method,
        // and the event argument is not used.
        executor.execute(new AppListRecordTask(mContext, store));
    }

    @Override
    public boolean shouldTrigger(TriggerAction action) {
        return !running.get();
    }

    public void setRunning(boolean running) {
        this.running.set(running);
    }

    @Override
    public long getStartTime() {
        // Returns the time of the most recent saveEntry, or 0 if nothing was ever saved.
        return store.getLastModified();
    }

    @Override
    public long getDelayMillis() {
        return SdkConfig.getLongIntervalMs();
    }
}
