package com.elbebex.sdk.upgrade;

import android.content.Context;

public final class UpgradeNetworkUtils {

    /**
     * The "netModel" value sent to the upgrade server: the same network type the stats carry.
     */
    public static String getNetModel(Context context) {
        return NetworkUtils.getNetworkType(context);
    }
}
