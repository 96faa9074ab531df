/*
 * Holds process-wide build switches: a debuggable flag that CheckTask reads to pick the test check
 * URL, the SDK version string sent as sdkVer, and the WkLog level.
 */
package com.elbebex.sdk.upgrade.build;

import com.zennora.openapi.common.log.WkLog;

public class Builder {
	private static boolean debuggable = false;

    public static final String VERSION = "2.1.0";

    public static void setDebuggable(boolean flag) {
        debuggable = flag;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public Builder() {
    }

    public static void setLogEnable(boolean flag) {
        if (flag) {
            WkLog.mLevel = 0;
        } else {
            WkLog.mLevel = 5;
        }
    }
}
