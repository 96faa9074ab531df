package com.zennora.analytics;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Pair;

import com.zennora.openapi.common.utils.WkUtils;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Process checks, reserved event names and the form encoding the uploaders post.
 */
class AgentHelper {

    /**
     * null until known; initMainProcess sets it for the main process.
     */
    private static volatile Boolean mainProcess;

    /**
     * The main process is the one named after the package.
     */
    static boolean isMainProcess(Context context) {
        if (mainProcess == null) {
            String name = getProcessName(context);
            // An unknown name counts as the main process, the one every app has.
            mainProcess = TextUtils.isEmpty(name) || name.equals(context.getPackageName());
        }
        return mainProcess;
    }

    static void initMainProcess(Context context) {
        mainProcess = Boolean.TRUE;
    }

    private static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Throwable e) {
            Logs.e(e);
        }
        return null;
    }

    /**
     * True when the manifest declares WkMultiProcessAgentService, through which other processes
     * reach the tracker of the main process.
     */
    static boolean hasMultiProcessService(Context context) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, WkMultiProcessAgentService.class), 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Names starting with "$" belong to the SDK's own events ($register, $login, $error...).
     */
    static boolean isReservedKey(String key) {
        return key != null && key.startsWith("$");
    }

    /**
     * A caller's event id that looks like a reserved one gets a "_" in front, so it is never taken
     * for the SDK's own event.
     */
    static String escapeReservedKey(String key) {
        return isReservedKey(key) ? "_" + key : key;
    }

    /**
     * application/x-www-form-urlencoded body: key=value pairs joined by '&', UTF-8 encoded; a null
     * value is sent empty.
     */
    static String buildQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (Throwable e) {
            Logs.e(e);
        }
        return sb.toString();
    }

    static String getKernelVersion() {
        return System.getProperty("os.version");
    }

    /**
     * The "wkcid" and "wktag" meta-data values of the app's manifest; null when absent.
     */
    static Pair<String, String> getWkcidInfo(Context context) {
        return Pair.create(WkUtils.getMetaDataValue("wkcid", context), WkUtils.getMetaDataValue("wktag", context));
    }
}
