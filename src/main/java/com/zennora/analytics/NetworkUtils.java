/*
 * Reads the active network from ConnectivityManager and reduces it to a type string and three
 * connection checks. Every query goes through getActiveNetwork, which turns a missing service or
 * any thrown error into null, so each query then reports no network instead of failing.
 */
package com.zennora.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as the uploaders and device params see it.
 */
class NetworkUtils {

    private static NetworkInfo getActiveNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Throwable e) {
            Logs.e(e);
            return null;
        }
    }

    /**
     * "wifi" or "mobile" for a connected network, "" without one.
     */
    static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        // Any connected type other than Wi-Fi, ethernet included, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    static boolean isNetworkUnavailable(Context context) {
        return !isNetworkAvailable(context);
    }

    static boolean isNetworkConnecting(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // True only while the network is still connecting; a fully connected network gives false
        // here.
        return info != null && info.isConnectedOrConnecting() && !info.isConnected();
    }
}
