/*
 * Passes the check task's result, cast to UpgradeData or null, to UpgradeManager.sendUpgradeInfo.
 */
package com.elbebex.sdk.upgrade;

final class CheckResultCallback implements ProcessStartTrigger {
    CheckResultCallback() {
    }

    @Override
    public final void onResult(Object result) {
        UpgradeData upgradeData = null;
        if (result != null) {
            upgradeData = (UpgradeData) result;
        }
        UpgradeManager.sendUpgradeInfo(upgradeData);
    }
}
