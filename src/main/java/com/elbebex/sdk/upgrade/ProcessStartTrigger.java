package com.elbebex.sdk.upgrade;

/**
 * The result callback the check's starters implement: ProgressAct for a visible check,
 * CheckResultCallback for a background one.
 */
public interface ProcessStartTrigger extends UpgradeCallback {
}
