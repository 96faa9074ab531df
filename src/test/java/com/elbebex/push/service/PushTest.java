/*
 * Tests the push start path under Robolectric: WKConfig.init starting SubPushService with the
 * app's option, the option's JSON round trip, and the file MD5. It also covers two keep-alive
 * routes, the heartbeat broadcast and PushJobService, which start the service only when no process
 * named package:push is listed. Started services are read from the shadow application's queue, so
 * setUp drains it and nextSubPushStart skips everything but SubPushService. Static SDK state is
 * reset with ReflectionHelpers, since init may already have run in the sandbox.
 */
package com.elbebex.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elbebex.push.PushBootstrap;
import com.elbebex.push.PushOption;
import com.elbebex.push.WkPushOption;
import com.elbebex.push.subpush.SubPushManager;
import com.elbebex.push.util.PushUtils;
import com.zennora.openapi.WKConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Must match the id the keep-alive job is scheduled under, because pendingKeepAliveJob looks
     * the job up by this value.
     */
    private static final int JOB_ID = 428282369;
    /**
     * The tests send this action to their own package only, and a job run must leave it as the
     * last broadcast.
     */
    private static final String HEARTBEAT = "com.elbebex.push.action.HEARTBEAT";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Services started during app start-up would otherwise be taken for the ones a test
        // triggers.
        drainStartedServices();
    }

    @Test
    public void initStartsSubPushWithTheAppsOptionAndSchedulesKeepAlive() {
        // The app's own start (WifiApp -> WKConfig.init) may already have run in this sandbox.
        ReflectionHelpers.setStaticField(WKConfig.class, "isInit", false);
        // The stored option and the activated flag are cleared too, so the assertions below see
        // this init's values.
        ReflectionHelpers.setStaticField(PushBootstrap.class, "option", null);
        ReflectionHelpers.setField(SubPushManager.getInstance(), "activated", false);
        WKConfig.init(app, "app-1", "aes-key", "aes-iv", "md5-key", "chan-1");

        Intent intent = nextSubPushStart();
        assertNotNull(intent);
        // The start intent carries EVENT 9999 and the option as JSON in the ikpo extra.
        assertEquals(9999, intent.getIntExtra("EVENT", 0));
        WkPushOption option = PushUtils.jsonToOption(intent.getStringExtra("ikpo"));
        assertEquals("app-1", option.getAppId());
        assertEquals("chan-1", option.getChannel());
        // init is given no DHID, so a non-empty value shows that init filled one in.
        assertFalse(option.getDHID().isEmpty());

        // Handles the intent directly on a Robolectric-built service; the assertions then expect
        // activation, a WkPush log line and a pending keep-alive job.
        Robolectric.setupService(SubPushService.class).onHandleIntent(intent);
        assertTrue(SubPushManager.getInstance().isActivated());
        assertTrue(logged("activated with option appId=app-1, channel=chan-1"));
        assertNotNull(pendingKeepAliveJob());
    }

    @Test
    public void optionJsonRoundTrip() {
        WkPushOption op = new WkPushOption();
        op.setAppId("a");
        op.setAeskey("k");
        op.setAesiv("iv");
        op.setMd5key("m");
        op.setChannel("c");
        op.setDHID("d");
        WkPushOption back = PushUtils.jsonToOption(PushUtils.optionToJson(op));
        assertEquals("a", back.getAppId());
        assertEquals("k", back.getAeskey());
        assertEquals("iv", back.getAesiv());
        assertEquals("m", back.getMd5key());
        assertEquals("c", back.getChannel());
        assertEquals("d", back.getDHID());
        // unset fields, and a plain PushOption's DHID/UHID, come back empty
        assertEquals("", back.getOrigChanId());
        assertEquals("", back.getUHID());
        assertEquals("", PushUtils.jsonToOption(PushUtils.optionToJson(new PushOption())).getDHID());

        // Empty JSON, text that is not JSON, and null all give null rather than an empty option.
        assertNull(PushUtils.jsonToOption("{}"));
        assertNull(PushUtils.jsonToOption("not json"));
        assertNull(PushUtils.jsonToOption(null));
    }

    @Test
    public void fileMd5KeepsItsLeadingZero() throws Exception {
        File file = File.createTempFile("push", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "push7".getBytes(StandardCharsets.UTF_8));
        // The expected digest starts with a 0 digit, so a hex conversion that dropped leading
        // zeros would return 31 characters and fail.
        assertEquals("03c06ace51e38e2450624dd8fc755624", PushUtils.getFileMd5(file));
    }

    @Test
    public void heartbeatRestartsPushOnlyWhenItsProcessIsMissing() {
        // With no push process listed in the shadow activity manager, a heartbeat must start
        // SubPushService.
        app.sendBroadcast(new Intent(HEARTBEAT).setPackage(app.getPackageName()));
        // sendBroadcast only queues the intent; idling delivers it to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextSubPushStart());

        // Once a process named package:push is listed, the same heartbeat starts nothing.
        setPushProcessRunning();
        app.sendBroadcast(new Intent(HEARTBEAT).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextSubPushStart());
    }

    @Test
    public void keepAliveJobRestartsPushOrSendsHeartbeatAndReschedules() {
        PushJobService job = Robolectric.setupService(PushJobService.class);

        // onStartJob returns false, so the job counts as finished at once; with no push process
        // listed, it starts the service.
        assertFalse(job.onStartJob(jobParameters()));
        assertNotNull(nextSubPushStart());

        setPushProcessRunning();
        assertFalse(job.onStartJob(jobParameters()));
        assertNull(nextSubPushStart());
        // With the process running, the job sends the heartbeat instead, seen as the last
        // broadcast.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(HEARTBEAT, broadcasts.get(broadcasts.size() - 1).getAction());

        // each run replaces the job: one pending, about three hours out
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo next = pendingKeepAliveJob();
        assertEquals(PushJobService.class.getName(), next.getService().getClassName());
        // 3 * 60 * 60 * 1000 = 10,800,000 ms minimum latency for the rescheduled job.
        assertEquals(3 * 60 * 60 * 1000L, next.getMinLatencyMillis());
    }

    private void setPushProcessRunning() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName() + ":push";
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // setProcesses replaces the whole list, so only the push process is seen as running
        // afterwards.
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    private Intent nextSubPushStart() {
        Intent intent;
        // Consumes queued starts until it finds a SubPushService one, discarding any others on the
        // way; it returns null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SubPushService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private void drainStartedServices() {
        // Empty loop body: each getNextStartedService call removes one queued intent.
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    private JobInfo pendingKeepAliveJob() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.getPendingJob(JOB_ID);
    }

    private static JobParameters jobParameters() {
        // Every field but the job id is null, false or 0.
        return new JobParameters(null, null, JOB_ID, null, null, null, 0, false, false, false, null, null, null);
    }

    private static boolean logged(String text) {
        // Matches by substring over every WkPush log entry, so text around the message does not
        // matter.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WkPush")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
