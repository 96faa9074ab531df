/*
 * Reads details of the connected Wi-Fi network for the parameter builders. getCurrentWifi requires
 * coarse location permission. It takes the SSID, BSSID and security level from the saved
 * configuration whose SSID matches the connection. When the configured BSSID is empty or
 * 00:00:00:00:00:00, it uses the connection's own BSSID, but only while the type-1 network is
 * connected.
 */
package com.zennora.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

public class WifiUtils {
    /**
     * Returns the first configured network whose quote-trimmed SSID equals the connection's. Null
     * results from a missing SSID, a null list, no match or any exception, which is logged.
     */
    public static WifiConfiguration getConfiguredNetwork(Context context, WifiInfo info) {
        if (info != null && info.getSSID() != null) {
            try {
                String ssid = trimSsidQuotes(info.getSSID());

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                if (configuredNetworks != null) {
                    Iterator<WifiConfiguration> iterator = configuredNetworks.iterator();

                    while(true) {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        WifiConfiguration conf = iterator.next();
                        if (ssid.equals(trimSsidQuotes(conf.SSID))) {
                            return conf;
                        }
                    }
                }

            } catch (Exception e) {
                Logs.e(e);
            }
        }

        return null;
    }

    /**
     * "\"Home\"" becomes Home. A lone quote character, or a value quoted at only one end, is
     * returned unchanged.
     */
    public static String trimSsidQuotes(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return ssid;
        } else {
            int len = ssid.length();
            return len > 1 && ssid.charAt(0) == '"' && ssid.charAt(len - 1) == '"' ? ssid.substring(1, len - 1) : ssid;
        }
    }

    /**
     * Key-management bit 1 gives 2, and bit 2 or 3 gives 3. Otherwise a non-null first WEP key
     * gives 1 and anything else 0. conf must not be null.
     */
    public static int getSecurityType(WifiConfiguration conf) {
        if (conf.allowedKeyManagement.get(1)) {
            return 2;
        } else if (!conf.allowedKeyManagement.get(2) && !conf.allowedKeyManagement.get(3)) {
            return conf.wepKeys[0] != null ? 1 : 0;
        } else {
            return 3;
        }
    }

    public static boolean isValidBssid(String bssid) {
        if (bssid != null) {
            if (bssid.length() == 0) {
                return false;
            }

            if (!bssid.equals("00:00:00:00:00:00")) {
                return true;
            }
        }

        return false;
    }

    public static WifiSnapshot getCurrentWifi(Context context) {
        WifiSnapshot snapshot = new WifiSnapshot();

        // Without the permission the snapshot keeps its empty defaults, so callers still receive
        // empty strings.
        if (!PermissionHelper.hasCoarseLocationPermission(context)) {
            return snapshot;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;

        try {
            info = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            Logs.e(e);
        }

        String ssid = "";
        String bssid = "";
        int securityLevel = 0;
        if (info != null && info.getSSID() != null) {
            WifiConfiguration conf = getConfiguredNetwork(context, info);
            if (conf != null) {
                ssid = trimSsidQuotes(conf.SSID);
                bssid = conf.BSSID;
                securityLevel = getSecurityType(conf);
            }
        }

        // The fallback changes only the BSSID; ssid stays "" and the level 0 when no configuration
        // matched, and getBSSID may supply null.
        if (!isValidBssid(bssid)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(1);
            if (info != null && activeNetwork != null && activeNetwork.isConnected()) {
                bssid = info.getBSSID();
            }
        }

        snapshot.ssid = ssid;
        snapshot.bssid = bssid;
        snapshot.securityLevel = securityLevel;
        return snapshot;
    }
}
