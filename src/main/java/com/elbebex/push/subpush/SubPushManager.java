package com.elbebex.push.subpush;

import android.content.Context;

import com.elbebex.push.WkPushOption;
import com.elbebex.push.util.PushLog;

/**
 * Runs in the ":push" process (SubPushService). It keeps the activation and the option it was
 * activated with.
 */
public class SubPushManager {
    private static final SubPushManager instance = new SubPushManager();

    public static SubPushManager getInstance() {
        return instance;
    }

    private SubPushManager() {
    }

    private volatile boolean activated = false;
    private WkPushOption option;

    /**
     * A later call replaces the option, so the newest settings win. A null option (none sent, or
     * unreadable JSON) still activates.
     */
    public synchronized void activate(Context context, WkPushOption option) {
        this.option = option;
        activated = true;
        if (option != null) {
            PushLog.log("SubPushManager activated with option appId=" + option.getAppId()
                    + ", channel=" + option.getChannel() + ", dhid=" + option.getDHID());
        } else {
            PushLog.log("SubPushManager activated without option");
        }
    }

    public boolean isActivated() {
        return activated;
    }
}
