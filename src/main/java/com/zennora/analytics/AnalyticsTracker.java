/*
 * Routes page and event tracking either into local recording or, outside the main process, to
 * MultiProcessAgent. init must run first. In the main process it reloads the event sequence,
 * registers recorders, uploaders and trackers with the AnalyticsAgent dispatcher for the
 * AnalyticsEvent kinds each handles, attaches an AppLifecycleListener to ActivityLifecycleMonitor
 * and starts the dispatcher. Until initialized is true, onPageStart, onPageEnd, onEvent and
 * recordEvent log an error and return. Local events go through recordEvent to EventRecorder with
 * the current session id, then notify the dispatcher's trigger. trackPage and trackPageEnd share
 * currentPage and pageStartTime to link consecutive pages and to measure time spent on a page.
 */
package com.zennora.analytics;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * In the main process this records events locally. In other processes every call is forwarded
 * through MultiProcessAgent, or only a warning is logged when the multi-process service is not declared.
 */
class AnalyticsTracker {
    /**
     * Set only after a successful init. In a non-main process without the multi-process service it
     * stays false, so later calls keep logging the not-initialized error and init can run again.
     */
    private boolean initialized = false;
    private Context appContext;
    /**
     * Assigned only by a main-process init, so it is null before init and in every other process;
     * trackPage and trackPageEnd test it before touching the trigger.
     */
    private AnalyticsAgent dispatcher;
    private SessionManager session = SessionManager.getInstance();
    /**
     * Name of the page last opened by trackPage, or empty when none is open; trackPageEnd clears
     * it only when the ended page matches.
     */
    private AtomicReference<String> currentPage = new AtomicReference<>("");
    /**
     * Start time of currentPage, reset to -1 when trackPageEnd closes that page.
     */
    private AtomicLong pageStartTime = new AtomicLong();
    /**
     * Lets the first main-process onPageStart fire onFirstActivityStart exactly once; the check
     * and reset both run inside the synchronized onPageStart.
     */
    private AtomicBoolean firstResume = new AtomicBoolean(true);


