/*
 * Builds a snapshot of one installed package from the PackageManager and serializes it either as a
 * JSON string or into a flat string map. fromPackage fills every field except enabled, so enabled
 * stays false unless a caller sets it. toString and toMap share their keys, but only the JSON form
 * carries system and enabled. Both forms leave out null text fields, while versionCode is always
 * written as a decimal string.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    public String mName;
    public String processName;
    public String packageName;
    public String versionName;
    public int versionCode;
    public String installer;
    public boolean system;
    public boolean enabled;

    /**
     * Returns null when either lookup throws NameNotFoundException, for example for a package that
     * has been removed, so callers must null-check. ApplicationInfo is read first because the
     * name, process name and system flag come from it; PackageInfo then supplies the version
     * fields.
     */
    public static AppInfo fromPackage(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(targetPackage, 0);
            AppInfo applicationInfo = new AppInfo();
            applicationInfo.packageName = info.packageName;
            applicationInfo.processName = info.processName;
            // If loadLabel yields null, the package name stands in as the display name.
            CharSequence name = info.loadLabel(pm);
            applicationInfo.mName = name != null ? name.toString() : info.packageName;
            //应用版本信息
            PackageInfo packageInfo = pm.getPackageInfo(targetPackage, 0);
            applicationInfo.versionName = packageInfo.versionName;
            applicationInfo.versionCode = packageInfo.versionCode;
            // getInstallerPackageName may return null, and both serializers then omit the
            // installer key.
            applicationInfo.installer = pm.getInstallerPackageName(targetPackage);
            // This test uses only FLAG_SYSTEM, so an updated system app still counts as system
            // here, unlike the appType rule in AppListRecordTask.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                applicationInfo.system = true;
            } else {
                applicationInfo.system = false;
            }
            return applicationInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (mName != null) {
                json.put("name", mName);
            }
            if (packageName != null) {
                json.put("packageName", packageName);
            }
            if (processName != null) {
                json.put("processName", processName);
            }
            // versionCode is sent as a string, e.g. 42 becomes "42", matching the map form.
            json.put("versioncode", String.valueOf(versionCode));
            if (versionName != null) {
                json.put("versionName", versionName);
            }
            json.put("system", system);
            json.put("enabled", enabled);
            if (installer != null) {
                json.put("installer", installer);
            }
        } catch (JSONException e) {
            DebugLog.warn(e.getMessage());
        }
        return json.toString();
    }

    /**
     * Writes into the caller's map and overwrites any entries with the same keys; system and
     * enabled are not written here.
     */
    public void toMap(HashMap<String, String> params) {
        if (mName != null) {
            params.put("name", mName);
        }
        if (packageName != null) {
            params.put("packageName", packageName);
        }
        if (processName != null) {
            params.put("processName", processName);
        }
        params.put("versioncode", String.valueOf(versionCode));
        if (versionName != null) {
            params.put("versionName", versionName);
        }
        if (installer != null) {
            params.put("installer", installer);
        }
    }
}
