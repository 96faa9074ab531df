/*
 * Verifies the downloaded APK and launches the system installer for it. execute finds the file by
 * name in the public Download directory. It checks the file's MD5 against apkMD5 and then compares
 * the archive's signature with the running app. Only when both checks pass is an ACTION_VIEW
 * intent started. Each failed check shows the verify-failed toast, reports its own event and
 * deletes the file.
 */
package com.elbebex.sdk.upgrade;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Last step: checks the downloaded APK and hands it to the system installer. It does nothing when
 * the file is absent and delegates no further.
 */
public final class InstallStrategy extends UpgradeStrategy {
    public InstallStrategy(int strategy, String checkPoint) {
        super(strategy, checkPoint);
    }

    @Override
    public final void execute() {
        // The result is used without a null check, so findUpgradeInfo must return data for this
        // check point.
        UpgradeData upgradeData = UpgradeManager.findUpgradeInfo(this.checkPoint);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), upgradeData.getApkFileName());
        if (file.exists()) {
            String fileMd5 = Md5Utils.fileMd5(file);
            // An empty MD5 means hashing failed and counts as a mismatch. The report carries both
            // MD5s, both sizes and the archive's package name ("null" when unreadable). The file
            // is then deleted so the next attempt downloads again.
            if (TextUtils.isEmpty(fileMd5) || !fileMd5.equalsIgnoreCase(upgradeData.apkMD5)) {
                // The archive's package info is read before the file is deleted below, since it is
                // needed for the report.
                PackageInfo packageInfo = ApkUtils.getArchivePackageInfo(UpgradeManager.getContext(), file.getAbsolutePath());
                ToastUtils.showToast(UpgradeManager.getContext(), ResourceUtils.getString("wk_upgrade_act_down_notify_verify_failed", UpgradeManager.getContext()));
                UpgradeStats.reportEvent("upgrade_1007");
                
                HashMap hashMap = new HashMap();
                hashMap.put("serMD5", upgradeData.apkMD5);
                hashMap.put("serVer", upgradeData.versionCode+"");
                hashMap.put("fileMD5", fileMd5);
                hashMap.put("fileSize", file.length()+"");
                hashMap.put("serSize", upgradeData.apkSize+"");
                String packName = "null";
                if(packageInfo != null) {
                	packName = packageInfo.packageName;
                }
                hashMap.put("filePackN", packName);
                
                UpgradeStats.reportUpgradeEvent(hashMap, "upgrade_1037");
                file.delete();
                return;
            } else if (ApkUtils.hasSameSignature(UpgradeManager.getContext(), file.getAbsolutePath())) {
                try {
                    UpgradeSdk.getUpgradeInfo();
                    UpgradeStats.reportEvent("upgrade_1010");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String authority = UpgradeManager.getContext().getPackageName() + ".openapi.fileprovider";
                        Uri uriForFile = FileProvider.getUriForFile(UpgradeManager.getContext(), authority, file);
                        intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                    } else {
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    }
                    // 268435457 is FLAG_ACTIVITY_NEW_TASK plus FLAG_GRANT_READ_URI_PERMISSION, so
                    // the installer can read the content Uri.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ToastUtils.startActivity(UpgradeManager.getContext(), intent);
                    return;
                } catch (Exception e) {
                    UpgradeStats.reportEvent("upgrade_1011");
                    return;
                }
            } else {
                ToastUtils.showToast(UpgradeManager.getContext(), ResourceUtils.getString("wk_upgrade_act_down_notify_verify_failed", UpgradeManager.getContext()));
                UpgradeStats.reportEvent("upgrade_1008");
                file.delete();
                return;
            }
        }
    }

    @Override
    public final void createDelegate() {
    }
}
