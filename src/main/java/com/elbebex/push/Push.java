package com.elbebex.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elbebex.push.service.SubPushService;
import com.elbebex.push.util.PushJobScheduler;
import com.elbebex.push.util.PushLog;
import com.elbebex.push.util.PushUtils;
import com.zennora.openapi.common.WKCommon;

/**
 * Push entry. WKConfig.init calls init() by reflection once the app's settings are checked.
 */
public class Push {

    /**
     * Starts the push service with the app's option and schedules the keep-alive job.
     */
    public static void init() {
        Application app = WKCommon.getInstance().getApplication();
        if (app == null) {
            return;
        }
        PushBootstrap.init(app);
        PushLog.log("Push.init");
        startSubPush(app);
        PushJobScheduler.scheduleKeepAliveJob(app);
    }

    /**
     * Restarts the push service; from says who found the push process gone (7: the keep-alive
     * job, 8: MainKeepAliveReceiver).
     */
    public static void keepAlive(Context context, int from) {
        if (context == null) {
            return;
        }
        PushLog.log("Push.keepAlive from " + from + ": restart SubPushService");
        startSubPush(context.getApplicationContext());
    }

    /**
     * With an option, sends it as JSON in "ikpo" with EVENT 9999; without one, a plain start
     * activates the service if it is not yet active.
     */
    private static void startSubPush(Context context) {
        Intent intent = new Intent(context, SubPushService.class);
        WkPushOption option = PushBootstrap.getOption();
        if (option != null) {
            intent.putExtra("EVENT", 9999);
            intent.putExtra("ikpo", PushUtils.optionToJson(option));
            PushLog.log("start SubPushService with option appId=" + option.getAppId()
                    + ", channel=" + option.getChannel());
        } else {
            PushLog.log("start SubPushService without option");
        }
        PushUtils.dispatchIntent(context, intent, 1);
    }
}
