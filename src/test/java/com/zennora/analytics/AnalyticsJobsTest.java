/*
 * End-to-end tests of the analytics SDK against one HTTP collector shared by the whole class. The
 * collector parses every form-encoded POST into a map and adds it to posts, or answers 503 while
 * down is set. Its URL reaches the SDK through the wifi.collector.url property. Tests feed events
 * through WifiReport, WKData and WKDataExt, activity lifecycle steps, the remote agent service or
 * the agent itself. They then poll posts with findEvent and awaitEvent, which advance the main
 * looper and force uploads.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREObject;
import com.ixvavia.ext.wifi.func.WifiReport;
import com.sun.net.httpserver.HttpServer;
import com.zennora.openapi.data.WKData;
import com.zennora.openapi.data.WKDataExt;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Each job end to end, through the code as the app joins it (WifiApp -> WKConfig.init ->
 * WkAnalyticsAgent), up to a collector on 127.0.0.1. The SDK is process-wide and binds to the
 * first Application of its process: this class gets a process (sandbox) of its own through its
 * Config, and the AIR activity test runs first. The posts are collected across the tests and each
 * test looks for its own events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixvavia.ext.wifi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalyticsJobsTest {
    /**
     * A copy-on-write list, because the server's thread adds posts while test threads iterate over
     * them.
     */
    static final List<Map<String, String>> posts = new CopyOnWriteArrayList<Map<String, String>>();
    /**
     * Volatile so that the server's thread sees the flag as soon as a test changes it.
     */
    static volatile boolean down;
    static HttpServer server;

    @BeforeClass
    public static void startCollector() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<String, String>();
            // Splits the body on "&" and each pair on the first "=", URL-decoding both sides. A
            // pair without "=" gets an empty value, so "a=1&b" gives {a=1, b=""}.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            // This reply is sent only while the collector is up; a down collector answers 503 and
            // writes no body.
            byte[] reply = "{\"retCd\":\"0\"}".getBytes(StandardCharsets.UTF_8);
            if (down) {
                exchange.sendResponseHeaders(503, 0);
            } else {
                posts.add(form);
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        // Set only after start, so the chosen port is known and the SDK posts to this collector's
        // /collect path.
        System.setProperty("wifi.collector.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/collect");
    }

    @AfterClass
    public static void stopCollector() {
        System.clearProperty("wifi.collector.url");
        server.stop(0);
    }

    static void report(String cmd, String values) throws Exception {
        // WifiReport is called with a null context; only its two string arguments are used here.
        new WifiReport().call(null, new FREObject[]{FREObject.newObject(cmd), FREObject.newObject(values)});
    }

    static void settle(int ms) throws InterruptedException {
        // Runs ms/100 rounds. Each round advances the main looper clock by 100 ms and sleeps 50 ms
        // of real time so background threads can progress; for example, settle(200) runs two
        // rounds.
        for (int i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The ext of the first uploaded event with this funId, or null. */
    static JSONObject findEvent(String funId) throws Exception {
        for (Map<String, String> form : posts) {
            // Only forms with dcType 005034 carry event batches; other uploads, such as the 005035
            // app list, are skipped.
            if (!"005034".equals(form.get("dcType"))) {
                continue;
            }
            JSONArray msg = new JSONArray(form.get("msg"));
            for (int i = 0; i < msg.length(); i++) {
                JSONObject event = msg.getJSONObject(i);
                if (funId.equals(event.getString("funId"))) {
                    // An event without ext gives an empty object, so a found event never returns
                    // null.
                    return new JSONObject(event.optString("ext", "{}"));
                }
            }
        }
        return null;
    }

    /**
     * Waits for the upload that recording or the test's own step triggers; the store keeps what a
     * trigger misses (its write is asynchronous) for the next one, so after a while the user
     * leaves the app (GOTO_BACKGROUND), as Robolectric stops the timer thread between tests.
     */
    static JSONObject awaitEvent(String funId) throws Exception {
        // Up to 100 rounds of 200 ms looper time. On rounds 19, 39, 59, 79 and 99 it forces a
        // background trigger, five in all, before failing.
        for (int i = 0; i < 100; i++) {
            JSONObject ext = findEvent(funId);
            if (ext != null) {
                return ext;
            }
            if (i % 20 == 19) {
                AnalyticsAgent.getInstance(RuntimeEnvironment.getApplication()).getTrigger().onGotoBackground();
            }
            settle(200);
        }
        throw new AssertionError(funId + " never reached the collector");
    }

    @Test
    public void reportedEventReachesCollector() throws Exception {
        report("event", "level_up");
        JSONObject ext = awaitEvent("level_up");
        assertNotNull(ext);
        // Reads the first post collected in the whole class, which need not be the one carrying
        // level_up.
        Map<String, String> form = posts.get(0);
        assertEquals("YOUR_APP_ID", form.get("appId"));
        assertEquals("air_demo", form.get("chanId"));
    }

    @Test
    public void reportedRegisterCarriesUidAndProvider() throws Exception {
        report("register", "player1,google");
        JSONObject ext = awaitEvent("$register");
        assertEquals("player1", ext.getString("$uid"));
        assertEquals("google", ext.getString("provider"));
    }

    @Test
    public void a_airActivityStartAndStopGivePageAndSessionEvents() throws Exception {
        // Settling between start and stop leaves looper time between them, which the page-end and
        // app-duration events report as dur.
        ActivityController<Activity> air = Robolectric.buildActivity(Activity.class).setup();
        settle(1000);
        air.pause().stop();
        settle(1000);
        assertEquals("android.app.Activity", awaitEvent("$auto_page_s").getString("page"));
        assertEquals("android.app.Activity", awaitEvent("sessions").getString("page"));
        assertTrue(awaitEvent("$auto_page_e").has("dur"));
        assertTrue(awaitEvent("$app_dur").has("dur"));
    }

    @Test
    public void installedAppListIsItsOwnUpload() throws Exception {
        // a timer tick, as TriggerDispatcher raises it
        AnalyticsAgent.getInstance(RuntimeEnvironment.getApplication()).onEvents(EnumSet.of(AnalyticsEvent.MAX_DELAY));
        // Polls like awaitEvent but looks for a 005035 upload, checking only the first entry of
        // its list, and forces no background trigger.
        for (int i = 0; i < 100; i++) {
            for (Map<String, String> form : posts) {
                if ("005035".equals(form.get("dcType"))) {
                    JSONObject app = new JSONArray(form.get("msg")).getJSONObject(0);
                    assertEquals("com.daldevo.wifi", app.getString("pkgName"));
                    return;
                }
            }
            settle(200);
        }
        throw new AssertionError("no app list upload");
    }

    @Test
    public void dailyPingIsSent() throws Exception {
        // This test sends nothing itself; the daily ping must reach the collector through the
        // SDK's own uploads.
        assertEquals("1", awaitEvent("dcdau").getString("rt"));
    }

    @Test
    public void payAndItemCallsAndPageCallsReachCollector() throws Exception {
        // Only o1 is started, with 6.0, Alipay and 1. The assertions below expect these values on
        // $paysuccess, with Alipay sent as source "2".
        WKDataExt.onPayStart("o1", 6.0, "CNY", WKDataExt.PaySource.Alipay, 1);
        WKDataExt.onPaySuccess("o1");
        WKDataExt.onPayCancel("o2");
        WKDataExt.onPayError("o3", "timeout");
        WKDataExt.onCharge(6.0);
        WKDataExt.onReward(10, "quest");
        WKDataExt.onPurchase("sword", 1, 100);
        WKDataExt.onUse("potion", 2);
        WKData.onPageStart("shop");
        WKData.onPageEnd("shop");
        JSONObject paid = awaitEvent("$paysuccess");
        assertEquals("6.0", paid.getString("cash"));
        assertEquals("2", paid.getString("source"));
        assertEquals("1", paid.getString("number"));
        assertEquals("o2", awaitEvent("$paycancel").getString("orderId"));
        assertEquals("timeout", awaitEvent("$payerror").getString("label"));
        assertEquals("6.0", awaitEvent("$charge").getString("amount"));
        assertEquals("quest", awaitEvent("$reward").getString("reason"));
        assertEquals("sword", awaitEvent("$purchase").getString("item"));
        assertEquals("2", awaitEvent("$use").getString("number"));
        assertEquals("shop", awaitEvent("pages").getString("page"));
        assertTrue(awaitEvent("pagee").has("dur"));
    }

    @Test
    public void otherProcessCallsReachMainTrackerThroughService() throws Exception {
        // Obtains the agent the way another process would, wrapping the binder from the service's
        // onBind with Stub.asInterface.
        RemoteAgentInterface agent = RemoteAgentInterface.Stub.asInterface(
                Robolectric.buildService(WkMultiProcessAgentService.class).create().get().onBind(new Intent()));
        Map<String, String> values = new HashMap<String, String>();
        values.put("from", "push");
        agent.recordEvent(true, "remote_evt", values, System.currentTimeMillis(), -1L);
        assertEquals("push", awaitEvent("remote_evt").getString("from"));
    }

    @Test
    public void eventsStayStoredWhileCollectorIsDownAndGoOutLater() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The finally block clears down even when an assertion fails, so later tests reach a
        // working collector.
        down = true;
        try {
            report("event", "boss_beaten");
            // Three seconds of settling gives the SDK 30 rounds to try the upload while the
            // collector refuses.
            settle(3000);
            assertNull(findEvent("boss_beaten"));
            boolean stored = false;
            // While uploads fail, the event must still be held in CacheManager's store.
            for (EventData event : CacheManager.getInstance().getEvents(context)) {
                stored |= "boss_beaten".equals(event.funId);
            }
            assertTrue(stored);
        } finally {
            down = false;
        }
        // next trigger, e.g. leaving the app
        AnalyticsAgent.getInstance(context).getTrigger().onGotoBackground();
        // With the collector up again, awaitEvent's polling and forced triggers must deliver the
        // stored event.
        assertNotNull(awaitEvent("boss_beaten"));
    }
}
