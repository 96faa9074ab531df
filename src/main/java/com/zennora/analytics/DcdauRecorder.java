/*
 * Sends a single "dcdau" event at most once per calendar day, and keeps the time of the last
 * successful upload in a locked file under the app's files directory. init must supply a context
 * before onTrigger or either file method runs, because both build the file path from it. onTrigger
 * checks the saved time and guards against overlapping uploads with an atomic flag. It then hands
 * the built event to UploadExecutor, whose callback clears the flag and saves the time on success.
 * getStartTime and getDelayMillis give the Delayable scheduling the last trigger or report time
 * and the configured send interval.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DcdauRecorder implements Delayable, TriggerAction {

    /**
     * Set on every trigger, even one that sends nothing; it stays -1 until the first trigger, so
     * until then getStartTime falls back to the saved report time.
     */
    private long lastTriggerTime = -1;

    private Context context;

    private AtomicBoolean uploading = new AtomicBoolean(false);

    private boolean initialized = false;

    private static final DcdauRecorder INSTANCE = new DcdauRecorder();

    public static DcdauRecorder getInstance() {
        return INSTANCE;
    }

    private DcdauRecorder() {
    }

    /**
     * Only the first call stores its context; later calls are ignored, even with a different
     * context.
     */
    public void init(Context context) {
        if (!initialized) {
            this.context = context;
            this.initialized = true;
        }
    }

    @Override
    public synchronized void onTrigger(Context context, AnalyticsEvent policy) {
        DebugLog.d("DCDAURecorder trigger: policy = %s", policy);
        lastTriggerTime = System.currentTimeMillis();
        if (isReportedToday()) {
            DebugLog.d("DCDAURecorder already report dcdau today");
            return;
        }

        if (uploading.get()) {
            DebugLog.d("DCDAURecorder is uploading return");
            return;
        }

        // The flag stays set until the upload callback runs on the executor thread, so any trigger
        // in between returns early.
        uploading.set(true);

        EventData eventData = buildRequest();
        UploadExecutor.sendWithCallback(eventData, this.context, new UploadExecutor.UploadResultCallback() {
            @Override
            public void onResult(boolean success) {
                uploading.set(false);
                // Only a success is saved, so after a failed upload the next trigger tries again.
                if (success) {
                    saveLastReportTime(System.currentTimeMillis());
                }
            }
        });
    }

    private EventData buildRequest() {
        Map<String, String> params = new HashMap<String, String>();
        String networkType = NetworkUtils.getNetworkType(context);
        params.put("netmode", networkType);
        params.put("rt", "1");
        BitField field = DeviceFingerprint.getBasicFingerprint(context);
        String bits = field.toHexString();
        params.put("rb", bits);
        long time = System.currentTimeMillis();
        EventData eventData = new EventData(context, "dcdau", params, time, 0, null);
        return eventData;
    }

    private boolean isReportedToday() {
        long lastReportTime = readLastReportTime();
        if (lastReportTime == -1) {
            return false;
        }

        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Around midnight the report is always sent again
        if (hour == 0 || hour == 23) {
            return false;
        }

        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(lastReportTime);
        int nOfY = now.get(Calendar.DAY_OF_YEAR);
        int tOfY = target.get(Calendar.DAY_OF_YEAR);
        // Both year and day of year must match: a report at 10:00 on day 100 makes a 15:00 check
        // on day 100 true and any check on day 101 false.
        return now.get(Calendar.YEAR) == target.get(Calendar.YEAR) && nOfY == tOfY;
    }

    @Override
    public synchronized long getStartTime() {
        return lastTriggerTime != -1 ? lastTriggerTime : readLastReportTime();
    }

    @Override
    public synchronized long getDelayMillis() {
        return SdkConfig.getSendIntervalMs();
    }

    public synchronized long readLastReportTime() {
        String filePath = context.getFilesDir() + File.separator + "__wk_agent_dcdau";
        FileLockHolder lh = new FileLockHolder(filePath);
        lh.lock();
        long timeStamp = -1;
        try {
            String time = FileUtils.readFile(filePath);
            // A missing or empty file leaves -1, meaning no report yet; an unparsable value is
            // logged and also gives -1.
            if (!TextUtils.isEmpty(time)) {
                timeStamp = Long.parseLong(time);
            }
        } catch (Throwable e) {
            DebugLog.e(e);
        } finally {
            lh.release();
        }

        return timeStamp;
    }

    public synchronized void saveLastReportTime(long time) {
        String filePath = context.getFilesDir() + File.separator + "__wk_agent_dcdau";
        FileLockHolder lh = new FileLockHolder(filePath);
        lh.lock();
        try {
            String text = String.valueOf(time);
            FileUtils.writeFile(filePath, text);
        } catch (Throwable e) {
            DebugLog.e(e);
        } finally {
            lh.release();
        }
    }
}
