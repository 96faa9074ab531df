/*
 * Drives the upgrade SDK under Robolectric against a JDK HttpServer on 127.0.0.1. The server
 * answers /command/sec.do as the check server and /app.apk with a 20000-byte body. setUp points
 * wifi.upgrade.url at it, fakes a Wi-Fi network and a granted storage permission, and registers a
 * listener that stores each check result in checked; tearDown undoes these. Tests step the main
 * looper by hand, and awaitStarted picks up each started activity so the flow can be built screen
 * by screen. reply builds the check answer from versionCode, seq, style and processStyle.
 */
package com.elbebex.sdk.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.adobe.fre.FREObject;
import com.elbebex.auth.http.HttpClient;
import com.elbebex.sdk.upgrade.openapi.UpgradeInfo;
import com.elbebex.sdk.upgrade.openapi.UpgradeStateListener;
import com.elbebex.sdk.upgrade.openapi.WKUpgrade;
import com.elbebex.sdk.upgrade.ui.AlertActivity;
import com.elbebex.sdk.upgrade.ui.DownloadAct;
import com.elbebex.sdk.upgrade.ui.ProgressAct;
import com.elbebex.sdk.upgrade.ui.WarningAct;
import com.elbebex.sdk.upgrade.widget.LtPrgHorizontalDlg;
import com.ixvavia.ext.ixvavia.func.AutoUpdate;
import com.ixvavia.ext.wifi.func.WifiUpdate;
import com.sun.net.httpserver.HttpServer;
import com.zennora.analytics.AesEncryptor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Wire;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The upgrade jobs against a check and download server on 127.0.0.1 started by the test, with the
 * encryption of the check and the HTTPS set-up they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /** One external storage for all tests: FileProvider keeps the roots it resolved once. */
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "upgrade-test-" + ProcessHandle.current().pid());

    /**
     * Filled in setUp with i wrapped to a byte; it is served at /app.apk and supplies the md5 and
     * size of every reply.
     */
    private final byte[] apk = new byte[20000];
    private HttpServer server;
    /**
     * The answer for the next check; volatile because the server thread reads what the test thread
     * set.
     */
    private volatile String reply;
    private Application app;
    /**
     * Written by the listener when a check reports and read by the test, for example by awaitCheck
     * polling until it is non-null.
     */
    private final AtomicReference<UpgradeInfo> checked = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the SDK keeps its state in statics across tests: point it at this test's application
        UpgradeManager.init(app, UpgradeManager.getConfig());
        WKUpgrade.registUpgradeStateListener(new UpgradeStateListener() {
            @Override
            public void onCheckFinish(UpgradeInfo info) {
                checked.set(info);
            }
        });
        // external storage laid out as on a device: <root>/Download
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        // Tests share one storage directory, so a file left by an earlier test is removed first.
        new File(Environment.getExternalStoragePublicDirectory("Download"), "Wifi-2.0.0.apk").delete();
        // Every test starts on a connected Wi-Fi network unless it switches with network().
        network(ConnectivityManager.TYPE_WIFI);
        // the storage permission DialogActivity asks for is granted
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // Port 0 picks a free port, which reply and the URL property read back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/command/sec.do", exchange -> {
            // answers as the upgrade server: the form is signed with md5Key, ed carries the params
            Map<String, String> form = new TreeMap<>();
            // A TreeMap keeps the form sorted by key, so the values below join in key order.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                // Limit 2 keeps any = inside a value.
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            // The sign is taken out before the values are joined, since it is not part of what was
            // signed.
            String sign = form.remove("sign");
            String answer;
            try {
                // ed gets a second URL decode after the form decode, and its JSON must carry
                // checkPoint.
                String params = URLDecoder.decode(form.get("ed"), "UTF-8");
                // The expected sign is the MD5 of all other values, joined in key order, followed
                // by the secret; a mismatch answers retCd 1.
                if (!md5((String.join("", form.values()) + "YOUR_SECRET_3").getBytes(StandardCharsets.UTF_8)).equals(sign)) {
                    answer = "{\"retCd\":\"1\",\"retMsg\":\"bad sign\"}";
                } else {
                    // A correctly signed request gets the test's reply with the request's
                    // checkPoint copied in.
                    answer = new JSONObject(reply).put("checkPoint", new JSONObject(params).getString("checkPoint")).toString();
                }
            } catch (Exception e) {
                // Any failure while checking becomes a retCd 1 answer carrying the exception text
                // rather than a server error.
                answer = "{\"retCd\":\"1\",\"retMsg\":\"" + e + "\"}";
            }
            send(exchange, answer.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app.apk", exchange -> send(exchange, apk));
        server.start();
        // Points the upgrade check at this server's port for the current test.
        System.setProperty("wifi.upgrade.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/command/sec.do");
    }

    @After
    public void tearDown() {
        // Undoes setUp so the next test can start from a fresh server, listener and property.
        WKUpgrade.unRegistUpgradeStateListener();
        server.stop(0);
        System.clearProperty("wifi.upgrade.url");
        File download = Environment.getExternalStoragePublicDirectory("Download");
        // File.delete removes only empty directories, so the apk goes first, then Download, then
        // the storage root.
        new File(download, "Wifi-2.0.0.apk").delete();
        download.delete();
        STORAGE.delete();
    }

    @Test
    public void wifiUpdateChecksPromptsDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        // versionCode 2 is treated as newer here, while reply(1, ...) in the next test is not.
        reply = reply(2, 1, 1, 2);
        File file = new File(Environment.getExternalStoragePublicDirectory("Download"), "Wifi-2.0.0.apk");
        // Without matching signatures the downloaded apk is rejected, as the wrong-signature test
        // shows.
        allowSignature(file);

        // Starts the check flow, which first shows ProgressAct with the checking message.
        new WifiUpdate().call(null, new FREObject[0]);
        // buildActivity(...).setup() creates the activity from the started intent, which shows its
        // dialog.
        Robolectric.buildActivity(ProgressAct.class, awaitStarted(ProgressAct.class)).setup();
        assertEquals(string("wk_upgrade_toast_is_checking"),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, awaitStarted(AlertActivity.class)).setup().get();
        assertTrue(checked.get().hasNewVersion);
        assertEquals("2.0.0", WKUpgrade.getUpgradeInfo().versionName);
        assertEquals("New Wifi", ((TextView) alert.findViewById(id("wk_upgrade_title"))).getText().toString());
        String message = ((TextView) alert.findViewById(id("wk_upgrade_message"))).getText().toString();
        // The message carries the version, the size of 20000 bytes shown as 0.02M, and the body
        // text from the reply.
        assertTrue(message, message.contains("2.0.0") && message.contains("0.02M") && message.contains("Faster login"));
        alert.findViewById(id("wk_upgrade_positiveButton")).performClick();

        Robolectric.buildActivity(DownloadAct.class, awaitStarted(DownloadAct.class)).setup();
        ShadowDialog.getLatestDialog().findViewById(id("wk_upgrade_positiveButton")).performClick();
        // Confirming in DownloadAct starts the download behind a horizontal progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LtPrgHorizontalDlg);

        // The installer intent names no component, so null skips the class check.
        Intent install = awaitStarted(null);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is handed over as a content URI from the file provider under the download path.
        assertEquals("content://com.daldevo.wifi.openapi.fileprovider/download/Wifi-2.0.0.apk", install.getData().toString());
        // The file on disk must match the served body by MD5.
        assertEquals(md5(apk), Md5Utils.fileMd5(file));
    }

    @Test
    public void autoUpdateRunsTheSameCheckAndANotNewerVersionOnlyToasts() throws Exception {
        // versionCode 1 is not newer, so the check ends in a toast and starts no activity.
        reply = reply(1, 1, 1, 2);

        new AutoUpdate().call(null, new FREObject[0]);
        Robolectric.buildActivity(ProgressAct.class, awaitStarted(ProgressAct.class)).setup();
        // Nothing follows ProgressAct here, so the test waits on the listener instead of
        // awaitStarted.
        awaitCheck();

        assertEquals(string("wk_upgrade_toast_no_new_version"), ShadowToast.getTextOfLatestToast());
        assertFalse(checked.get().hasNewVersion);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void strategyOrderBitsPickTheFirstStep() throws Exception {
        // {seq, style, first screen}: order 1 alerts first, order 0 downloads first, style 0 skips the alert
        Object[][] cases = {{1, 1, AlertActivity.class}, {0, 1, DownloadAct.class}, {1, 0, DownloadAct.class}};
        for (Object[] c : cases) {
            // processStyle stays 2 and versionCode 2 in every case; only seq and style vary.
            reply = reply(2, (Integer) c[0], (Integer) c[1], 2);
            WKUpgrade.checkUpgrade();
            awaitStarted((Class<?>) c[2]);
        }
    }

    @Test
    public void onAMobileNetworkTheDownloadWarnsFirstAndEndsThroughTheCompletionBroadcast() throws Exception {
        // On a mobile network this reply brings up WarningAct first, and confirming it must still
        // end in the installer intent.
        network(ConnectivityManager.TYPE_MOBILE);
        reply = reply(2, 2, 1, 1);
        allowSignature(new File(Environment.getExternalStoragePublicDirectory("Download"), "Wifi-2.0.0.apk"));

        WKUpgrade.checkUpgrade();
        Robolectric.buildActivity(WarningAct.class, awaitStarted(WarningAct.class)).setup();
        ShadowDialog.getLatestDialog().findViewById(id("wk_upgrade_positiveButton")).performClick();

        assertEquals(Intent.ACTION_VIEW, awaitStarted(null).getAction());
    }

    @Test
    public void aForcedUpgradeCannotBeDismissed() throws Exception {
        // With style 2 the upgrade is forced: no negative button, back is consumed, and confirming
        // keeps the alert open while DownloadAct starts.
        reply = reply(2, 1, 2, 2);
        WKUpgrade.checkUpgrade();
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, awaitStarted(AlertActivity.class)).setup().get();

        assertTrue(WKUpgrade.getUpgradeInfo().isForceUpgrade);
        assertEquals(View.GONE, alert.findViewById(id("wk_upgrade_negativeButton")).getVisibility());
        // A true return means back was handled, so the alert is not closed by it.
        assertTrue(alert.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        alert.findViewById(id("wk_upgrade_positiveButton")).performClick();
        assertFalse(alert.isFinishing());
        assertEquals(DownloadAct.class.getName(), awaitStarted(DownloadAct.class).getComponent().getClassName());
    }

    @Test
    public void aWrongMd5OrSignatureIsRejectedAndTheFileDeleted() throws Exception {
        reply = reply(2, 1, 1, 2);
        WKUpgrade.checkUpgrade();
        awaitStarted(AlertActivity.class);
        File file = new File(Environment.getExternalStoragePublicDirectory("Download"), "Wifi-2.0.0.apk");
        // Packs 1, 1 and 2 at bit shifts 0, 3 and 6: 1 + 8 + 128 = 137.
        int type = 1 | (1 << 3) | (2 << 6);

        // The wrong bytes fail the MD5 check; the real apk matches the MD5 but, without
        // allowSignature, fails on signature.
        for (byte[] content : new byte[][]{"not the apk".getBytes(), apk}) {
            write(file, content);
            // Reset so the toast read afterwards comes from this run.
            ShadowToast.reset();
            new InstallStrategy(type, "init").execute();
            assertEquals(string("wk_upgrade_act_down_notify_verify_failed"), ShadowToast.getTextOfLatestToast());
            assertFalse(file.exists());
        }
        // Neither run reaches the installer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aCheckAlreadyRunningOnlyToasts() throws Exception {
        reply = reply(1, 1, 1, 2);
        WKUpgrade.checkUpgrade();

        // A second check while the first is still running returns 1 and shows the checking toast
        // instead of starting again.
        assertEquals(1, UpgradeManager.getInstance().checkUpgrade("init", true));
        assertEquals(string("wk_upgrade_toast_is_checking"), ShadowToast.getTextOfLatestToast());
        awaitCheck();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noNetworkAndNoServerEachGiveTheirToast() throws Exception {
        // With no active network the check fails at once with the no-network toast, and the
        // listener still receives a result with no new version.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new WifiUpdate().call(null, new FREObject[0]);
        assertEquals(string("wk_upgrade_toast_no_network"), ShadowToast.getTextOfLatestToast());
        assertFalse(checked.get().hasNewVersion);
        assertNull(shadowOf(app).getNextStartedActivity());

        network(ConnectivityManager.TYPE_WIFI);
        // The network is up but the server is gone, so the request fails and the check-network
        // toast appears.
        server.stop(0);
        // Cleared so awaitCheck waits for this second check.
        checked.set(null);
        new WifiUpdate().call(null, new FREObject[0]);
        Robolectric.buildActivity(ProgressAct.class, awaitStarted(ProgressAct.class)).setup();
        awaitCheck();
        assertEquals(string("wk_upgrade_toast_check_network"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadClosesItsProgressDialogAndActivity() throws Exception {
        // No context is registered for /missing.apk, so the JDK server answers 404; seq 0 goes
        // straight to DownloadAct.
        reply = new JSONObject(reply(2, 0, 1, 2)).put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk").toString();
        WKUpgrade.checkUpgrade();
        DownloadAct act = Robolectric.buildActivity(DownloadAct.class, awaitStarted(DownloadAct.class)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(id("wk_upgrade_positiveButton")).performClick();

        // Up to 1000 rounds of idling and 10 ms sleep, about ten seconds, for the failed download
        // to finish the activity.
        for (int i = 0; i < 1000 && !act.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(act.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void initFromAnActivityKeepsTheApplication() {
        // Resets the guard so init runs again, this time with an activity as its context.
        ReflectionHelpers.setStaticField(UpgradeSdk.class, "initialized", false);
        UpgradeSdk.init(Robolectric.buildActivity(android.app.Activity.class).get(), UpgradeManager.getConfig());
        // The SDK must keep the application, not the activity it was given.
        assertSame(app, UpgradeManager.getContext());
    }

    @Test
    public void nonAsciiTextIsEncryptedInWholeBlocks() throws Exception {
        String key = "0123456789abcdef";
        // Both encryptors must round-trip a non-ASCII string; é takes two UTF-8 bytes, so Café is
        // 4 chars but 5 bytes.
        assertEquals("Café", Wire.aesDecrypt(AesUtils.encryptAes("Café", key, key), key, key));
        assertEquals("Café", Wire.aesDecrypt(AesEncryptor.encryptAes("Café", key, key), key, key));
    }

    @Test
    public void httpsRequestsLeaveTheProcessWideDefaultsAlone() throws Exception {
        // The process-wide defaults are captured first so they can be compared by identity
        // afterwards.
        SSLContext context = SSLContext.getDefault();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // a closed port: the connection is set up, then refused
        int port;
        // Binds a free loopback port and closes it at once, leaving a port number with nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String url = "https://127.0.0.1:" + port + "/command/sec.do";
        try {
            // The refused connection throws here; only the effect on the defaults is checked.
            HttpRequest.fetchWithHost(url, "a=1", null);
        } catch (Exception expected) {
        }
        // Called without a catch, so postString must return normally on the refused connection or
        // the test fails.
        new HttpClient(url).postString("a=1");
        // assertSame requires the very same objects to remain installed, not just equal ones.
        assertSame(context, SSLContext.getDefault());
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    /**
     * versionName is derived as versionCode plus .0.0, so 2 gives 2.0.0, matching the
     * Wifi-2.0.0.apk file the tests check; md5 and size always describe apk.
     */
    private String reply(int versionCode, int seq, int style, int processStyle) throws Exception {
        return new JSONObject().put("retCd", "0").put("retMsg", "").put("versionCode", versionCode)
                .put("versionName", versionCode + ".0.0").put("md5", md5(apk)).put("size", apk.length)
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk")
                .put("seq", seq).put("style", style).put("processStyle", processStyle)
                .put("upgradeTitle", "New Wifi").put("upgradeBody", "Faster login")
                .put("confirmTitle", "Update").put("cancelTitle", "Later").toString();
    }

    /** The installed app and the downloaded file carry the same signing certificate. */
    private void allowSignature(File file) {
        // Any fixed bytes work; what counts is that both packages get the same array.
        Signature[] signatures = {new Signature(new byte[]{1, 2, 3})};
        // Set directly on the installed package's info, so the app's own signatures read back as
        // this array.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = signatures;
        // Registers the archive info for the file's path, so reading the downloaded apk's
        // signatures finds the same array.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
    }

    private void network(int type) {
        // A connected network of the given type, marked available.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until an activity is started; with a class, it must be that one. */
    private Intent awaitStarted(Class<?> activity) throws InterruptedException {
        // At most 1000 rounds of idling and 10 ms sleep, about ten seconds, giving background work
        // time to post back to the main thread.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                if (activity != null) {
                    assertEquals(activity.getName(), intent.getComponent().getClassName());
                }
                return intent;
            }
            Thread.sleep(10);
        }
        // The latest toast is included to show how the flow ended when no screen came.
        throw new AssertionError("nothing started, latest toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper until the check has reported and its handler has run. */
    private void awaitCheck() throws InterruptedException {
        for (int i = 0; i < 1000 && checked.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the result, so work the result handler posted also runs before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked.get() != null);
    }

    private String string(String name) {
        return ResourceUtils.getString(name, app);
    }

    private int id(String name) {
        return ResourceUtils.getViewId(name, app);
    }

    private static void write(File file, byte[] content) throws Exception {
        // Creates Download if it is missing, so the write does not fail on a fresh storage root.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    private static String md5(byte[] data) throws Exception {
        // The hex text produced here is compared with the reply's md5 and with Md5Utils.fileMd5.
        return HexUtils.bytesToHex(MessageDigest.getInstance("MD5").digest(data));
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        // The length is known in advance, so the body goes out with a fixed Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
