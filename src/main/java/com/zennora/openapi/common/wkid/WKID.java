/*
 * Supplies a device id string. It looks first in a static cache. Next it checks a 64-character
 * value in private shared preferences, whose tail must be the MD5 of its head. Otherwise it
 * derives an MD5 from ANDROID_ID, or from a random UUID. The first non-blank id found is kept in
 * cachedId for later calls.
 */
package com.zennora.openapi.common.wkid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zennora.openapi.common.utils.Md5Util;

import java.util.UUID;

public class WKID {
    private static final String SPNAME = "__wk_agent_dhid";
    private static final String DHID_KEY = "dhid";
    private static final WKID INSTANCE = new WKID();
    private static Object LOCK = new Object();
    private static String cachedId = null;

    public static WKID getInstance() {
        return INSTANCE;
    }

    private WKID() {

    }

    public synchronized String get(Context context) {
        // A cached value that is blank once trimmed is ignored, so the lookup runs again.
        if (cachedId != null) {
            //如果缓存有的话，直接返回值
            if (!TextUtils.isEmpty(cachedId.trim())) {
                return cachedId;
            }
        }
        // Null is returned for a null context only when nothing usable is cached yet.
        if (context == null) {
            return null;
        }
        String dhid = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE).getString(DHID_KEY, "");

        if (isValid(dhid)) {
            // Only the first 32 characters are returned; the MD5 tail serves solely to validate
            // the stored value.
            cachedId = getHashPart(dhid);
            return cachedId;
        }

        synchronized (LOCK) {
            // Re-checked under LOCK so that a value set meanwhile is reused rather than generated
            // again.
            if (!TextUtils.isEmpty(cachedId)) {
                return cachedId;
            }

            cachedId = generateId(context);
            if (!TextUtils.isEmpty(cachedId)) {
                return cachedId;
            }

            return null;
        }
    }

    // A stored dhid is 64 chars: a 32-char id followed by the MD5 of that id.
    private boolean isValid(String dhid) {
        if (TextUtils.isEmpty(dhid)) {
            return false;
        }

        if (dhid.length() != 64) {
            return false;
        }

        String hashPart = getHashPart(dhid);
        String checkPart = dhid.substring(32);

        // For example, X followed by md5(X) passes, while any change to either half makes this
        // exact string comparison fail.
        return Md5Util.md5(hashPart).equals(checkPart);
    }

    private String getHashPart(String dhid) {
        return dhid.substring(0, 32);
    }

    private String generateId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String deviceId = "";
        // deviceId is still empty here, so an ANDROID_ID of "abc" becomes "-abc" and the id is
        // md5("-abc").
        if (androidId != null && androidId.length() > 0) {
            if (TextUtils.isEmpty(deviceId)) {
                deviceId += "-";
            }
            deviceId += androidId;
        }

        if (deviceId.length() > 0) {
            return Md5Util.md5(deviceId);
        }

        // Without an ANDROID_ID the id comes from a random UUID, so each generation gives a
        // different value.
        return Md5Util.md5(UUID.randomUUID().toString());
    }
}
