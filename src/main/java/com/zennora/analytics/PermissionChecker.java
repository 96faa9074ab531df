/*
 * Decides whether this app holds a permission by combining the runtime permission system with
 * app-op checks and device-specific denials. The one-argument method chooses a branch by platform
 * version and target SDK. If no branch decides, it falls through to the five-argument overload,
 * which requires both the manifest grant and an allowed app-op. PermissionHelper turns the result
 * into a boolean.
 */
package com.zennora.analytics;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/**
 * Returns PERMISSION_GRANTED, PERMISSION_DENIED, or -2 from the pre-KitKat app-ops path in
 * checkPermission. The order of the checks matters. A null context is always denied.
 */
final class PermissionChecker {
    public static int checkPermission(Context context, String permission) {
        if (null == context) {
            return PackageManager.PERMISSION_DENIED;
        }

        // On API 23+ with a target of 23+, the runtime permission answer is final and app-ops are
        // not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getTargetSdk(context) >= 23) {
            return context.checkSelfPermission(permission);
        }

        // Before API 23, a device that EnvironmentChecker.isRestrictedDevice flags is denied every
        // permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && EnvironmentChecker.isRestrictedDevice()) {
            return PackageManager.PERMISSION_DENIED;
        }

        // Before API 23, READ_PHONE_STATE is decided here without app-ops: denied if
        // EnvironmentChecker flags the process as privileged, otherwise granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            if (EnvironmentChecker.isRestrictedDevice() || EnvironmentChecker.isPrivilegedProcess()) {
                return PackageManager.PERMISSION_DENIED;
            }

            return PackageManager.PERMISSION_GRANTED;
        }

        // An app targeting below 23 on an API 23+ device is denied when EnvironmentChecker reports
        // compatibility mode; otherwise it continues to the app-op check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getTargetSdk(context) < 23
                && EnvironmentChecker.isCompatibilityMode()) {
            return PackageManager.PERMISSION_DENIED;
        }

        return checkPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }

    /**
     * Requires both the manifest grant for this pid and uid and an allowed app-op; a permission
     * with no matching op name is denied.
     */
    public static int checkPermission(Context context, String permission, int pid, int uid, String packageName) {
        if (PackageManager.PERMISSION_DENIED == context.checkPermission(permission, pid, uid)) {
            return PackageManager.PERMISSION_DENIED;
        }

        String opName = AppOpsHelper.permissionToOp(permission);
        if (null == opName) {
            return PackageManager.PERMISSION_DENIED;
        }
        if (null == packageName) {
            // With no package name given, the first package that shares the uid is used.
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if ((null == packageNames) || (packageNames.length <= 0)) {
                return PackageManager.PERMISSION_DENIED;
            }
            packageName = packageNames[0];
        }

        // From API 19 the platform AppOpsManager answers directly, and any mode other than allowed
        // is denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            return (AppOpsManager.MODE_ALLOWED == appOpsManager.checkOp(opName, uid, packageName)) ?
                    PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }

        // Before API 19 AppOpsHelper answers, and a mode other than allowed returns -2 instead of
        // denied; PermissionHelper still treats that as not granted.
        int mode = AppOpsHelper.checkOp(context, opName, packageName);
        return (AppOpsManager.MODE_ALLOWED == mode) ?
                PackageManager.PERMISSION_GRANTED : -2;
    }

    /**
     * Returns 0 if the package lookup fails, which makes the API 23+ branches treat the app as
     * targeting below 23.
     */
    private static int getTargetSdk(Context context) {
        int targetSdk = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdk = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdk;
    }
}
