// Stand-in for the Adobe AIR runtime's part (and Android's, through Robolectric): it builds the app from
// the project's manifest (WifiApp.onCreate runs), gives a plain Activity as AIR's main activity, loads the
// extension class named by -Dair.extension, creates its context and calls the functions named in
// -Dair.calls in order ("Name:arg1|arg2;Name2;click:<button text>;back;broadcast:<action>;
// signin:<account>|<password>"). signin does the user's and the browser's part on the shown sign-in page
// (Robolectric's WebView loads none). After each call it lets the main looper and background work settle,
// starts the activities and services the code started, and prints status events, started components and
// the texts on screen. With -Dair.data=<folder> the app's data is carried from one run to the next, as a
// device keeps it. It is no test: AirRuntime.main runs it through JUnit only because Robolectric runs that
// way (mvn -Pair test-compile exec:exec).
package stubs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = AirRuntime.App.class)
public class AirRuntime {

    /**
     * The manifest's WifiApp, whose app data (databases, files, preferences) is carried from one run to the
     * next in the folder -Dair.data names, as a device keeps it; Robolectric starts each run with none.
     */
    public static class App extends com.ixvavia.ext.wifi.WifiApp {
        @Override
        public void onCreate() {
            copyTree(dataFolder(), getDataDir());
            super.onCreate();
        }
    }

    private static File dataFolder() {
        String folder = System.getProperty("air.data");
        return folder == null ? null : new File(folder);
    }

    private static void copyTree(File from, File to) {
        if (from == null || to == null || !from.isDirectory()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            say("app data not copied: " + e);
        }
    }

    private static final String[] SETTINGS = {"air.calls", "air.data", "wifi.collector.url", "wifi.collector.fallback.url",
            "wifi.collector.console.url", "wifi.upgrade.url", "wifi.auth.url", "wifi.auth.download.url"};

