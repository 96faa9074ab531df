/*
 * Finds and checks the downloaded upgrade APK. A download-provider query keeps the first row per
 * URI and removes any duplicate rows. The file in the public Downloads folder must match the
 * expected MD5 before a download counts as ready. Separately, an archive's signing-certificate
 * hash can be compared with the running app's hash.
 */
package com.elbebex.sdk.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.elbebex.dm.DownloadManager;
import com.elbebex.dm.model.Downloads;
import com.zennora.openapi.common.log.WkLog;

import java.io.File;
import java.security.MessageDigest;

public final class ApkUtils {
    /**
     * Returns null when the cursor is null or has no rows. If reading a column throws, whatever
     * record was built so far is returned. The cursor is closed in every case that got one.
     */
    public static DownloadRecord queryDownload(String uri) {
        DownloadManager downloadManager = new DownloadManager(UpgradeManager.getContext());
        DownloadRecord record = null;
        Cursor cursor = UpgradeManager.getContext().getContentResolver().query(Downloads.getContentURI(UpgradeManager.getContext()), null, "uri=?", new String[]{uri}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        if (record == null) {
                            record = new DownloadRecord();
                            record.currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes"));
                            record.downloadId = id;
                            record.status = status;
                            record.totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
                            record.uri = uri;
                            record.visible = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
                        } else {
                            // only the first download for this uri is kept, duplicates are removed
                            downloadManager.remove(id);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                return record;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return record;
    }

    /**
     * Valid only when the file exists, an expected MD5 is known, and that MD5 matches the file's
     * MD5 ignoring case.
     */
    private static boolean isApkFileValid(UpgradeData upgradeData) {
        boolean valid = false;
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), upgradeData.getApkFileName());
        if (!file.exists()) {
            return false;
        }
        if (upgradeData.apkMD5 == null) {
            return false;
        }
        if (upgradeData.apkMD5.equalsIgnoreCase(Md5Utils.fileMd5(file))) {
            valid = true;
        }
        return valid;
    }

    public static boolean isDownloadReady(UpgradeData upgradeData) {
        // The query runs first, even when the file is already valid, so duplicate download rows
        // are pruned on every call.
        DownloadRecord queryDownload = queryDownload(upgradeData.downloadUrl);
        if (isApkFileValid(upgradeData)) {
            return true;
        }
        // With no download record, any leftover file of the same name is deleted, because it
        // failed the MD5 check.
        if (queryDownload == null) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), upgradeData.getApkFileName());
            if (file.exists()) {
                file.delete();
            }
            return false;
        } else if (queryDownload.status != Downloads.STATUS_SUCCESS) {
            return false;
        } else {
            if (isApkFileValid(upgradeData)) {
                return true;
            }
            return false;
        }
    }

    public static boolean hasSameSignature(Context context, String apkPath) {
        // Flag 64 is PackageManager.GET_SIGNATURES; a null result means the file could not be
        // parsed as a package.
        PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 64);
        if (packageArchiveInfo == null) {
            return false;
        }
        String hash = getSignatureHash(packageArchiveInfo);
        WkLog.d("the apk signatures is:%s", hash);
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            return false;
        }
        String selfHash = getSignatureHash(packageInfo);
        WkLog.d("the self signatures is:%s", selfHash);
        // An empty self hash means hashing failed, and it is rejected rather than matched against
        // another empty hash.
        if (TextUtils.isEmpty(selfHash) || !TextUtils.equals(selfHash, hash)) {
            return false;
        }
        return true;
    }

    /**
     * The SHA-1 is fed every signature's bytes in array order, so multi-signer packages compare as
     * a whole. Any exception, including a null signatures array, yields "".
     */
    private static String getSignatureHash(PackageInfo pkg) {
        try {
            Signature[] signatures = pkg.signatures;
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (Signature signature : signatures) {
                digest.update(signature.toByteArray());
            }
            return HexUtils.hexDump(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null when the archive cannot be parsed or the call throws.
     */
    public static PackageInfo getArchivePackageInfo(Context context, String packagePath) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageArchiveInfo(packagePath, 0);
            return packageInfo;
        } catch (Exception e) {
            return packageInfo;
        }
    }
}
