/*
 * Reads the active network from ConnectivityManager and classifies it. A missing service or no
 * active network counts as no connection in every method. A network that is still connecting
 * counts as connected, because each check uses isConnectedOrConnecting.
 */
package com.elbebex.sdk.upgrade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    /**
     * Null when the system service is unavailable or no network is active.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True only when the connected network is a mobile (cellular) one.
     */
    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnectedOrConnecting() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * "wifi", "mobile", "other", or "none" without a connection.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnectedOrConnecting()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // A connected network that is neither Wi-Fi nor mobile, such as Ethernet, gives "other".
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }
}
