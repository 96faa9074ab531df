/*
 * Reports whether the device has an active network that is connected or still connecting.
 */
package com.elbebex.auth.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivitymanager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network, which gives false.
        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
