/*
 * Walks every installed package, saves one JSON record per package into AppListStore, and then
 * asks the manager to upload. Each record holds the package name, version name and code, install
 * and update times, a label and an app type. A failure on one package is printed and skipped, so
 * the remaining packages are still saved. Because the task runs on the manager's executor, the
 * upload it queues runs after it finishes.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

class AppListRecordTask extends SafeRunnable {
    private Context mContext;
    private AppListStore store;

    AppListRecordTask(Context context, AppListStore store) {
        this.mContext = context;
        this.store = store;
    }

    /**
     * The manager's running flag is cleared after the record pass has queued its upload, or has
     * thrown.
     */
    @Override
    public void execute() {
        try {
            recordInstalledApps();
        } finally {
            AppListManager.getInstance().setRunning(false);
        }
    }

    private void recordInstalledApps() {
        DebugLog.debug("recodeAppList");
        PackageManager manager = mContext.getPackageManager();
        List<PackageInfo> allApp = manager.getInstalledPackages(0);
        // Each record is committed separately through saveEntry, so records written before a
        // failure stay stored.
        for (int i = 0; i < allApp.size(); i++) {
            PackageInfo packageInfo = allApp.get(i);
            JSONObject object = new JSONObject();
            try {
                object.put("pkgName", packageInfo.packageName);
                object.put("versionName", packageInfo.versionName);
                object.put("versionCode", String.valueOf(packageInfo.versionCode));
                // firstInstallTime and lastUpdateTime exist from API 9 on; on older devices those
                // keys are left out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    object.put("installTime", String.valueOf(packageInfo.firstInstallTime));
                    object.put("updateTime", String.valueOf(packageInfo.lastUpdateTime));
                }
                // If the label lookup fails, name stays empty and the "an" key is omitted rather
                // than written blank.
                String name = "";
                try {
                    name = manager.getApplicationLabel(manager.getApplicationInfo(packageInfo.packageName, 128)).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    DebugLog.error(e);
                }
                if (!TextUtils.isEmpty(name)) {
                    object.put("an", name);
                }
                // Only a preinstalled app that has never been updated is reported as "system"; an
                // app with FLAG_UPDATED_SYSTEM_APP, or one without FLAG_SYSTEM, is reported as
                // "user".
                String appType = "user";
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    appType = "system";
                }
                object.put("appType", appType);
                String appInfoJson = object.toString();
                store.saveEntry(appInfoJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The upload is queued even when no record was saved; the upload task then finds nothing
        // or only older entries.
        AppListManager.getInstance().startUpload();
    }
}
