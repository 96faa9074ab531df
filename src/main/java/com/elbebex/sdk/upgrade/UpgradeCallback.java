package com.elbebex.sdk.upgrade;

/**
 * Receives the check result from CheckTask: an UpgradeData, or null when the check failed.
 */
public interface UpgradeCallback {
    void onResult(Object result);
}
