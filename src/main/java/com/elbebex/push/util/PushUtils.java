/*
 * Static helpers shared by the push components: process checks, manifest lookups, intent dispatch,
 * option serialisation and a few device queries. Most methods catch their own exceptions and
 * return a fallback (null, false or an empty string) instead of throwing. optionToJson and
 * jsonToOption form a pair that flattens options to the short keys p1–p8, so they can travel as a
 * string extra, as SubPushService reads them.
 */
package com.elbebex.push.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elbebex.push.PushOption;
import com.elbebex.push.WkPushOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

public final class PushUtils {



    /**
     * Takes the application's declared process name and falls back to the package name when that
     * is null or the lookup throws; the result is null only for a null context.
     */
    public static String getProcessName(Context ctx) {
        String proc = null;
        if (ctx != null) {
            try {
                proc = ctx.getApplicationInfo().processName;
            } catch (Exception e) {
                PushErrorLogger.log(e);
            } finally {
                if (proc == null) {
                    proc = ctx.getPackageName();
                }
            }
        }

        return proc;
    }

    /**
     * Any Exception is swallowed without logging and gives null, which registerReceiver also
     * returns when no sticky broadcast matches, so callers cannot tell the two cases apart.
     */
    public static Intent registerReceiverSafely(Context context, BroadcastReceiver bcr, IntentFilter f) {
        try {
            return context.registerReceiver(bcr, f);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null fields are written as empty strings, so all keys p1–p8 are present; a plain PushOption
     * gets empty p7 and p8. Returns null for null input or if building the JSON fails.
     */
    public static String optionToJson(PushOption op) {
        if (op != null) {
            try {
                JSONObject json = new JSONObject();

                String p1 = op.getAppId();
                json.put("p1", p1 == null ? "" : p1);
                String p2 = op.getAeskey();
                json.put("p2", p2 == null ? "" : p2);
                String p3 = op.getAesiv();
                json.put("p3", p3 == null ? "" : p3);
                String p4 = op.getMd5key();
                json.put("p4", p4 == null ? "" : p4);
                String p5 = op.getChannel();
                json.put("p5", p5 == null ? "" : p5);
                String p6 = op.getOrigChanId();
                json.put("p6", p6 == null ? "" : p6);

                if (op instanceof WkPushOption) {
                    WkPushOption wkop = (WkPushOption) op;
                    String p7 = wkop.getDHID();
                    json.put("p7", p7 == null ? "" : p7);
                    String p8 = wkop.getUHID();
                    json.put("p8", p8 == null ? "" : p8);
                } else {
                    json.put("p7", "");
                    json.put("p8", "");
                }

                return json.toString();
            } catch (Exception e) {
                PushErrorLogger.log(e);
            }
        }
        return null;
    }

    /**
     * Empty input, invalid JSON or an empty object give null. Missing keys read as empty strings
     * because optString defaults to "", so a round trip through optionToJson turns null fields
     * into empty strings.
     */
    public static WkPushOption jsonToOption(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                if (obj.length() == 0) {
                    return null;
                }

                WkPushOption op = new WkPushOption();

                op.setAppId(obj.optString("p1"));
                op.setAeskey(obj.optString("p2"));
                op.setAesiv(obj.optString("p3"));
                op.setMd5key(obj.optString("p4"));
                op.setChannel(obj.optString("p5"));
                op.setOrigChanId(obj.optString("p6"));

                op.setDHID(obj.optString("p7"));
                op.setUHID(obj.optString("p8"));

                return op;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Matches the name Android gives a private process declared as ":push", e.g. package a.b gives
     * a.b:push.
     */
    public static boolean isPushProcessRunning(Context ctx) {
        if (ctx != null) {
            String service = ctx.getPackageName() + ":push";
            return isProcessRunning(ctx, service);
        } else {
            return false;
        }
    }

    /**
     * Requires an exact name match in the running-process list; a null list or any exception, such
     * as a process entry with a null name, counts as not running.
     */
    private static boolean isProcessRunning(Context context, String serviceName) {
        try {
            if (context != null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                if (appProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo process : appProcesses) {
                        if (process.processName.equals(serviceName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            PushErrorLogger.log(e);
        }
        return false;
    }


    /**
     * Returns "" when the telephony service is missing or the call throws, for example a
     * SecurityException without the phone-state permission; the platform call itself may still
     * return null.
     */
    public static String getDeviceId(Context cxt) {//获取设备id
        try {
            TelephonyManager telephonyManager = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "";
            }
            return telephonyManager.getDeviceId();
        } catch (Exception e) {
            PushErrorLogger.log(e);
            return "";
        }
    }

    /**
     * Null for a null context, a missing ConnectivityManager, no active network, or any failure.
     */
    public static NetworkInfo getActiveNetwork(Context context) {
        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                return cm != null ? cm.getActiveNetworkInfo() : null;
            } catch (Throwable e) {
                PushErrorLogger.log(e);
            }
        }

        return null;
    }

    /**
     * Returns the MD5 of the whole file as 32 lowercase hex digits, or null on any failure.
     */
    public static String getFileMd5(File file) {
        String value = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // Maps the whole file read-only rather than streaming it; the mapped length is
            // file.length() taken at the time of the call.
            MappedByteBuffer byteBuffer = in.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            BigInteger bi = new BigInteger(1, md5.digest());
            // Signum 1 keeps the value non-negative, and %032x restores leading zeros: a digest
            // starting with byte 0x00 would otherwise print only 30 digits.
            value = String.format("%032x", bi);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * where selects the call: 0 starts an activity, 1 starts a service, 2 sends a broadcast, and
     * any other value does nothing. Failures are only logged, so the caller gets no sign that
     * delivery failed.
     */
    public static void dispatchIntent(Context ctx, Intent intent, int where) {
        try {
            if (where == 0) {
                ctx.startActivity(intent);
            } else if (where == 1) {
                ctx.startService(intent);
            } else if (where == 2) {
                ctx.sendBroadcast(intent);
            }
        } catch (Throwable e) {
            PushErrorLogger.log(e);
        }
    }


    /**
     * Compares full class names with the activities the package declares; a package with none
     * yields a null array, and the NullPointerException is caught and logged, returning false.
     */
    public static boolean hasActivity(Context ctx, String name) {
        try {
            ActivityInfo[] as = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activity : as) {
                if (activity.name.equals(name)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            PushErrorLogger.log(e);
        }
        return false;
    }

    /**
     * Same lookup over declared services; PushJobScheduler uses it to confirm PushJobService is in
     * the manifest before scheduling.
     */
    public static boolean hasService(Context ctx, String name) {
        try {
            ServiceInfo[] as = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo s : as) {
                if (s.name.equals(name)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            PushErrorLogger.log(e);
        }
        return false;
    }

    /**
     * Any failure, including a null PowerManager, is logged and reported as the screen being off.
     */
    public static boolean isScreenOn(Context context) {
        try {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        } catch (Throwable th) {
            PushErrorLogger.log(th);
            return false;
        }
    }



}
