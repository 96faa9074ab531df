package com.zennora.analytics;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * The app op behind a permission and its mode for a package.
 */
class AppOpsHelper {

    /**
     * null when the permission has no app op (or below M, where the mapping is not public).
     */
    static String permissionToOp(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AppOpsManager.permissionToOp(permission);
        }
        return null;
    }

    /**
     * The op's mode for this uid and package; MODE_IGNORED when it cannot be read.
     */
    static int checkOp(Context context, String op, String packageName) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            return appOps.checkOpNoThrow(op, Process.myUid(), packageName);
        } catch (Throwable e) {
            return AppOpsManager.MODE_IGNORED;
        }
    }
}
