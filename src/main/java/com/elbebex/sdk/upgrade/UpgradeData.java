/*
 * Holds one check point's upgrade response, including the alert, download and order numbers that
 * UpgradeManager packs into a strategy type.
 */
package com.elbebex.sdk.upgrade;

import android.text.TextUtils;

public final class UpgradeData {
    public String alertMessage;
    public int alertStyle;
    public String alertTitle;
    public String apkMD5;
    public long apkSize;
    public String cancelString;
    public String checkPoint;
    public String confirmString;
    public String downloadUrl;
    public int downloadStyle;
    public String updateMode;
    public int strategyOrder;
    public String upgradeFlag;
    public int versionCode;
    public String versionName;

    /**
     * Builds app name, or package name when that is empty, plus "-", versionName and ".apk", such
     * as Demo-2.1.apk.
     */
    public final String getApkFileName() {
        String appName = DeviceInfo.getAppName(UpgradeManager.getContext());
        if (TextUtils.isEmpty(appName)) {
            appName = UpgradeManager.getContext().getPackageName();
        }
        return appName + "-" + this.versionName + ".apk";
    }
}
