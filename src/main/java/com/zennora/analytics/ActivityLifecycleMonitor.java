package com.zennora.analytics;

import android.app.Application;

/**
 * Registers the LifecycleMonitor for the app's activity callbacks. Until a listener is added, a
 * BufferedDispatcher holds what the monitor reports, and the first listener gets it replayed.
 */
class ActivityLifecycleMonitor {

    /**
     * An activity already resumed when the monitor is made (its name and hash code); LifecycleMonitor
     * counts it as resumed. The SDK starts in Application.onCreate, before any activity, so these
     * stay unset here.
     */
    static boolean enabled = false;
    static String logTag;
    static int sessionCount;

    private static volatile ActivityLifecycleMonitor instance;

    private final LifecycleMonitor monitor;
    private final BufferedDispatcher buffer = new BufferedDispatcher();
    private boolean buffering = true;

    private ActivityLifecycleMonitor(Application application) {
        monitor = new LifecycleMonitor(SessionTimeStore.getInstance(application));
        monitor.addListener(buffer);
    }

    /**
     * Runs once; later calls are ignored.
     */
    static synchronized void init(Application application) {
        if (instance == null) {
            instance = new ActivityLifecycleMonitor(application);
            application.registerActivityLifecycleCallbacks(instance.monitor);
        }
    }

    static ActivityLifecycleMonitor getInstance() {
        return instance;
    }

    synchronized void addListener(LifecycleListener listener) {
        if (buffering) {
            monitor.removeListener(buffer);
            buffer.flushTo(listener);
            buffering = false;
        }
        monitor.addListener(listener);
    }
}