    /**
     * Synchronized together with the initialized check, so two concurrent calls cannot both run
     * setup. appId, appKey, appChannel, uuid and versionCode are not read in this method.
     */
    synchronized void init(Application application, String appId, String appKey, String appChannel, String uuid, String versionCode) {
        if (initialized) {
            Log.w("WKData", "already initialized");
            return;
        }

        Context applicationContext = application.getApplicationContext();
        this.appContext = applicationContext;

        // Other processes get only the MultiProcessAgent bridge; nothing below, dispatcher
        // included, is set up for them.
        if (!AgentHelper.isMainProcess(applicationContext)) {

            if (AgentHelper.hasMultiProcessService(applicationContext)) {
                MultiProcessAgent.initAgent(applicationContext);
                initialized = true;
            } else {
                warnNotConfigured();
            }
            return;
        }

        dispatcher = AnalyticsAgent.getInstance(applicationContext);

        CommonParams.getInstance().setContext(applicationContext);

        if (AgentHelper.isMainProcess(applicationContext)) {

            AgentHelper.initMainProcess(applicationContext);
        }

        EventSeqGenerator generator = EventSeqGenerator.getInstance();
        generator.reloadSeq(applicationContext);

        EventDispatcher dispatch = EventDispatcher.getInstance(applicationContext);
        // Each register call subscribes a component to the AnalyticsEvent kinds in its set. The
        // dispatcher, recorder and flush strategy get most lifecycle and network kinds, while the
        // optional components below get narrower sets.
        dispatcher.register(dispatch, EnumSet.of(AnalyticsEvent.MAX_COUNT, AnalyticsEvent.SCREEN_OFF, AnalyticsEvent.SCREEN_ON,
                AnalyticsEvent.PROCESS_START, AnalyticsEvent.START_DELAY_3_SECONDS, AnalyticsEvent.SCREEN_ON_3_SECONDS,
                AnalyticsEvent.GOTO_BACKGROUND, AnalyticsEvent.NETWORK_CONNECT, AnalyticsEvent.ACTIVITY_DESTROY));

        EventRecorder recorder = EventRecorder.getInstance(applicationContext);
        dispatcher.register(recorder, EnumSet.of(AnalyticsEvent.MAX_DELAY, AnalyticsEvent.MAX_COUNT, AnalyticsEvent.SCREEN_OFF,
                AnalyticsEvent.START_DELAY_3_SECONDS, AnalyticsEvent.SCREEN_ON_3_SECONDS,
                AnalyticsEvent.GOTO_BACKGROUND, AnalyticsEvent.NETWORK_CONNECT, AnalyticsEvent.ACTIVITY_DESTROY));

        EventFlushStrategy flushStrategy = new EventFlushStrategy(applicationContext);
        dispatcher.register(flushStrategy, EnumSet.of(AnalyticsEvent.MAX_DELAY, AnalyticsEvent.MAX_COUNT, AnalyticsEvent.SCREEN_OFF,
                AnalyticsEvent.START_DELAY_3_SECONDS, AnalyticsEvent.SCREEN_ON_3_SECONDS,
                AnalyticsEvent.GOTO_BACKGROUND, AnalyticsEvent.NETWORK_CONNECT, AnalyticsEvent.ACTIVITY_DESTROY));

        session.init(applicationContext);

        // Each SdkConfig flag gates one optional component, which is initialized before it is
        // registered.
        if (SdkConfig.uploadEnabled) {
            AppListManager manager = AppListManager.getInstance();
            manager.init(applicationContext);
            dispatcher.register(manager, EnumSet.of(AnalyticsEvent.MAX_DELAY));

            dispatcher.register(manager.getUploadTask(), EnumSet.of(AnalyticsEvent.MAX_COUNT));
        }

        if (SdkConfig.storeEnabled) {
            ScreenStateTracker screenStateTracker = ScreenStateTracker.getInstance();
            screenStateTracker.init(applicationContext);
            dispatcher.register(screenStateTracker, EnumSet.of(AnalyticsEvent.MAX_DELAY));
        }
        if (SdkConfig.sampleEnabled) {

            NetworkTracker networkTracker = NetworkTracker.getInstance();
            networkTracker.init(applicationContext);
            dispatcher.register(networkTracker, EnumSet.of(AnalyticsEvent.START_DELAY_3_SECONDS, AnalyticsEvent.ACTIVITY_DESTROY));
        }
        if (SdkConfig.cacheEnabled) {
            DcdauRecorder recorder1 = DcdauRecorder.getInstance();
            recorder1.init(applicationContext);
            dispatcher.register(recorder1, EnumSet.of(AnalyticsEvent.PROCESS_START, AnalyticsEvent.MAX_DELAY,
                    AnalyticsEvent.NETWORK_CONNECT, AnalyticsEvent.SCREEN_ON, AnalyticsEvent.SCREEN_OFF,
                    AnalyticsEvent.GOTO_BACKGROUND, AnalyticsEvent.ACTIVITY_DESTROY));
        }
        // Registered whatever the flags say, and only for PROCESS_START.
        dispatcher.register(new AppUpdateReporter(applicationContext), EnumSet.of(AnalyticsEvent.PROCESS_START));

        ActivityLifecycleMonitor.init(application);

        DebugEventBridge bridge = DebugEventBridge.getInstance();
        bridge.checkProvider(application);

        // Set before the lifecycle listener is attached, because its callbacks go through onEvent,
        // onPageStart and onPageEnd, which drop all work while initialized is false.
        initialized = true;

        AppLifecycleListener listener = new AppLifecycleListener(applicationContext);
        ActivityLifecycleMonitor.getInstance().addListener(listener);

        // Started last, after every component has been registered.
        dispatcher.start();
    }

    /**
     * Turns ActivityLifecycleMonitor callbacks into recorded events and trigger notifications; the
     * recording callbacks hand their work to TaskExecutor as SafeRunnable tasks.
     */
    class AppLifecycleListener implements LifecycleListener {

        private Context context;

        AppLifecycleListener(Context context) {
            this.context = context;
        }

        /**
         * Visibility changes are ignored.
         */
        @Override
        public void onVisibilityChanged(long time, boolean visible) {

        }

        /**
         * Records "$app_dur" with dur = end - start, so start 1000 and end 6000 give dur 5000. The
         * event's sequence is the wall-clock time at recording, and afterwards the trigger is told
         * the app went to background.
         */
        @Override
        public void onSessionDuration(final long start, final long end, long duration) {
            TaskExecutor.execute(new SafeRunnable() {
                @Override
                public void execute() {
                    Map<String, String> values = new HashMap<>(4);
                    values.put("dur", "" + (end - start));
                    values.put("start", "" + start);
                    values.put("end", "" + end);
                    String session = SessionManager.getInstance().getSessionId();
                    long sequence = System.currentTimeMillis();
                    EventRecorder.getInstance(context).recordEvent("$app_dur", values, session, sequence);

                    dispatcher.getTrigger().onGotoBackground();
                }
            });
        }

