/*
 * Builds the request parameters for the upgrade server from the shared UpgradeConfig and device
 * facts, then wraps them in an encrypted, signed envelope. Callers construct it, which validates
 * the config and resolves the channel. They then call getPublicParams to add device and app fields
 * to their map, and signParams to replace that map's contents with the envelope. Given a non-null
 * map, both steps mutate it and return it.
 */
package com.elbebex.sdk.upgrade.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.elbebex.auth.util.AndroidUtils;

import com.elbebex.sdk.upgrade.AesUtils;
import com.elbebex.sdk.upgrade.DeviceInfo;
import com.elbebex.sdk.upgrade.Md5Utils;
import com.elbebex.sdk.upgrade.UpgradeManager;
import com.elbebex.sdk.upgrade.UpgradeNetworkUtils;
import com.elbebex.sdk.upgrade.build.Builder;
import com.zennora.openapi.common.log.WkLog;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class WkUpgradeServer {
    protected Context mContext;

    protected String imei;
    protected String mac;

    protected String channelId;

	/**
	 * Throws UnsupportedOperationException unless the config exists with non-empty appId, aesKey,
	 * aesIv and md5Key. Channel is optional and becomes an empty string when neither source has
	 * one.
	 */
	public WkUpgradeServer(Context ctx) {
		mContext = ctx;

		imei = DeviceInfo.getDeviceId(mContext);
		mac = DeviceInfo.getMacAddress(mContext);

		if (UpgradeManager.getConfig() != null && !TextUtils.isEmpty(UpgradeManager.getConfig().appId)
                && !TextUtils.isEmpty(UpgradeManager.getConfig().aesKey)
                && !TextUtils.isEmpty(UpgradeManager.getConfig().aesIv)
                && !TextUtils.isEmpty(UpgradeManager.getConfig().md5Key)) {

		    channelId = UpgradeManager.getConfig().channel;
            if (TextUtils.isEmpty(channelId)) {
                // fall back to the DC_CHANNEL meta-data entry
                String channel = null;
                Bundle metaData = AndroidUtils.getAppMetaData(mContext);
                if (metaData != null) {
                    channel = metaData.getString("DC_CHANNEL");
                }
                channelId = channel != null && channel.length() != 0 ? channel : "";
            }
        } else {
            throw new UnsupportedOperationException("AppRegInfo is invalid");
        }
	}

    public HashMap getPublicParams(HashMap params) {
        params = addPublicParams(params);
        return params;
    }

    /**
     * A null map is replaced by a new one, so callers must use the return value.
     */
    private HashMap addPublicParams(HashMap h) {
        if (h == null) {
            h = new HashMap();
        }

        h.put("appId", UpgradeManager.getConfig().appId);

        String lang = Locale.getDefault().getLanguage();

        // An empty language and Chinese both send cn; any other language, e.g. ja, sends en.
        if (TextUtils.isEmpty(lang))
            lang = "cn";
        else {
            if (lang.equalsIgnoreCase("zh"))
                lang = "cn";
            else
                lang = "en";
        }
        h.put("lang", lang);

        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            h.put("version", String.valueOf(pi.versionCode));
        } catch (Exception e) {
            WkLog.e(e);
        }

        h.put("androidId", DeviceInfo.getAndroidId(UpgradeManager.getContext()));

        h.put("channelId", channelId);

        // The device id is read again on every call, while mac stays as read in the constructor.
        imei = DeviceInfo.getDeviceId(mContext);
        h.put("imei", (imei != null) ? imei : "");

        h.put("mac", mac);

        h.put("netModel", UpgradeNetworkUtils.getNetModel(mContext));
        h.put("sdkVer", Builder.VERSION);

        h.put("os", "Android");
        h.put("osVer", Build.VERSION.RELEASE);
        h.put("osVerCode", String.valueOf(Build.VERSION.SDK_INT));
        h.put("manuf", Build.MANUFACTURER);
        h.put("model", Build.MODEL);

        h.put("ts", new StringBuilder().append(System.currentTimeMillis()).toString());

        return h;
    }

    public HashMap signParams(String pid, HashMap params) {
        return addSignature(pid, params);
    }

    /**
     * Serializes every entry to JSON before clearing the map, so the caller's fields survive only
     * inside ed. The outer ts is a second timestamp alongside the inner one.
     */
    private static HashMap addSignature(String pid, HashMap params) {
        String strParams = new JSONObject(params).toString();
        params.clear();

        try {
            params.put("appId", UpgradeManager.getConfig().appId);
            params.put("pid", pid);
            params.put("ed", AesUtils.encryptAes(Uri.encode(strParams.trim(), "UTF-8"),
                    UpgradeManager.getConfig().aesKey, UpgradeManager.getConfig().aesIv));
            params.put("et", "a");
            params.put("st", "m");
            params.put("ts", new StringBuilder().append(System.currentTimeMillis()).toString());

            // Added last, so Md5Utils is given the six envelope entries already in the map,
            // without the signature itself.
            params.put("sign", Md5Utils.signParams(params, UpgradeManager.getConfig().md5Key));
        } catch (Exception e) {
            WkLog.e(e);
        }

        return params;
    }
}
