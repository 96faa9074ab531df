/*
 * Collects build and hardware identifiers from android.os.Build and a kernel version from
 * AgentHelper, then serializes them as a JSON string or into a flat string map. populate fills
 * every field except baseband, which stays null unless it is set elsewhere and is then left out of
 * both forms. Both forms use the same keys and skip null text fields, while sdkInt is always
 * written.
 */
package com.zennora.analytics;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public String device;
    public String model;//手机型号
    public String product;
    public String board;//板型号
    public String firmware;//固件版本
    public int sdkInt;//版本信息
    public String baseband;
    public String kernel;
    public String buildIncremental;
    public String buildDisplay;
    public String buildType;
    public String fingerprint;//指纹
    public String serial;//手机序列号

    /**
     * Fills an existing instance instead of returning a new one and overwrites its fields; the
     * context parameter is not read here.
     */
    public static void populate(Context context, DeviceInfo deviceInfo) {
        deviceInfo.device = Build.DEVICE;
        deviceInfo.buildDisplay = Build.DISPLAY;
        deviceInfo.buildType = Build.TYPE;
        deviceInfo.model = Build.MODEL;
        deviceInfo.product = Build.PRODUCT;
        deviceInfo.sdkInt = Build.VERSION.SDK_INT;
        deviceInfo.firmware = Build.VERSION.RELEASE;
        deviceInfo.buildIncremental = Build.VERSION.INCREMENTAL;
        deviceInfo.board = Build.BOARD;
        deviceInfo.fingerprint = Build.FINGERPRINT;
        // Any null returned for the kernel version is simply omitted when the object is
        // serialized.
        deviceInfo.kernel = AgentHelper.getKernelVersion();
        deviceInfo.serial = Build.SERIAL;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (device != null) {
                json.put("device", device);
            }
            if (model != null) {
                json.put("model", model);
            }
            if (product != null) {
                json.put("product", product);
            }
            if (board != null) {
                json.put("board", board);
            }
            if (firmware != null) {
                json.put("firmware", firmware);
            }
            // In the JSON form sdk_int is a number, while toMap writes it as a string.
            json.put("sdk_int", sdkInt);
            if (baseband != null) {
                json.put("baseband", baseband);
            }
            if (kernel != null) {
                json.put("kernel", kernel);
            }
            if (buildIncremental != null) {
                json.put("buildIncremental", buildIncremental);
            }
            if (buildDisplay != null) {
                json.put("buildDisplay", buildDisplay);
            }
            if (buildType != null) {
                json.put("buildType", buildType);
            }
            if (serial != null) {
                json.put("serial", serial);
            }
        } catch (JSONException e) {
            // A JSONException is logged as a warning and the fields added before it are still
            // returned.
            DebugLog.warn(e.getMessage());
        }
        return json.toString();
    }

    /**
     * Adds to the caller's map and overwrites same-named keys, for example an earlier "model"
     * entry.
     */
    public void toMap(HashMap<String, String> params) {
        if (device != null) {
            params.put("device", device);
        }
        if (model != null) {
            params.put("model", model);
        }
        if (product != null) {
            params.put("product", product);
        }
        if (board != null) {
            params.put("board", board);
        }
        if (firmware != null) {
            params.put("firmware", firmware);
        }
        params.put("sdk_int", String.valueOf(sdkInt));
        if (baseband != null) {
            params.put("baseband", baseband);
        }
        if (kernel != null) {
            params.put("kernel", kernel);
        }
        if (buildIncremental != null) {
            params.put("buildIncremental", buildIncremental);
        }
        if (buildDisplay != null) {
            params.put("buildDisplay", buildDisplay);
        }
        if (buildType != null) {
            params.put("buildType", buildType);
        }
        if (serial != null) {
            params.put("serial", serial);
        }
    }
}
