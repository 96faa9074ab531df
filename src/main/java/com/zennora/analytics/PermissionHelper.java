/*
 * Wraps PermissionChecker so callers get a boolean per permission. Only PERMISSION_GRANTED counts
 * as true, so a denied result and the -2 result both read as false.
 */
package com.zennora.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionHelper {
    public static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasBluetoothPermission(Context context) {
        return hasPermission(context, Manifest.permission.BLUETOOTH);
    }

    public static boolean hasFingerprintPermission(Context context) {
        return hasPermission(context, Manifest.permission.USE_FINGERPRINT);
    }

    public static boolean hasFineLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Example: a null context gets PERMISSION_DENIED from the checker and so returns false, which
     * means callers need no null check of their own.
     */
    private static boolean hasPermission(Context context, String permission){
        int checkPermission = PermissionChecker.checkPermission(context, permission);
        if (PackageManager.PERMISSION_GRANTED == checkPermission) {
            return true;
        } else {
            return false;
        }
    }
}
