package com.elbebex.sdk.upgrade;

/**
 * The app's registration values, copied from WKCommon by WKUpgrade.init. WkUpgradeServer needs
 * appId, aesKey, aesIv and md5Key; channel may be empty.
 */
public class UpgradeConfig {
    public String appId;
    public String aesKey;
    public String aesIv;
    public String md5Key;
    public String channel;
}
