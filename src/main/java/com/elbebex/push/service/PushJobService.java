/*
 * Job entry point that, on each run, initialises PushBootstrap. It then either calls
 * Push.keepAlive with 7 when the ":push" process is absent, or sends a heartbeat broadcast limited
 * to this package when it is present. Both callbacks return false, so the system treats the job as
 * finished on return and does not retry it.
 */
package com.elbebex.push.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import com.elbebex.push.Push;
import com.elbebex.push.PushBootstrap;
import com.elbebex.push.util.PushJobScheduler;
import com.elbebex.push.util.PushLog;
import com.elbebex.push.util.PushUtils;

public class PushJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Context context = getApplicationContext();

        if (context == null) {
            return false;
        }

        PushBootstrap.init(context);

        if (!PushUtils.isPushProcessRunning(context)) {
            Push.keepAlive(context, 7);
        } else {
            Intent heartbeat = new Intent("com.elbebex.push.action.HEARTBEAT");
            heartbeat.setPackage(context.getPackageName());
            PushUtils.dispatchIntent(context, heartbeat, 2);
        }

        PushLog.log("--------------JobService onStartJob----------------- ： " + params.getJobId());

        // schedule the next run
        PushJobScheduler.scheduleKeepAliveJob(context);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