    public static void main(String[] args) {
        // Settings passed empty by the Maven profile count as not given (the code's defaults apply).
        for (String name : SETTINGS) {
            if ("".equals(System.getProperty(name))) {
                System.clearProperty(name);
            }
        }
        if (System.getProperty("robolectric.logging") == null) {
            System.setProperty("robolectric.logging", "stdout");
        }
        Result result = new JUnitCore().run(AirRuntime.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[air] run failed: " + failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private ActivityController<Activity> air;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private int toastsSeen;
    private final Set<Long> downloadsSeen = new HashSet<>();
    private final Set<Dialog> dialogsSeen = new HashSet<>();

    @org.junit.Test
    public void run() throws Exception {
        long startClock = SystemClock.uptimeMillis();
        app = RuntimeEnvironment.getApplication();
        say("application " + app.getClass().getName() + " created");
        // The device's Wi-Fi network, named as a device names it (Robolectric's default has no type name).
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        air = Robolectric.buildActivity(Activity.class).setup();
        FREContext.setRuntimeActivity(air.get());
        FREContext.setStatusEventListener((context, code, level) ->
                say("status event code=" + code + " level=" + level));

        String extensionClass = System.getProperty("air.extension", "com.ixvavia.ext.wifi.WifiExtension");
        say("loading extension " + extensionClass);
        FREExtension extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        extension.initialize();
        FREContext context = extension.createContext("");
        settle();

        String calls = System.getProperty("air.calls", "");
        for (String call : calls.split(";")) {
            if (call.trim().isEmpty()) {
                continue;
            }
            int colon = call.indexOf(':');
            String name = colon < 0 ? call.trim() : call.substring(0, colon).trim();
            String rest = colon < 0 ? null : call.substring(colon + 1);
            try {
                if ("click".equals(name)) {
                    click(rest);
                } else if ("back".equals(name)) {
                    back();
                } else if ("signin".equals(name)) {
                    String[] fields = (rest + "|").split("\\|", -1);
                    signInStep(fields[0], fields[1]);
                } else if ("broadcast".equals(name)) {
                    // The system's part: a broadcast to the app, e.g. a timer's action.
                    say("broadcast " + rest);
                    app.sendBroadcast(new Intent(rest).setPackage(app.getPackageName()));
                } else {
                    callFunction(context, name, rest == null ? new String[0] : rest.split("\\|", -1));
                }
            } catch (Throwable e) {
                say(call + " threw:");
                printThrown(e);
            }
            settle();
            printScreen();
        }

        say("leaving the app: AIR activity paused and stopped");
        air.pause().stop();
        settle();
        // The app stays in the background a while, as after leaving it: the SDKs' timers (e.g. the
        // analytics timer, 10 s after start) come due on the looper clock, then their work settles.
        while (SystemClock.uptimeMillis() - startClock < Long.getLong("air.background.ms", 15000)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            startPending();
            Thread.sleep(50);
        }
        settle();
        printScreen();
        copyTree(app.getDataDir(), dataFolder());
    }

    private void callFunction(FREContext context, String name, String[] args) throws Exception {
        say("call " + name + "(" + String.join(", ", args) + ")");
        FREFunction function = context.getFunctions().get(name);
        if (function == null) {
            say("no function " + name + " in " + context.getClass().getName());
            return;
        }
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = FREObject.newObject(args[i]);
        }
        FREObject result = function.call(context, objects);
        if (result != null) {
            say(name + " returned " + result.getAsString());
        }
    }

    /** The user taps the shown view whose text is the given one: a shown dialog's first, then the top activity's. */
    private void click(String text) {
        say("click \"" + text + "\"");
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : shownDialogs()) {
            roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(topActivity().getWindow().getDecorView());
        for (View root : roots) {
            View view = find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
            if (view != null) {
                // A text inside a clickable row or button: the tap lands on that one.
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return;
            }
        }
        say("nothing shown with text \"" + text + "\"");
    }

    /** The user signs in on the sign-in page that the top activity shows. */
    private void signInStep(String account, String password) throws IOException {
        say("signin " + account);
        WebView web = (WebView) find(topActivity().getWindow().getDecorView(), v -> v instanceof WebView);
        if (web == null) {
            say("no sign-in page shown");
            return;
        }
        say("sign-in page " + shadowOf(web).getLastLoadedUrl());
        say("the sign-in service sent the browser to " + signIn(web, account, password));
    }

    /**
     * The browser's part of a sign-in, and the user's: fetches the page that the WebView was told to load,
     * submits its form as a browser does (its action and hidden fields, the account in the text field and
     * the password in the password field), and hands the address that the service sends the browser to on
     * to the WebView's own WebViewClient, loading it there if the client leaves it. Returns that address.
     */
    public static String signIn(WebView web, String account, String password) throws IOException {
        URI page = URI.create(shadowOf(web).getLastLoadedUrl());
        String html = new String(page.toURL().openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher form = Pattern.compile("<form[^>]*>").matcher(html);
        if (!form.find()) {
            throw new IOException("no form on " + page);
        }
        StringBuilder body = new StringBuilder();
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(html);
        while (input.find()) {
            String type = attribute(input.group(1), "type");
            String value = "hidden".equals(type) ? attribute(input.group(1), "value")
                    : "password".equals(type) ? password : account;
            body.append(body.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(attribute(input.group(1), "name"), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        HttpURLConnection post = (HttpURLConnection) page.resolve(attribute(form.group(), "action")).toURL()
                .openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String location = post.getHeaderField("Location");
        if (post.getResponseCode() / 100 != 3 || location == null) {
            throw new IOException("the sign-in service answered " + post.getResponseCode() + " to the form");
        }
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location)) {
            web.loadUrl(location);
        }
        return location;
    }

    /** The value of an HTML tag's attribute given in double quotes, its character references read. */
    private static String attribute(String tag, String name) {
        Matcher value = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
        return !value.find() ? "" : value.group(1).replace("&quot;", "\"").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    /** The user presses back: on the shown dialog if any, else on the top activity. */
    private void back() {
        List<Dialog> dialogs = shownDialogs();
        if (!dialogs.isEmpty()) {
            say("back on dialog");
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else {
            say("back on " + topActivity().getClass().getName());
            topActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            topActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Runs the main looper (its clock along with real time) until nothing new happens, at most air.settle.ms. */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + Long.getLong("air.settle.ms", 5000);
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            busy |= startPending() | endFinished();
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    /** Android's part: starts the activities and services that the code asked for. */
    private boolean startPending() {
        boolean any = false;
        Intent intent;
        List<Object> starters = new ArrayList<>();
        starters.add(app);
        for (ActivityController<? extends Activity> c : started) {
            starters.add(c.get());
        }
        for (Object starter : starters) {
            while ((intent = starter == app ? shadowOf(app).getNextStartedActivity()
                    : shadowOf((Activity) starter).getNextStartedActivity()) != null) {
                any = true;
                say("started activity " + describe(intent));
                Class<? extends Activity> cls = appClass(intent, Activity.class);
                if (cls != null) {
                    try {
                        started.add(Robolectric.buildActivity(cls, intent).setup());
                    } catch (Throwable e) {
                        say(cls.getName() + " threw on start:");
                        printThrown(e);
                    }
                }
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            say("started service " + describe(intent));
            Class<? extends Service> cls = appClass(intent, Service.class);
            if (cls != null) {
                try {
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                } catch (Throwable e) {
                    say(cls.getName() + " threw on start:");
                    printThrown(e);
                }
            }
        }
        return any;
    }

    /** Activities that finished go through pause, stop and destroy, as Android does. */
    private boolean endFinished() {
        boolean any = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(started)) {
            if (c.get().isFinishing()) {
                any = true;
                started.remove(c);
                say("finished activity " + c.get().getClass().getName());
                c.pause().stop().destroy();
            }
        }
        return any;
    }

    /** The app's class that the intent names, or null (printed, not run) if it names none. */
    private <T> Class<? extends T> appClass(Intent intent, Class<T> type) {
        ComponentName component = intent.getComponent();
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            say("  not in the app: not run");
            return null;
        }
        try {
            return Class.forName(component.getClassName()).asSubclass(type);
        } catch (ClassNotFoundException | ClassCastException e) {
            say("  no " + type.getSimpleName() + " " + component.getClassName() + " in the app: not run");
            return null;
        }
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append(intent.getComponent() != null ? intent.getComponent().getClassName() : "(no component)");
        if (intent.getAction() != null) {
            sb.append(" action=").append(intent.getAction());
        }
        if (intent.getData() != null) {
            sb.append(" data=").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sb.append(" extras={");
            String sep = "";
            for (String key : extras.keySet()) {
                sb.append(sep).append(key).append('=').append(extras.get(key));
                sep = ", ";
            }
            sb.append('}');
        }
        return sb.toString();
    }

    private Activity topActivity() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).get().isFinishing()) {
                return started.get(i).get();
            }
        }
        return air.get();
    }

    private static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private void printScreen() {
        Activity top = topActivity();
        say("decor systemUiVisibility=0x" + Integer.toHexString(air.get().getWindow().getDecorView().getSystemUiVisibility()));
        say("screen " + top.getClass().getName() + ": " + texts(top.getWindow().getDecorView(), new ArrayList<>()));
        // Dialogs shown since the last look, also those already dismissed (e.g. a progress dialog).
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing() || dialogsSeen.add(dialog)) {
                dialogsSeen.add(dialog);
                say((dialog.isShowing() ? "dialog " : "dialog (closed) ") + dialog.getClass().getName() + ": "
                        + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
            }
        }
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request != null && downloadsSeen.add(id)) {
                say("download request " + shadowOf(request).getUri() + " -> " + shadowOf(request).getDestination());
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            say("toast: " + text);
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace("\n", "\\n"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The first shown view, depth first, that the test takes. */
    private static View find(View view, Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The exception and its causes, each with its frames down to this runner's. */
    private static void printThrown(Throwable e) {
        for (String prefix = ""; e != null; e = e.getCause(), prefix = "Caused by: ") {
            System.out.println(prefix + e);
            for (StackTraceElement frame : e.getStackTrace()) {
                if (frame.getClassName().startsWith(AirRuntime.class.getName())) {
                    break;
                }
                System.out.println("\tat " + frame);
            }
        }
    }

    private static void say(String line) {
        System.out.println("[air] " + line);
    }
}
