/*
 * Public entry point of the upgrade SDK. init must succeed once and stores an application context
 * in UpgradeManager. Checks and listener registration throw UnsupportedOperationException before
 * init. Calls without a check point use "init".
 */
package com.elbebex.sdk.upgrade;

import android.content.Context;

import com.elbebex.sdk.upgrade.openapi.UpgradeInfo;
import com.elbebex.sdk.upgrade.openapi.UpgradeStateListener;
import com.zennora.openapi.common.log.WkLog;

public final class UpgradeSdk {
    private static boolean initialized = false;
    private static Context mContext;

    /**
     * Later calls return true and ignore the new config. A null context returns false and leaves
     * initialized false, so init can be retried.
     */
    public static synchronized boolean init(Context context, UpgradeConfig upgradeConfig) {
        boolean result;
        synchronized (UpgradeSdk.class) {
            if (initialized) {
                result = true;
            } else {
                if (context == null) {
                    mContext = context;
                } else {
                    Context applicationContext = context.getApplicationContext();
                    // The application context is preferred, so an activity passed in is not held;
                    // the given context is used if it has none.
                    mContext = applicationContext == null ? context : applicationContext;
                }
                WkLog.d("mContext " + mContext);
                if (mContext == null) {
                	WkLog.e("init failed because context is null");
                    result = false;
                } else {
                    initialized = true;
                    UpgradeManager.init(mContext, upgradeConfig);
                    result = true;
                }
            }
        }
        return result;
    }

    public static UpgradeInfo getUpgradeInfo() {
        return UpgradeManager.getUpgradeInfo("init");
    }

    public static UpgradeInfo getUpgradeInfoByCheckPoint(String checkPoint) {
        return UpgradeManager.getUpgradeInfo(checkPoint);
    }

    public static void checkUpgrade() {
        doCheckUpgrade("init", false);
    }

    public static void checkUpgradeAt(String checkPoint, boolean visible) {
        doCheckUpgrade(checkPoint, visible);
    }

    /**
     * The status returned by UpgradeManager.checkUpgrade is discarded, so callers cannot tell a
     * started check from one already running.
     */
    private static void doCheckUpgrade(String checkPoint, boolean showResult) {
        if (initialized) {
            UpgradeStats.reportEvent("upgrade_1001");
            UpgradeManager.getInstance().checkUpgrade(checkPoint, showResult);
            return;
        }
        throw new UnsupportedOperationException("please init first !!!");
    }

    public static synchronized void registUpgradeStateListener(UpgradeStateListener upgradeStateListener) {
        synchronized (UpgradeSdk.class) {
            if (initialized) {
                UpgradeManager.setUpgradeStateListener(upgradeStateListener);
            } else {
                throw new UnsupportedOperationException("please init first !!!");
            }
        }
    }

    public static synchronized void unRegistUpgradeStateListener() {
        synchronized (UpgradeSdk.class) {
            if (initialized) {
                UpgradeManager.setUpgradeStateListener(null);
            } else {
                throw new UnsupportedOperationException("please init first !!!");
            }
        }
    }
}
