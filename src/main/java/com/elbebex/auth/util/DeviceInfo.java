/*
 * Reads app and device details through the package manager and system services. Each method
 * catches its expected failure and returns a fallback value instead of throwing.
 */
package com.elbebex.auth.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.zennora.openapi.common.log.WkLog;

/**
 * Class for convenient access to device information
 *
 */
public class DeviceInfo {

    /**
     * Falls back to "0.0" when this app's own package info cannot be found.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "0.0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (NameNotFoundException e) {
            WkLog.e(e);
            WkLog.e("No app version found");
        }
        
        return versionName;
    }

    /**
     * Falls back to 0 under the same lookup failure as the version name.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (NameNotFoundException e) {
            WkLog.e(e);
            WkLog.e("No app version found");
        }
        return versionCode;
    }

    /**
     * @param context
     * @return the device id, or an empty string if it is unavailable.
     */
    public static String getDeviceId(Context context) {
        // Returns "" when the telephony service is absent or when reading it throws a
        // SecurityException for lack of permission.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "";
            }
            String deviceId = telephonyManager.getDeviceId();
            return deviceId;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        // Any exception, including a missing Wi-Fi service, gives "", as does a null connection
        // info.
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = null;
            info = wifi.getConnectionInfo();
            if (info == null) {
                return "";
            } else {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null or empty name returns false without a lookup. The GET_UNINSTALLED_PACKAGES flag also
     * finds packages that were uninstalled but kept their data.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        if (pkgName == null || pkgName.length() == 0) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
