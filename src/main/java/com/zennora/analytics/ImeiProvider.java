/*
 * Returns the device IMEI from DeviceUtils only when the phone-state permission check passes, and
 * null otherwise.
 */
package com.zennora.analytics;

import android.content.Context;

import com.zennora.openapi.common.utils.DeviceUtils;

public class ImeiProvider {

    public static String getImei(Context context) {
        if (!PermissionHelper.hasPhoneStatePermission(context)) {
            return null;
        }

        return DeviceUtils.getIMEI(context);
    }
}
