/*
 * These tests run under Robolectric against a local HTTP collector that starts once for the class
 * and whose address goes into the wifi.collector.url property. The collector's handler records
 * each request body that mentions "probe" and answers it from the replies queue, or with retCd "0"
 * once the queue is empty. Each test clears both the recorded posts and the queued replies, queues
 * the answers it needs, then drives the uploader, sender, cache, session or lifecycle code and
 * counts the posts. Where work runs on other threads or on delayed looper tasks, tests poll with
 * bounded waits or advance the main looper by hand before they assert.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zennora.openapi.common.WKCommon;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules the jobs rest on: the sign, the trigger policies, retries on a bad answer, the file
 * store when the database fails and its stored texts, the foreground/background debounce of the
 * page tracking, page calls before init, the app list pass, the lock of the other-process agent
 * and the session kept over a relaunch.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {
    /** msg of each post of a "probe" event; replies are taken from the queue, then retCd "0". */
    static final List<String> probes = new CopyOnWriteArrayList<String>();
    /**
     * The collector's handler polls this queue while tests fill it, so both collections are
     * concurrent.
     */
    static final Queue<String> replies = new ConcurrentLinkedQueue<String>();
    static HttpServer server;

    @BeforeClass
    public static void startCollector() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is decoded as URL-encoded text, so "probe" and the stored JSON fields can
            // be matched as plain characters.
            String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            String reply = "{\"retCd\":\"0\"}";
            // Only probe posts are recorded and use up queued replies; any other post gets retCd
            // "0".
            if (body.contains("probe")) {
                probes.add(body);
                reply = replies.isEmpty() ? reply : replies.poll();
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, so a queued "" arrives as an empty answer rather than
            // as a chunked one.
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.setProperty("wifi.collector.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/collect");
    }

    @AfterClass
    public static void stopCollector() {
        System.clearProperty("wifi.collector.url");
        server.stop(0);
    }

    @Before
    public void clear() {
        // This stops posts and replies that one test leaves behind from counting in the next.
        probes.clear();
        replies.clear();
    }

    static List<EventData> probe(Context context) {
        // This builds one event named "probe" in session "s1"; the list is immutable.
        return Collections.singletonList(new EventData(context, "probe", null, System.currentTimeMillis(), 0, "s1"));
    }

    @Test
    public void signIsMd5OfValuesInKeyOrderThenMd5Key() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("B", "3");
        // signParams adds the "st" and "sign" entries to the given map.
        CommonParams.getInstance().signParams("pid", params);
        // keys B, a, b, st (upper case sorts first), then the app's md5Key
        String signed = "312m" + WKCommon.getInstance().getMd5Key();
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        // The sign is the digest as 32 upper-case hex digits; %032X keeps leading zeros, so a
        // digest with leading zero bits still gives 32 characters.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), params.get("sign"));
        assertEquals("m", params.get("st"));
    }

    /**
     * One object serves as the action handed to each policy and as a policy itself, and the fields
     * the test sets feed the getters.
     */
    static class Action implements TriggerAction, TriggerPolicy, Countable, Delayable {
        boolean allowed = true;
        int count;
        int maxCount;
        long startTime;

        public void onTrigger(Context context, AnalyticsEvent event) {
        }

        public boolean shouldTrigger(TriggerAction action) {
            return allowed;
        }

        public int getCount() {
            return count;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * With this fixed 60 s delay, an elapsed time of 1000 ms is too early and 61000 ms is due.
         */
        public long getDelayMillis() {
            return 60000L;
        }
    }

    @Test
    public void countAndDelayPoliciesGateTheirTriggers() {
        Action action = new Action();
        // Count 10 of max 10 triggers, while max 11 does not, so MAX_COUNT fires once the count
        // reaches the maximum.
        action.count = 10;
        action.maxCount = 10;
        assertTrue(AnalyticsEvent.MAX_COUNT.getPolicy().shouldTrigger(action));
        action.maxCount = 11;
        assertFalse(AnalyticsEvent.MAX_COUNT.getPolicy().shouldTrigger(action));

        long now = System.currentTimeMillis();
        action.startTime = now - 1000;
        assertFalse(AnalyticsEvent.MAX_DELAY.getPolicy().shouldTrigger(action));
        action.startTime = now - 61000;
        assertTrue(AnalyticsEvent.MAX_DELAY.getPolicy().shouldTrigger(action));
        // the clock moved back
        action.startTime = now + 100000;
        assertTrue(AnalyticsEvent.MAX_DELAY.getPolicy().shouldTrigger(action));
        // an action that is a TriggerPolicy itself has the last word, for every event
        assertTrue(AnalyticsEvent.GOTO_BACKGROUND.getPolicy().shouldTrigger(action));
        action.allowed = false;
        assertFalse(AnalyticsEvent.GOTO_BACKGROUND.getPolicy().shouldTrigger(action));
        assertFalse(AnalyticsEvent.MAX_DELAY.getPolicy().shouldTrigger(action));
    }

    @Test
    public void coreUploadRetriesAnUnreadableAnswerButNotARefusal() {
        Context context = RuntimeEnvironment.getApplication();
        replies.add("busy");
        // "busy" cannot be read as JSON, so the upload posts again, gets the default retCd "0" and
        // succeeds after 2 posts.
        assertTrue(EventUploader.uploadEvents(probe(context), context));
        assertEquals(2, probes.size());

        probes.clear();
        replies.add("{\"retCd\":\"7\"}");
        // A readable retCd other than "0" counts as a refusal: there is 1 post, no retry, and the
        // result is false.
        assertFalse(EventUploader.uploadEvents(probe(context), context));
        assertEquals(1, probes.size());
    }

    @Test
    public void eventUploadTriesTwiceOnAnEmptyAnswer() {
        Context context = RuntimeEnvironment.getApplication();
        // Both tries get an empty body, so the send fails after exactly 2 posts.
        replies.add("");
        replies.add("");
        assertFalse(EventSender.sendEvents(probe(context), context, false));
        assertEquals(2, probes.size());
    }

    @Test
    public void storedTextsAreRestoredAndAnUnreadableOneIsLeftOut() {
        Context context = RuntimeEnvironment.getApplication();
        // seq 0 is left out of the stored form
        String stored = probe(context).get(0).toJson().toString();
        assertEquals("s1", new EventData(stored).sid);

        // The first text is cut-off JSON and is skipped, but the readable one still goes out and
        // the call returns true.
        assertTrue(EventSender.sendTexts(Arrays.asList("{\"funId\":", stored), context));
        assertEquals(1, probes.size());
    }

    @Test
    public void pageCallsBeforeInitOnlyLog() {
        // The agent never gets init, and the test passes as long as neither page call throws.
        AnalyticsTracker agent = new AnalyticsTracker();
        agent.trackPage("shop", 1000L);
        agent.trackPageEnd("shop", 4500L);
    }

    @Test
    public void aFailedAppListPassLeavesTheNextOneFree() {
        // Any use of the package manager throws, so the app list pass fails partway.
        Context broken = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public PackageManager getPackageManager() {
                throw new IllegalStateException("package manager gone");
            }
        };
        // The pass is marked as running first, so the assertion shows that the failed task gave
        // that mark back.
        AppListManager.getInstance().setRunning(true);
        new AppListRecordTask(broken, null).run();
        assertTrue(AppListManager.getInstance().shouldTrigger(null));
    }

    @Test
    public void aLostServiceConnectionLeavesOneLockPermit() throws Exception {
        RemoteAgent agent = new RemoteAgent();
        // The context is set directly, in place of whatever init would do.
        agent.appContext = RuntimeEnvironment.getApplication();
        // The private semaphore is read by reflection so that its permits can be checked after the
        // disconnect.
        Semaphore lock = ReflectionHelpers.getField(agent, "connectionLock");
        agent.reportValue("shop", 1, 1000L);
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        // until the service is connected and the lock given back
        for (int i = 0; i < 250 && (bound.isEmpty() || lock.availablePermits() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        }
        // the service process dies
        bound.get(0).onServiceDisconnected(null);
        // Exactly one permit remains, neither held forever nor given back twice.
        assertEquals(1, lock.availablePermits());
    }

    @Test
    public void aRelaunchWithinTheTimeoutResumesTheStoredSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The stored session "stored1" was last active 1 s ago, as a previous process would have
        // left it.
        context.getSharedPreferences("__wk_agent_session", 0).edit().putString("current", "stored1")
                .putLong("lastActive", now - 1000).putLong("__e", now - 5000).commit();
        // the manager as a new process has it before init
        SessionManager session = SessionManager.getInstance();
        // These fields are reset to a new process's state, so that init must read the stored
        // preferences again.
        ReflectionHelpers.setField(session, "initialized", false);
        ReflectionHelpers.setField(session, "prefs", null);
        ((AtomicReference<String>) ReflectionHelpers.getField(session, "sessionId")).set("");
        ((AtomicLong) ReflectionHelpers.getField(session, "lastActiveTime")).set(-1L);
        ((AtomicBoolean) ReflectionHelpers.getField(session, "inForeground")).set(false);

        session.init(context);
        session.onPageStart("shop", 1, now);
        // after the startup check that init queued
        final CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued after init's startup check, so once it runs the check is taken
        // to have run too.
        TaskExecutor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The 1 s gap since lastActive falls within the manager's timeout, so the stored id is
        // resumed and no new one is made.
        assertEquals("stored1", session.getSessionId());
    }

    @Test
    public void eventsGoToTheFileStoreWhenTheDatabaseFailsAndAreUploadedFromThere() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordStore files = CacheManager.getInstance().getFileCache(context);
        // The flag makes database saves fail so the event falls to the file store, and the finally
        // block resets it so later tests use the database.
        SdkConfig.dbFailureMock = true;
        try {
            CacheManager.getInstance().saveEvent(context, probe(context).get(0));
            // This polls up to 50 × 100 ms = 5 s for the save on another thread to write its file.
            for (int i = 0; i < 50 && files.getDirectory().list().length == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            SdkConfig.dbFailureMock = false;
        }
        // The background switch fires the flush, which uploads what the file store holds.
        new EventFlushStrategy(context).onTrigger(context, AnalyticsEvent.GOTO_BACKGROUND);
        // This waits until the post arrives and the record file is deleted, or until 5 s have
        // passed.
        for (int i = 0; i < 50 && (probes.isEmpty() || !files.listRecordFiles().isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, probes.size());
        // The event arrives as text inside the post's JSON, so its txt field "1" shows up with
        // escaped quotes.
        assertTrue(probes.get(0).contains("\\\"txt\\\":\\\"1\\\""));
        assertTrue(files.listRecordFiles().isEmpty());
    }

    @Test
    public void movingBetweenActivitiesIsNoBackgroundSwitch() {
        final List<String> calls = new ArrayList<String>();
        // Only the two switch callbacks are overridden, and the test watches them.
        LifecycleMonitor monitor = new LifecycleMonitor(SessionTimeStore.getInstance(RuntimeEnvironment.getApplication()));
        // records the two switches; the other callbacks only queue up in the BufferedDispatcher
        monitor.addListener(new BufferedDispatcher() {
            @Override
            public void onVisibilityChanged(long openTs, boolean isBoot) {
                calls.add("foreground");
            }

            @Override
            public void onSessionDuration(long openTs, long closeTs, long duration) {
                calls.add("background");
            }
        });
        // The activities are built but never started, and the monitor gets the lifecycle calls
        // directly.
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();
        monitor.onActivityResumed(first);
        // Each one-second idle runs any delayed task that comes due in that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The pause and the next resume come in the same turn, so the debounced background check
        // finds an activity in front again.
        monitor.onActivityPaused(first);
        monitor.onActivityResumed(second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(calls.contains("background"));
        monitor.onActivityPaused(second);
        // With no resume after this pause, the delayed background report comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("background", calls.get(calls.size() - 1));
        // Each switch is reported once: one foreground at the start and one background at the end.
        assertEquals(1, Collections.frequency(calls, "background"));
        assertEquals(1, Collections.frequency(calls, "foreground"));
    }
}
