/*
 * Lazily creates one bridge that checks, off the calling thread, whether the test content provider
 * resolves, and inserts one row per TestEvent into it. checkProvider stores the check result in an
 * atomic flag that isProviderAvailable reads, and sendTestEvent turns a TestEvent into a row
 * through toContentValues. Both hand their work to ApiTaskExecutor wrapped in a SafeRunnable, so
 * neither call blocks on the package manager or the content resolver.
 */
package com.zennora.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.utils.WkUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Inserts test-event rows into the "com.zennora.opendata.test" content provider, for when that
 * provider is installed.
 */
public class DebugEventBridge {

    private static final Uri CONTENT_URI = Uri.parse("content://com.zennora.opendata.test/event");

    /**
     * Starts false and is written only by the checkProvider task; AtomicBoolean makes that
     * worker-thread write visible to callers on other threads.
     */
    private AtomicBoolean providerAvailable = new AtomicBoolean(false);

    /**
     * The JVM initializes this nested class on the first getInstance call, so the singleton is
     * created lazily without explicit locking.
     */
    static class Holder {
        private static final DebugEventBridge INSTANCE = new DebugEventBridge();
    }

    private DebugEventBridge() {
    }

    public static DebugEventBridge getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The result arrives asynchronously; isProviderAvailable returns false until the check
     * completes.
     */
    public void checkProvider(final Context context) {
        ApiTaskExecutor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                providerAvailable.set(queryProvider(context));
            }
        });
    }

    public boolean isProviderAvailable() {
        return providerAvailable.get();
    }

    /**
     * Does not consult isProviderAvailable; the insert is attempted whenever this is called.
     */
    public void sendTestEvent(final Context context, final TestEvent event) {
        ApiTaskExecutor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                // toContentValues is called twice, once for the log and once for the insert, so
                // two separate but equal ContentValues objects are built.
                DebugLog.d("send test event[%s]", event.toContentValues());
                context.getContentResolver().insert(CONTENT_URI, event.toContentValues());
            }
        });
    }

    private boolean queryProvider(Context context) {
        // The authority must match the one in CONTENT_URI, or the check and the insert refer to
        // different providers.
        ProviderInfo info = context.getPackageManager().resolveContentProvider("com.zennora.opendata.test", 128);
        DebugLog.d("test provider info = %s", info);
        // resolveContentProvider returns null when no provider is registered for the authority, so
        // non-null means the provider is installed.
        return info != null;
    }

    public static class TestEvent {
        String packageName;
        String appName;
        String appVersion;
        String sdkVersion;
        String uploadUrl;
        String channel;
        long timestamp;
        String response;
        String appId;

        /**
         * Every field is captured once, here, so later changes to the channel or appId do not
         * reach an event that was already built.
         */
        public TestEvent(Context context, String uploadUrl, String response, long timestamp) {
            this.timestamp = timestamp;
            this.packageName = context.getPackageName();
            ApplicationInfo ai = context.getApplicationInfo();
            this.appName = ai.loadLabel(context.getPackageManager()).toString();
            this.appVersion = WkUtils.getVersionName(context);
            // A fixed string, not read from any build configuration.
            this.sdkVersion = "2.2.0";
            this.uploadUrl = uploadUrl;
            this.channel = WKCommon.getInstance().getChannel();
            this.response = response;
            this.appId = WKCommon.getInstance().getAppId();
        }


        /**
         * The keys are the column names the provider receives; timestamp is stored as a long.
         */
        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("pkg", packageName);
            values.put("appName", appName);
            values.put("appVersion", appVersion);
            values.put("sdkVersion", sdkVersion);
            values.put("uploadUrl", uploadUrl);
            values.put("channel", channel);
            values.put("response", response);
            values.put("timestamp", timestamp);
            values.put("appId", appId);
            return values;
        }
    }
}
