/*
 * Process-wide singleton that holds the SDK configuration. Init trims each value, falls back to
 * manifest meta-data keys for a blank appId or channel, stores the DataAgent, and reports through
 * checkParams whether the stored set is usable. Getters return whatever the last init stored, or
 * null before any init. A rejected init still overwrites the earlier values.
 */
package com.zennora.openapi.common;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.zennora.openapi.common.data.DataAgent;
import com.zennora.openapi.common.utils.WkUtils;

public class WKCommon {

    private static final WKCommon instance = new WKCommon();

    public static WKCommon getInstance() {

        return instance;
    }

    private WKCommon() {
    }

    private Application application;

    private String appId;
    private String aesKey;
    private String aesIv;
    private String md5Key;
    private String channel;
    private DataAgent dataAgent;

    public boolean init(Application application, String appId,
                                         String aesKey, String aesIv, String md5Key, String channel, DataAgent dataAgent) {
        // Assigned first because the meta-data fallbacks below read this application's context.
        this.application = application;

        if (appId == null || TextUtils.isEmpty(appId.trim())) {
            this.appId = readAppIdFromMeta();
        } else {
            this.appId = appId.trim();
        }

        // The keys have no fallback: a null stays null and a blank one trims to "", and both then
        // fail checkParams.
        this.aesKey = aesKey != null ? aesKey.trim() : null;
        this.aesIv = aesIv != null ? aesIv.trim() : null;
        this.md5Key = md5Key != null ? md5Key.trim() : null;

        if (channel == null || TextUtils.isEmpty(channel.trim())) {
            this.channel = readChannelFromMeta();
        } else {
            this.channel = channel.trim();
        }

        this.dataAgent = dataAgent;

        return checkParams();
    }

    /**
     * Checks run in a fixed order and stop at the first missing value, logging which one it was
     * and returning false. A missing channel is the one non-fatal case: it is replaced by "EMPTY",
     * so getChannel is non-empty after a passing check.
     */
    boolean checkParams() {
        if (application == null) {
            Log.e("WKConfig", "application is null when calling WKConfig.init");
            return false;
        }

        if (TextUtils.isEmpty(appId)) {
            Log.e("WKConfig", "appId is empty when calling WKConfig.init");
            return false;
        }

        if (TextUtils.isEmpty(aesKey)) {
            Log.e("WKConfig", "aesKey is empty when calling WKConfig.init");
            return false;
        }

        if (TextUtils.isEmpty(aesIv)) {
            Log.e("WKConfig", "aesIv is empty when calling WKConfig.init");
            return false;
        }

        if (TextUtils.isEmpty(md5Key)) {
            Log.e("WKConfig", "md5Key is empty when calling WKConfig.init");
            return false;
        }

        if (TextUtils.isEmpty(channel)) {
            Log.e("WKConfig", "channel is empty when calling WKConfig.init");
            channel = "EMPTY";
            return true;
        }

        return true;
    }

    public DataAgent getDataAgent() {
        return dataAgent;
    }

    public Application getApplication() {
        return application;
    }

    public String getAppId() {
        return appId;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getAesIv() {
        return aesIv;
    }

    public String getMd5Key() {
        return md5Key;
    }

    public String getChannel() {
        return channel;
    }

    private String readChannelFromMeta() {
        // A missing or whitespace-only DC_CHANNEL entry gives null, which checkParams then turns
        // into "EMPTY".
        String value = WkUtils.getMetaDataValue("DC_CHANNEL", application.getApplicationContext());
        if (value == null || TextUtils.isEmpty(value.trim())) {
            return null;
        }

        return value.trim();
    }

    private String readAppIdFromMeta() {
        // A missing DC_APP_ID entry gives null, so init fails unless the caller passed an appId.
        String value = WkUtils.getMetaDataValue("DC_APP_ID", application.getApplicationContext());
        if (value == null || TextUtils.isEmpty(value.trim())) {
            return null;
        }

        return value.trim();
    }
}
