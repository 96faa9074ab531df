/*
 * Schedules one persisted, one-shot job that runs PushJobService about three hours later, and
 * cancels the previous job with the same id first. It acts only on API 21 and later, and only when
 * the manifest declares PushJobService; that check is made once per process and then cached.
 * PushJobService calls back into this method after each run, which forms a repeating three-hour
 * cycle.
 */
package com.elbebex.push.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.elbebex.push.service.PushJobService;

import java.util.List;

/**
 * Helper class for scheduling jobs via {@link JobScheduler}.
 */
public final class PushJobScheduler {
    /**
     * Null means not yet checked; after the first call on API 21+ it holds the hasService result
     * and is reused for the rest of the process.
     */
    private static Boolean serviceDeclared = null;
    public static void scheduleKeepAliveJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (serviceDeclared == null) {
                    serviceDeclared = PushUtils.hasService(context, PushJobService.class.getName());
                }
                if (serviceDeclared) {
                    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

                    // A fixed id makes cancel and schedule address the same job, so repeated calls
                    // leave at most one pending job for this service.
                    final int JOB_ID = 428282369;

                    scheduler.cancel(JOB_ID);

                    // Fetched after the cancel, so this job is already absent; both logging loops
                    // print this same snapshot and never show the newly scheduled job.
                    List<JobInfo> jobinfos = scheduler.getAllPendingJobs();
                    if (jobinfos != null && jobinfos.size() > 0) {
                        for (JobInfo j : jobinfos) {
                            PushLog.log("####Pending JobService1 : " + j.getId() + ", " + j.getService());
                        }
                    }

                    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, PushJobService.class));

                    // 3 * 60 * 60 * 1000 = 10,800,000 ms, three hours, which fits in an int;
                    // setting the same value as latency and deadline asks the system to run the
                    // job close to that mark.
                    builder.setMinimumLatency(3 * 60 * 60 * 1000);

                    builder.setOverrideDeadline(3 * 60 * 60 * 1000);

                    // The platform allows persisted jobs only with the RECEIVE_BOOT_COMPLETED
                    // permission, which the manifest declares. If schedule throws, it is caught
                    // and logged below.
                    builder.setPersisted(true);

                    PushLog.log("####Schedule JobService 1");
                    int result = scheduler.schedule(builder.build());
                    PushLog.log("####Schedule JobService 2 : " + result);
                    PushLog.log("keep-alive job " + (result == JobScheduler.RESULT_SUCCESS ? "scheduled" : "not scheduled")
                            + ": PushJobService in 3 h");

                    if (jobinfos != null && jobinfos.size() > 0) {
                        for (JobInfo j : jobinfos) {
                            PushLog.log("####Pending JobService2 : " + j.getId() + ", " + j.getService());
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure, such as a null scheduler or a rejected persisted job, is logged; if
                // it happens after the cancel, this call leaves no job pending.
                PushErrorLogger.log(e);
            }
        }
    }
}
