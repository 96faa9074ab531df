/*
 * Drives the whole sign-in flow against a local HTTP sign-in stub. setUp starts SignInServer and
 * points the wifi.auth.url system property at its /auth path. WifiLogin then starts
 * H5AuthActivity, which loads that page in a WebView. The test signs in through the page or backs
 * out, then hands the intent the screen started to WifiActivity, whose status events are recorded.
 * tearDown stops the server and clears the property and the listener, so later tests see neither.
 */
package com.ixvavia.ext.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.elbebex.auth.app.H5AuthActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.auth.SignInServer;
import stubs.example.AirRuntime;

@RunWith(RobolectricTestRunner.class)
public class WifiLoginTest {
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String authUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back from the
        // server's address.
        server = SignInServer.start(0);
        authUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
        System.setProperty("wifi.auth.url", authUrl);
        FREContext.setStatusEventListener((context, code, level) -> events.add(code + " " + level));
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("wifi.auth.url");
        FREContext.setStatusEventListener(null);
    }

    /** WifiLogin opens the H5 sign-in screen on the sign-in service's page for this app. */
    private H5AuthActivity login() throws Exception {
        Activity air = Robolectric.buildActivity(Activity.class).setup().get();
        FREContext.setRuntimeActivity(air);
        FREContext context = new WifiExtension().createContext("");
        context.getFunctions().get("WifiLogin").call(context, new FREObject[0]);
        // The intent WifiLogin started from the runtime activity must target the H5 sign-in
        // screen; it is then used to build that screen.
        Intent intent = shadowOf(air).getNextStartedActivity();
        assertEquals(H5AuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(H5AuthActivity.class, intent).setup().get();
    }

    /** Hands the result intent that the sign-in screen sent on to WifiActivity, as Android would. */
    private void deliverResult(H5AuthActivity h5) {
        // The sign-in screen must already be finishing after it has sent its result.
        assertTrue(h5.isFinishing());
        Intent result = shadowOf(h5).getNextStartedActivity();
        assertEquals(WifiActivity.class.getName(), result.getComponent().getClassName());
        Robolectric.buildActivity(WifiActivity.class, result).create();
    }

    private static WebView webView(H5AuthActivity h5) {
        // Walks the screen's view tree: the first child of the content view, then that child's
        // second child as the WebView. This breaks if that layout order changes.
        ViewGroup author = (ViewGroup) ((ViewGroup) h5.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) author.getChildAt(1);
    }

    @Test
    public void signInOnTheStandInGivesTheGameLoginSuccWithItsToken() throws Exception {
        H5AuthActivity h5 = login();
        WebView web = webView(h5);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The URL is passed as the assertion message, so a failure shows the page actually loaded.
        assertTrue(page.toString(), page.toString().startsWith(authUrl + "?"));
        assertEquals("YOUR_APP_ID", page.getQueryParameter("appId"));

        // The returned location is the address the page went to after signing in; its token query
        // parameter is what the game must receive.
        String location = AirRuntime.signIn(web, "alice", "secret");
        deliverResult(h5);

        String token = Uri.parse(location).getQueryParameter("token");
        // More than ten characters is the length WifiActivity needs to report success.
        assertTrue(token, token.length() > 10);
        assertEquals(List.of("login_succ " + token), events);
    }

    @Test
    public void refusedSignInGivesLoginFail1001() throws Exception {
        H5AuthActivity h5 = login();
        // An empty password makes the stub refuse the sign-in.
        AirRuntime.signIn(webView(h5), "alice", "");
        deliverResult(h5);
        assertEquals(List.of("login_fail 1001"), events);
    }

    @Test
    public void backingOutGivesLoginFail1005() throws Exception {
        H5AuthActivity h5 = login();
        // Both halves of a back key press are sent, as a real press delivers them.
        h5.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        h5.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        deliverResult(h5);
        assertEquals(List.of("login_fail 1005"), events);
    }
}
