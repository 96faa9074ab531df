/*
 * Builds the common request parameters for network calls: app and device identifiers, network and
 * Wi-Fi details, and a JSON blob stored under "uhid". Identifiers from TelephonyInfo, WKID,
 * ImeiProvider and DeviceUtils are cached in fields once a non-empty value is read. setContext
 * must therefore be called before any getter. encryptParams, encryptParamsAlt and signParams
 * post-process a finished map. When encryption is enabled, the map is serialised, AES-encrypted
 * and replaced by a small envelope. Every path then adds an MD5 signature over the sorted values.
 */
package com.zennora.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.utils.DeviceUtils;
import com.zennora.openapi.common.utils.Md5Util;
import com.zennora.openapi.common.utils.WkUtils;
import com.zennora.openapi.common.wkid.WKID;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CommonParams {

    /**
     * Lazily created under the class lock taken by the synchronized getInstance.
     */
    private static CommonParams instance;
    private WKCommon wkCommon = WKCommon.getInstance();
    /**
     * Copied from SdkConfig.dataCollectEnabled once, when the singleton is constructed; later
     * changes to that flag have no effect here.
     */
    private boolean encryptEnabled = SdkConfig.dataCollectEnabled;
    /**
     * Null until setContext is called; every lookup below passes it on unchecked.
     */
    private Context context;

    private CommonParams() {
    }

    public static synchronized CommonParams getInstance() {
        if (instance == null) {
            instance = new CommonParams();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private String cid;

    /**
     * An empty or null result is not cached, so each call retries the lookup until it yields a
     * value; the return can still be null.
     */
    public String getCid() {
        if (TextUtils.isEmpty(cid)) {
            cid = TelephonyInfo.getCid(context);
        }
        return cid;
    }

    private String dhid;
    public String getDhid() {
        if (TextUtils.isEmpty(dhid)) {
            dhid = WKID.getInstance().get(context);
        }
        return dhid;
    }

    private String imei;
    /**
     * A stored value is reused only if isValidImei accepts it. A null result becomes "" for
     * callers, so an IMEI that cannot be read triggers a fresh lookup every time.
     */
    public String getImei() {
        if (!isValidImei(imei)) {
            imei = ImeiProvider.getImei(context);
        }
        return imei != null ? imei : "";
    }

    private String lac;
    public String getLac() {
        if (TextUtils.isEmpty(lac)) {
            lac = TelephonyInfo.getLac(context);
        }
        return lac;
    }

    private String mac;
    public String getMac() {
        if (TextUtils.isEmpty(mac)) {
            mac = DeviceUtils.getMac(context);
        }
        // Null becomes "", unlike getCid, getLac and getNetworkOperator, which may return null.
        return mac != null ? mac : "";
    }

    private String networkOperator;
    public String getNetworkOperator() {
        if (TextUtils.isEmpty(networkOperator)) {
            networkOperator = TelephonyInfo.getNetworkOperator(context);
        }
        return networkOperator;
    }

    /**
     * Rejects null, empty and the fifteen-zero value, so an all-zero IMEI causes a fresh lookup on
     * the next call.
     */
    private boolean isValidImei(String value) {
        if (value != null && value.length() != 0 && !"000000000000000".equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new map on each call. Its values are strings, with the extra fields nested as JSON
     * text under "uhid" and the current time in milliseconds under "ts".
     */
    public HashMap<String, String> getDeviceParams() {
        HashMap<String, String> controller = new HashMap<String, String>();
        String appId = wkCommon.getAppId();
        controller.put("appId", appId);
        String verName = WkUtils.getVersionName(context);
        controller.put("verName", verName);
        String verCode = "" + WkUtils.getVersionCode(context);
        controller.put("verCode", verCode);
        String channelCode = wkCommon.getChannel();
        controller.put("chanId", channelCode);
        String dhid = getDhid();
        controller.put("dhid", dhid);
        String imei = getImei();
        controller.put("imei", imei);
        String mac = getMac();
        controller.put("mac", mac);
        String language = TelephonyInfo.getLanguage();
        controller.put("lang", language);
        String networkType = NetworkUtils.getNetworkType(context);
        controller.put("netModel", networkType);

        // Wi-Fi details are read only when the network type string starts with "w". Otherwise both
        // keys are still present, holding "", so the key set does not vary.
        if (!TextUtils.isEmpty(networkType) && networkType.startsWith("w")) {
            WifiSnapshot curWifi = WifiUtils.getCurrentWifi(context);
            if (curWifi != null) {
                controller.put("capBssid", curWifi.bssid);
                controller.put("capSsid", curWifi.ssid);
            } else {
                controller.put("capBssid", "");
                controller.put("capSsid", "");
            }
        } else {
            controller.put("capBssid", "");
            controller.put("capSsid", "");
        }

        // If a put throws partway through, the exception is logged and "uhid" keeps only the keys
        // added before the failure.
        JSONObject json = new JSONObject();

        try {
            json.put("dcVer", "2.2.0");
            String androidId = WkUtils.getAndroidId(context);
            json.put("aid", androidId);
            String netOperator = getNetworkOperator();
            json.put("netOperator", netOperator);
            String cid = getCid();
            json.put("cid", cid);
            String lac = getLac();
            json.put("lac", lac);
            int osVer = Build.VERSION.SDK_INT;
            json.put("osVer", osVer);
            json.put("os", "android");
            // "id3" is added only when SdkConfig.deviceId is non-empty, so the key is absent
            // rather than blank otherwise.
            if (!TextUtils.isEmpty(SdkConfig.deviceId)) {
                json.put("id3", SdkConfig.deviceId);
            }
        } catch (Exception e) {
            Logs.e(e);
        }

        controller.put("uhid", json.toString());
        String ts = System.currentTimeMillis() + "";
        controller.put("ts", ts);
        return controller;
    }

    /**
     * Uses the same key names as getDeviceParams, but several carry different values. "chanId"
     * holds "2.2.0", "longi" the manufacturer, "lati" the model and "verCode" the screen
     * resolution, and there is no "verName".
     */
    public HashMap<String, String> getAdParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        String appId = this.wkCommon.getAppId();
        params.put("appId", appId);
        String value = "2.2.0";
        params.put("chanId", value);
        //here use dhid
        value = getDhid();
        params.put("dhid", value);
        value = getImei();
        params.put("imei", value);
        value = getMac();
        params.put("mac", value);
        value = TelephonyInfo.getLanguage();
        params.put("lang", value);
        value = Build.MANUFACTURER;
        params.put("longi", value);
        value = Build.MODEL;
        params.put("lati", value);
        value = DeviceUtils.getScreenResolution(context);
        params.put("verCode", value);
        value = NetworkUtils.getNetworkType(context);
        params.put("netModel", value);
        if (!TextUtils.isEmpty(value) && value.startsWith("w")) {
            Object wifi = WifiUtils.getCurrentWifi(context);
            if (wifi != null) {
                value = ((WifiSnapshot) wifi).bssid;
                params.put("capBssid", value);
                value = ((WifiSnapshot) wifi).ssid;
                params.put("capSsid", value);
            } else {
                params.put("capBssid", "");
                params.put("capSsid", "");
            }
        } else {
            params.put("capBssid", "");
            params.put("capSsid", "");
        }

        JSONObject json = new JSONObject();

        try {
            value = "2.2.0";
            json.put("dcVer", value);
            value = WkUtils.getAndroidId(context);
            json.put("aid", value);
            value = this.getNetworkOperator();
            json.put("netOperator", value);
            value = this.getCid();
            json.put("cid", value);
            value = this.getLac();
            json.put("lac", value);
            int osVer = Build.VERSION.SDK_INT;
            json.put("osVer", osVer);
            String os = "android";
            json.put("os", os);
            value = SdkConfig.deviceId;
            if (!TextUtils.isEmpty(value)) {
                value = SdkConfig.deviceId;
                json.put("id3", value);
            }
        } catch (Exception e) {
            Logs.e(e);
        }

        String uhid = json.toString();
        params.put("uhid", uhid);
        String ts = String.valueOf(System.currentTimeMillis());
        params.put("ts", ts);
        return params;
    }

    /**
     * Mutates and returns the same map that was passed in. With encryption on, {a=1} becomes pid,
     * appId, dhid, verCode, et="a", ed=<AES of the encoded JSON>, st="m" and sign; the original
     * entries survive only inside "ed". With encryption off, only st and sign are added. An
     * exception is logged, and the map is returned in whatever state it reached.
     */
    public HashMap<String, String> encryptParams(String pid, HashMap<String, String> params) {
        try {
            if (encryptEnabled) {
                // The map must be serialised before clear, because clear empties this same map.
                String json = (new JSONObject((Map) params)).toString();
                params.clear();
                params.put("pid", pid);
                String value = this.wkCommon.getAppId();
                params.put("appId", value);
                value = getDhid();
                params.put("dhid", value);
                int versionCode = WkUtils.getVersionCode(this.context);
                value = "" + versionCode;
                params.put("verCode", value);
                value = "a";
                params.put("et", value);

                String encoded = json.trim();
                String allow = "UTF-8";
                // The JSON is percent-encoded before AES, so decrypting "ed" yields encoded text
                // rather than raw JSON.
                encoded = Uri.encode(encoded, allow);
                String aesKey = this.wkCommon.getAesKey();
                String aesIv = this.wkCommon.getAesIv();
                encoded = AesEncryptor.encryptAes(encoded, aesKey, aesIv);
                params.put("ed", encoded);
            }

            // The signature is computed after every envelope key, including st, is in the map, so
            // all of them are signed; sign itself is added afterwards and is not part of its own
            // input.
            String signType = "m";
            params.put("st", signType);
            String md5Key = this.wkCommon.getMd5Key();
            String sign = buildSign(params, md5Key);
            params.put("sign", sign);
        } catch (Exception e) {
            Logs.e(e);
        }

        return params;
    }

    /**
     * Identical to encryptParams except that verCode in the envelope holds
     * DeviceUtils.getScreenResolution instead of the app version code.
     */
    public HashMap<String, String> encryptParamsAlt(String pid, HashMap<String, String> params) {
        try {
            if (encryptEnabled) {
                String json = (new JSONObject((Map) params)).toString();
                params.clear();
                params.put("pid", pid);
                String value = this.wkCommon.getAppId();
                params.put("appId", value);
                value = getDhid();
                params.put("dhid", value);
                // Only this value differs from encryptParams; the rest of the envelope and the
                // signing follow the same order.
                String resolution = DeviceUtils.getScreenResolution(this.context);
                params.put("verCode", resolution);
                resolution = "a";
                params.put("et", resolution);
                String encoded = json.trim();
                String allow = "UTF-8";
                encoded = Uri.encode(encoded, allow);
                String aesKey = this.wkCommon.getAesKey();
                String aesIv = this.wkCommon.getAesIv();
                encoded = AesEncryptor.encryptAes(encoded, aesKey, aesIv);
                params.put("ed", encoded);
            }

            params.put("st", "m");
            String md5Key = this.wkCommon.getMd5Key();
            String sign = buildSign(params, md5Key);
            params.put("sign", sign);
        } catch (Exception e) {
            Logs.e(e);
        }

        return params;
    }

    /**
     * pid is ignored, and the map is signed as-is whatever encryptEnabled says. If getMd5Key or
     * hashing throws, st is left in the map without a sign.
     */
    public HashMap<String, String> signParams(String pid, HashMap<String, String> params) {
        String signKey = "sign";
        String value = "";

        try {
            value = "m";
            params.put("st", value);
            value = this.wkCommon.getMd5Key();
            String sign = buildSign(params, value);
            params.put(signKey, sign);
        } catch (Exception e) {
            Logs.e(e);
        }

        return params;
    }

    public boolean isEncryptEnabled() {
        return this.encryptEnabled;
    }

    // Concatenates the values in sorted key order, appends the key and hashes with MD5
    private static String buildSign(Map<String, String> params, String md5Key) {
        // Keys are sorted in String natural order. For {b=2, a=1, st=m} and key K, the hashed
        // input is "12mK". Values are joined with no separators, and a null value contributes the
        // text "null".
        Object[] keys = params.keySet().toArray();

        Arrays.sort(keys);

        StringBuilder builder = new StringBuilder();
        Object[] sortedKeys = keys;
        int count = keys.length;

        for (int i = 0; i < count; ++i) {
            Object name = sortedKeys[i];
            String value = (String) params.get(name);
            builder.append(value);
        }

        builder.append(md5Key);

        return Md5Util.md5(builder.toString());
    }
}
