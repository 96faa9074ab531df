package com.zennora.analytics;

import android.os.Build;
import android.os.Process;

/**
 * Device and process traits that PermissionChecker weighs before trusting a plain permission
 * check.
 */
class EnvironmentChecker {

    /**
     * Xiaomi's system keeps its own permission switches below M, which the framework check does
     * not show.
     */
    static boolean isRestrictedDevice() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * A process running under a system uid rather than an app uid.
     */
    static boolean isPrivilegedProcess() {
        return Process.myUid() < Process.FIRST_APPLICATION_UID;
    }

    /**
     * An app targeting below 23 on M and later runs with install-time grants that the user can
     * still switch off; the restricted devices do so without app ops showing it.
     */
    static boolean isCompatibilityMode() {
        return isRestrictedDevice();
    }
}
