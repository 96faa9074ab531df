/*
 * Static helpers that read the Android ID, the app's version and manifest meta-data, caching the
 * first two in static fields; WKCommon uses getMetaDataValue for its appId and channel fallbacks.
 * A null context is answered without caching, so a later call with a context still does the
 * lookup.
 */
package com.zennora.openapi.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.zennora.openapi.common.log.WkLog;

public class WkUtils {
    private static String androidId = null;
    private static int versionCode = -1;
    private static String versionName = null;

    public static String getAndroidId(Context context) {
        if (androidId != null && !TextUtils.isEmpty(androidId.trim())) {
            return androidId;
        }

        if (context == null) {
            return null;
        }

        try {
            // If this throws, the field keeps its previous null or blank value, which the check
            // above treats as unset on the next call.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ex) {
            WkLog.w("can't read android id");
        }

        return androidId;
    }

    public static int getVersionCode(Context context) {
        // Only a positive code is treated as cached, so the negative results below are returned
        // but retried next time.
        if (versionCode > 0) {
            return versionCode;
        }

        if (context == null) {
            return -1;
        }

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -998 marks that the package was not found and -999 any other failure, so callers can
            // tell the two apart from a real code.
            versionCode = -998;
        } catch (Throwable e) {
            versionCode = -999;
        }

        return versionCode;
    }

    public static String getVersionName(Context context) {
        if (versionName != null && !TextUtils.isEmpty(versionName.trim())) {
            return versionName;
        }

        if (context == null) {
            return null;
        }

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String vname = pi.versionName;
            // Only a non-empty name is cached; a null or empty one is still returned as it is.
            if (!TextUtils.isEmpty(vname)) {
                versionName = vname;
            }

            return vname;
        } catch (PackageManager.NameNotFoundException e) {
            // The error strings are returned but never cached.
            return "err2";
        } catch (Throwable e) {
            return "err";
        }
    }

    public static String getMetaDataValue(String names, Context context) {
        try {
            String pn = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(pn, PackageManager.GET_META_DATA);
            if (ai == null || ai.metaData == null) {
                return null;
            }

            // Bundle.get returns the raw value, so a numeric or boolean entry is converted by
            // toString, e.g. an integer 123 yields "123".
            Object val = ai.metaData.get(names);
            if (val == null) {
                return null;
            }

            String value = val.toString();
            if (value == null) {
                return null;
            }

            return value;
        } catch (Throwable ex) {
            // Any failure, including a null context or a missing package, is reported as null, the
            // same as an absent key.
            return null;
        }
    }

}