        /**
         * Same "$app_dur" payload as onSessionDuration plus is_abnormal=1, without the background
         * notification.
         */
        @Override
        public void onActiveDuration(final long start, final long end, long duration) {
            TaskExecutor.execute(new SafeRunnable() {
                @Override
                public void execute() {
                    Map<String, String> values = new HashMap<>(4);
                    values.put("dur", "" + (end - start));
                    values.put("start", "" + start);
                    values.put("end", "" + end);
                    values.put("is_abnormal", "1");
                    String session = AnalyticsTracker.this.session.getSessionId();
                    long sequence = System.currentTimeMillis();
                    EventRecorder.getInstance(context).recordEvent("$app_dur", values, session, sequence);
                }
            });
        }

        /**
         * Logs "$auto_page_s" with time in the sequence slot and duration -1, so no dur is added,
         * then opens the page in the session through onPageStart.
         */
        @Override
        public void onPageEvent(final String page, final int layers, final long time) {
            TaskExecutor.execute(new SafeRunnable() {
                @Override
                public void execute() {
                    Map<String, String> values = new HashMap<>(1);
                    values.put("page", page);
                    AnalyticsTracker.this.onEvent(false, "$auto_page_s", values, time, -1L);
                    AnalyticsTracker.this.onPageStart(page, layers, time);
                }
            });
        }

        /**
         * Closes the page first via onPageEnd, using start as its time. Then it logs
         * "$auto_page_e" with end in the sequence slot and time as both the dur value and the
         * duration; when time is positive, recordEvent rewrites dur with that same value.
         */
        @Override
        public void onPageDetail(final String page, final int layers, final long start, final long end, final long time) {
            TaskExecutor.execute(new SafeRunnable() {
                @Override
                public void execute() {
                    AnalyticsTracker.this.onPageEnd(page, layers, start);
                    Map<String, String> values = new HashMap<>(3);
                    values.put("page", page);
                    values.put("dur", "" + time);
                    values.put("start", "" + start);
                    AnalyticsTracker.this.onEvent(false, "$auto_page_e", values, end, time);
                }
            });
        }

        /**
         * Ignores eventId and ret and only fires the trigger's onActivityDestroy.
         */
        @Override
        public void onEvent(final String eventId, final int ret) {
            dispatcher.getTrigger().onActivityDestroy();
        }
    }

    /**
     * Only logs; each caller still has to return on its own.
     */
    private void checkInitialized() {
        if (!initialized) {
            Log.e("WKData", "WkAnalyticsAgent or WkMultiProcessAgent has not initialized!!！\n Main process should initialize with WkAnalyticsAgent.startWithConfigure, non-main process should initialize with WkMultiProcessAgent.startWithContext. ");
        }
    }

    private void warnNotConfigured() {
        Log.w("WKData", "WkMultiProcessAgentService not config in manifest for non-main process!!!");
    }

    /**
     * Empty names are dropped before the init check, so they log nothing.
     */
    synchronized void onPageStart(String pageName, int layers, long time) {
        try {

            if (TextUtils.isEmpty(pageName)) {
                return;
            }

            if (!initialized) {
                checkInitialized();
                return;
            }

            if (!AgentHelper.isMainProcess(appContext)) {

                if (AgentHelper.hasMultiProcessService(appContext)) {
                    MultiProcessAgent.recordEvent(pageName, layers, time);
                } else {
                    warnNotConfigured();
                }
                return;
            }

            if (firstResume.get()) {
                dispatcher.getTrigger().onFirstActivityStart();
                firstResume.set(false);
            }

            session.onPageStart(pageName, layers, time);

            dispatcher.getTrigger().onPageStart();
        } catch (Throwable e) {
            // Catching Throwable keeps every failure, errors included, inside tracking, so the
            // caller never sees it.
            Logs.error(e);
        }
    }

    /**
     * Unlike onPageStart, this does not filter out an empty pageName.
     */
    synchronized void onPageEnd(String pageName, int layers, long time) {
        try {
            if (!initialized) {
                checkInitialized();
                return;
            }

            if (!AgentHelper.isMainProcess(appContext)) {

                if (AgentHelper.hasMultiProcessService(appContext)) {
                    MultiProcessAgent.recordValue(pageName, layers, time);
                } else {
                    warnNotConfigured();
                }
                return;
            }

            session.onPageEnd(pageName, layers, time);

            dispatcher.getTrigger().onPageEnd();
        } catch (Throwable e) {
            Logs.error(e);
        }
    }

