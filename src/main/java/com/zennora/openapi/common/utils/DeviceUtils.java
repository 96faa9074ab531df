/*
 * Static helpers that read device identifiers and the screen size, memoizing each non-blank result
 * in a static field for the life of the process. The MAC address source depends on the API level:
 * WifiManager before M, the network interface from M on, the sysfs files only on M itself, and
 * WifiManager as the last resort. Readers swallow failures and report them as an empty string or
 * null, which callers treat alike through TextUtils.isEmpty. Nothing is synchronized, so
 * concurrent first calls may each do the lookup.
 */
package com.zennora.openapi.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Locale;

public class DeviceUtils {
    private static String mac = null;
    private static String screenResolution = null;
    private static String imei = null;

    public static String getMac(Context context) {
        // A blank cached value is treated as unset, so an earlier failed lookup is retried on
        // every call.
        if (mac != null && !TextUtils.isEmpty(mac.trim())) {
            return mac;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mac = readWifiManagerMac(context);
        } else {
            // Gives null when neither interface exists and "" when reading it throws;
            // TextUtils.isEmpty treats both as empty here.
            String macStr = readNetworkInterfaceMac();
            if (!TextUtils.isEmpty(macStr)) {
                mac = macStr;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                macStr = readSysFileMac();
                if (!TextUtils.isEmpty(macStr)) {
                    mac = macStr;
                } else {
                    // fallback result is not cached
                    return readWifiManagerMac(context);
                }
            } else {
                return readWifiManagerMac(context);
            }
        }

        return mac;
    }

    private static String readNetworkInterfaceMac() {
        try {
            // wlan0 is preferred; eth0 is tried only when no wlan0 interface exists.
            NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("eth0");
            }

            if (networkInterface == null) {
                return null;
            }
            
            byte[] macBytes = networkInterface.getHardwareAddress();
            if (macBytes == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder(18);
            for(byte b : macBytes){
                if(sb.length() > 0) sb.append(':');
                // Formatter adds 256 to a negative byte under %x, so each byte becomes exactly two
                // hex digits, e.g. -1 gives "ff"; six bytes yield 17 characters, within the
                // builder's initial capacity of 18.
                sb.append(String.format("%02x", b));
            }

            return sb.toString().toLowerCase(Locale.getDefault());
        } catch (Throwable ex) {
            // ignored exception
        }

        return "";
    }

    private static String readWifiManagerMac(Context context) {
        if (context == null) {
            return "";
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String macStr = "";
            WifiInfo connectionInfo;
            if ((connectionInfo = wifiManager.getConnectionInfo()) != null) {
                macStr = connectionInfo.getMacAddress();
            }

            // A null or empty address, or the fixed value 02:00:00:00:00:00, is reported as "".
            return macStr != null && macStr.length() > 0
                     && !macStr.equals("02:00:00:00:00:00") ? macStr : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String readSysFileMac() {
        try {
            String[] sysMacPath = {
                    "/sys/class/net/wlan0/address", "/sys/class/net/eth0/address",
                    "/sys/devices/virtual/net/wlan0/address"
            };
            for (int i = 0; i < sysMacPath.length; ++i) {
                try {
                    // The first path whose file has a line wins; an empty first line is returned
                    // as "", which getMac then treats as not found.
                    String mac = readFirstLine(sysMacPath[i]);
                    if (mac != null) {
                        return mac;
                    }
                } catch (Throwable e) {
                    // ignored exception, continue testing next
                }
            }
        } catch (Throwable e) {
            // ignored exception
        }

        return null;
    }

    private static String readFirstLine(String path) {
        try {
            String firstLine = null;
            FileReader file = new FileReader(path);
            BufferedReader bufferedReader = null;
            if (file != null) {
                try {
                    bufferedReader = new BufferedReader(file, 1024);
                    // An empty file gives null here, as readLine does at end of stream, so
                    // readSysFileMac moves on to the next path.
                    firstLine = bufferedReader.readLine();
                } finally {
                    if (file != null) {
                        try {
                            file.close();
                        } catch (Throwable e) {
                            // ignore exception
                        }
                    }
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Throwable e) {
                            // ignore exception
                        }
                    }
                }

            }

            return firstLine;
        } catch (Throwable ex) {
            return null;
        }
    }

    public static String getScreenResolution(Context context) {
        if (!TextUtils.isEmpty(screenResolution)) {
            return screenResolution;
        }

        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The larger dimension always comes first, so a 1080x1920 portrait display and its
            // landscape rotation both give "1920*1080".
            if (dm.widthPixels > dm.heightPixels) {
                screenResolution = Integer.toString(dm.widthPixels) + "*"
                        + Integer.toString(dm.heightPixels);
            } else {
                screenResolution = Integer.toString(dm.heightPixels) + "*"
                        + Integer.toString(dm.widthPixels);
            }
        } catch (Exception e) {
            // A failure, including a null context, returns "" without caching, so the next call
            // tries again.
            return "";
        }

        return screenResolution;
    }

    public static String getIMEI(Context context) {
        if (imei != null && !TextUtils.isEmpty(imei.trim())) {
            return imei;
        }

        String id = null;
        try {
            TelephonyManager telephony_manager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephony_manager != null) {
                // getDeviceId needs the READ_PHONE_STATE permission; without it the
                // SecurityException is caught and id stays null.
                id = telephony_manager.getDeviceId();
            }
        } catch (Throwable ex) {
            // ignored exception
        }

        // An empty result is stored, but the blank check above makes the next call query again.
        imei = id != null ? id : "";

        return imei;
    }
}
