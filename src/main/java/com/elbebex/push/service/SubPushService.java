/*
 * Activates the SubPushManager singleton on the service's worker thread. An intent with EVENT 9999
 * carries options as a JSON string under "ikpo"; after a one-second pause these are decoded by
 * PushUtils.jsonToOption and passed to activate. Every other intent, including a null one,
 * activates with null options, and only if the manager is not already activated.
 */
package com.elbebex.push.service;

import android.app.IntentService;
import android.content.Intent;

import com.elbebex.push.WkPushOption;
import com.elbebex.push.subpush.SubPushManager;
import com.elbebex.push.util.PushErrorLogger;
import com.elbebex.push.util.PushLog;
import com.elbebex.push.util.PushUtils;

public class SubPushService extends IntentService {
    public SubPushService() {
        super("Sub_Push_Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            int event = intent.getIntExtra("EVENT", 0);
            PushLog.log("SubPushService.onHandleIntent");
            // This path calls activate even if the manager is already activated, and empty or
            // malformed JSON reaches it as null options.
            if (event == 9999) {
                try {
                    Thread.sleep(1000L);
                } catch (Throwable e) {
                    PushErrorLogger.log(e);
                }

                String json = intent.getStringExtra("ikpo");

                WkPushOption pushOption = PushUtils.jsonToOption(json);

                SubPushManager.getInstance().activate(getApplicationContext(), pushOption);

                return;
            }
        }

        if (!SubPushManager.getInstance().isActivated()) {
            SubPushManager.getInstance().activate(getApplicationContext(), null);
        }
    }
}
