/*
 * Single entry point that configures the SDK once per process. It hands the app's credentials and
 * channel to the shared WKCommon holder, along with a DataAgent that forwards page and event
 * reports to WKData. It then starts each optional module by looking up its class by name and
 * calling its static no-argument init through reflection. The method is synchronized on the class,
 * so concurrent callers run one at a time, and the init flag is set only at the very end, after
 * WKCommon has accepted the parameters.
 */
package com.zennora.openapi;

import android.app.Application;
import android.util.Log;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.data.DataAgent;
import com.zennora.openapi.data.WKData;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * WKAPI 配置入口，必须调用此入口
 */
public class WKConfig {

    /**
     * Becomes true only when WKCommon accepted the parameters; a failed call leaves it false so
     * the app can call init again with corrected values.
     */
    private static boolean isInit = false;

    /**
     * 初始化 WKAPI
     * @param application   Application 实例
     * @param appId     应用 appId
     * @param aesKey    应用 aesKey
     * @param aesIv     应用 aesIV
     * @param md5Key    应用 md5Key
     * @param channel   应用渠道号
     */
    public static synchronized void init(Application application, String appId,
                                         String aesKey, String aesIv, String md5Key, String channel) {
        if (isInit) {
            return;
        }
        // WKCommon stores this anonymous agent, so page and event callbacks made through it later
        // reach WKData's static methods with the same arguments.
        boolean ret = WKCommon.getInstance().init(application, appId, aesKey, aesIv, md5Key, channel, new DataAgent() {
            @Override
            public void onPageStart(String page) {
                WKData.onPageStart(page);
            }

            @Override
            public void onPageEnd(String page) {
                WKData.onPageEnd(page);
            }

            @Override
            public void onEvent(String eventId) {
                WKData.onEvent(eventId);
            }

            @Override
            public void onEvent(String eventId, Map<String, String> map) {
                WKData.onEvent(eventId, map);
            }

            @Override
            public void onEvent(String eventId, Map<String, String> map, long value) {
                WKData.onEvent(eventId, map, value);
            }
        });

        // On rejected parameters none of the optional modules is started and the flag stays false.
        if (!ret) {
            Log.e("WKConfig", "WKConfig.init failed, make sure all argument are correct!!!");
            return;
        }

        /**
         * init WkAnalysis module
         */
        try {
            // The analytics module is started first; unlike the blocks below, this one has no
            // separate ClassNotFoundException branch, so its absence is logged as an error.
            Class<?> dataClz = Class.forName("com.zennora.analytics.WkAnalyticsAgent");
            if (dataClz != null) {
                Method inithodMethod = dataClz.getDeclaredMethod("init");
                if (inithodMethod != null) {
                    inithodMethod.setAccessible(true);
                    // A null receiver works only for a static init; an instance method would throw
                    // here and land in the catch. Each block catches its own failures, so one
                    // module failing does not stop the next.
                    inithodMethod.invoke(null);
                }
            }
        } catch (Throwable e) {
            Log.e("WKConfig", "WKData init error", e);
        }

        try {
            // Push, login, pay and upgrade are started in this order after analytics, and a
            // missing class is skipped without logging.
            Class<?> dataClz = Class.forName("com.elbebex.push.Push");
            if (dataClz != null) {
                Method inithodMethod = dataClz.getDeclaredMethod("init");
                if (inithodMethod != null) {
                    inithodMethod.setAccessible(true);
                    inithodMethod.invoke(null);
                }
            }
        } catch (ClassNotFoundException e) {
            // optional module not present
        } catch (Throwable e) {
            Log.e("WKConfig", "WKPush init error", e);
        }

        try {
            Class<?> dataClz = Class.forName("com.elbebex.auth.openapi.WkLogin");
            if (dataClz != null) {
                Method inithodMethod = dataClz.getDeclaredMethod("init");
                if (inithodMethod != null) {
                    inithodMethod.setAccessible(true);
                    inithodMethod.invoke(null);
                }
            }
        } catch (ClassNotFoundException e) {
            // optional module not present
        } catch (Throwable e) {
            Log.e("WKConfig", "WkLogin init error", e);
        }

        try {
            Class<?> dataClz = Class.forName("com.elbebex.auth.openapi.WkPay");
            if (dataClz != null) {
                Method inithodMethod = dataClz.getDeclaredMethod("init");
                if (inithodMethod != null) {
                    inithodMethod.setAccessible(true);
                    inithodMethod.invoke(null);
                }
            }
        } catch (ClassNotFoundException e) {
            // optional module not present
        } catch (Throwable e) {
            Log.e("WKConfig", "WkPay init error", e);
        }

        try {
            Class<?> dataClz = Class.forName("com.elbebex.sdk.upgrade.openapi.WKUpgrade");
            if (dataClz != null) {
                Method inithodMethod = dataClz.getDeclaredMethod("init");
                if (inithodMethod != null) {
                    inithodMethod.setAccessible(true);
                    inithodMethod.invoke(null);
                }
            }
        } catch (ClassNotFoundException e) {
            // optional module not present
        } catch (Throwable e) {
            Log.e("WKConfig", "WkUpgrade init error", e);
        }

        // Reached even if every optional module failed, since their errors are caught above; later
        // calls then return at the first check.
        isInit = true;
    }

    public static String getSdkVersion() {
        return "2.1.2";
    }
}