    /**
     * Example: trackPage("A", 100) then trackPage("B", 200) records "pages" for B with pre=A and
     * leaves B current with start 200. The shared fields are updated even when onEvent then drops
     * or forwards the event.
     */
    void trackPage(String page, long start) {
        if (TextUtils.isEmpty(page)) {
            return;
        }
        // A name made only of whitespace counts as empty.
        String trimmedPage = page.trim();
        if (TextUtils.isEmpty(trimmedPage)) {
            return;
        }
        Map<String, String> values = new HashMap<>(2);
        values.put("page", trimmedPage);
        if (!TextUtils.isEmpty(currentPage.get())) {
            values.put("pre", currentPage.get());
        }
        currentPage.set(trimmedPage);
        pageStartTime.set(start);
        onEvent(false, "pages", values, start, -1L);
        // The trigger is the main process's: before init, or in another process, onEvent has
        // logged or forwarded the event.
        if (dispatcher == null) {
            return;
        }

        dispatcher.getTrigger().onPageView();
    }

    /**
     * Continuing the trackPage example, trackPageEnd("B", 500) adds dur=300 and clears B. Ending a
     * page that is not the current one records "pagee" without dur and leaves the current page as
     * it was.
     */
    void trackPageEnd(String page, long end) {
        if (TextUtils.isEmpty(page)) {
            return;
        }
        String trimmedPage = page.trim();
        if (TextUtils.isEmpty(trimmedPage)) {
            return;
        }
        Map<String, String> values = new HashMap<>(2);
        values.put("page", trimmedPage);
        if (trimmedPage.equals(currentPage.get())) {
            values.put("dur", (end - pageStartTime.get()) + "");
            currentPage.set("");
            pageStartTime.set(-1L);
        }
        onEvent(false, "pagee", values, end, -1L);
        if (dispatcher == null) {
            return;
        }

        // Reached only in an initialized main process, since dispatcher is non-null only there.
        session.updateActiveTime();

        dispatcher.getTrigger().onPageViewEnd();
    }

    /**
     * Does the local work for onEvent and rejects ids that are empty or blank after trimming, with
     * a warning.
     */
    private void recordEvent(boolean needEscape, String eventId, Map<String, String> values, long sequence, long duration) {
        if (!initialized) {
            checkInitialized();
            return;
        }

        if (TextUtils.isEmpty(eventId)) {
            Log.w("WKData", "onEvent funId is empty");
            return;
        }

        String trimmedEventId = eventId.trim();
        if (TextUtils.isEmpty(trimmedEventId)) {
            Log.w("WKData", "onEvent funId is empty");
            return;
        }

        if (!AgentHelper.isMainProcess(appContext)) {
            return;
        }

        // Escaping applies only when needEscape is true; every call within this class passes
        // false.
        if (needEscape) {
            trimmedEventId = AgentHelper.escapeReservedKey(trimmedEventId);
        }

        // A fresh map, so the caller's values are never modified; null or empty values give an
        // empty map.
        HashMap<String, String> params = new HashMap<>();
        if (values != null && values.size() > 0) {
            params.putAll(values);
        }

        // A positive duration overwrites any dur already in values; 0 or -1 leave values as
        // passed.
        if (duration > 0L) {
            params.put("dur", duration + "");
        }

        String session = this.session.getSessionId();

        // Tagged with the current session id; sequence is passed through unchanged.
        EventRecorder.getInstance(appContext).recordEvent(trimmedEventId, params, session, sequence);

        // The trigger is notified after every locally recorded event.
        dispatcher.getTrigger().onEventRecorded();
    }

    /**
     * Checks init, then forwards to MultiProcessAgent outside the main process. The empty-id checks in
     * recordEvent apply only on the local path.
     */
    void onEvent(boolean needEscape, String eventId, Map<String, String> values, long sequence, long duration) {
        if (!initialized) {
            checkInitialized();
            return;
        }

        if (!AgentHelper.isMainProcess(appContext)) {
            if (AgentHelper.hasMultiProcessService(appContext)) {
                MultiProcessAgent.recordEventWithParams(needEscape, eventId, values, sequence, duration);
            } else {
                warnNotConfigured();
            }
            return;
        }

        recordEvent(needEscape, eventId, values, sequence, duration);
    }
}
