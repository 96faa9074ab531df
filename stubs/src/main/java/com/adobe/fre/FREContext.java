// Stand-in for the Adobe AIR runtime's Java API (no registry serves it): only the members this
// project calls, shaped as AIR documents them. The stand-in runtime (stubs/example) sets the activity
// and receives status events through the listener.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    /** Receives what the AIR runtime would queue as an ActionScript StatusEvent. */
    public interface StatusEventListener {
        void onStatusEvent(FREContext context, String code, String level);
    }

    private static Activity runtimeActivity;
    private static StatusEventListener statusListener;

    public FREContext() {
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return runtimeActivity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        StatusEventListener listener = statusListener;
        if (listener != null) {
            listener.onStatusEvent(this, code, level);
        }
    }

    /** The runtime's part: the app's main activity that every context reports. */
    public static void setRuntimeActivity(Activity activity) {
        runtimeActivity = activity;
    }

    /** The runtime's part: where status events go. */
    public static void setStatusEventListener(StatusEventListener listener) {
        statusListener = listener;
    }
}
