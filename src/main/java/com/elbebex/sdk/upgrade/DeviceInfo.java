/*
 * Static lookups of app and device identity: the version code and label come from PackageManager,
 * the IMEI from TelephonyManager, the MAC address from WifiManager's connection info, and the
 * Android ID from secure settings. Each method takes a Context and is independent of the others.
 * Most lookup failures become a fallback value of 0 or an empty string instead of an exception.
 * getDeviceId catches only SecurityException, and it and getMacAddress can pass through a null
 * returned by the platform call.
 */
package com.elbebex.sdk.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zennora.openapi.common.log.WkLog;

/**
 * <ul>
 * <li>获取手机设备的一些信息
 * <li>版本信息: 当前 app 版本号
 * <li>应用名称: 当前 app 名字
 * <li>IMEI
 * <li>MAC地址
 * <li>Android ID
 * </ul>
 */
public final class DeviceInfo {

    //获取app版本号，通过 versionCode
    public static int getVersionCode(Context context) {
        // Stays 0 when the package lookup throws, so callers can read 0 as an unknown version.
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            WkLog.e(e);
            WkLog.e("No app version found");
        }
        return versionCode;
    }


    //获取appName
    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageManager pm = context.getPackageManager();
            // The label is a CharSequence, and the cast to String throws ClassCastException for
            // any other label type. The catch below turns that into an empty name.
            appName = (String) pm.getApplicationLabel(context
                    .getApplicationInfo());
        } catch (Exception e) {
            appName = "";
        }

        return appName;
    }

    //在Android.manifest.xml中需要添加READ_PHONE_STATE权限
    //获取IMEI
    public static String getDeviceId(Context context) {
        String deviceId;
        TelephonyManager tManager;
        try {
            tManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (tManager == null) {
                deviceId = "";
            } else {
                // Whatever the platform returns is passed through unchanged, including null.
                deviceId = tManager.getDeviceId();
            }
        } catch (SecurityException e) {
            return "";
        }

        return deviceId;
    }

    //获取 MAC 地址
    //在Android.manifest.xml中需要添加ACCESS_WIFI_STATE权限
    public static String getMacAddress(Context context) {

        WifiManager wm;
        try {
            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // A null WifiManager throws NullPointerException here, which the catch below turns
            // into an empty string.
            WifiInfo info = wm.getConnectionInfo();
            if (info == null)
                return "";
            String mac = info.getMacAddress();

            return mac;
        } catch (Exception e) {
            return "";
        }
    }

    //获取 Android ID
    public static String getAndroidId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null setting falls through to the empty-string return below.
            if (androidId != null) {
                return androidId;
            }
        } catch (Exception e) {
            WkLog.e(e);
        }
        return "";
    }

}
