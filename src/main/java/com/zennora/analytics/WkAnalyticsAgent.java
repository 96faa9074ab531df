/*
 * Static facade over a single AnalyticsTracker. initSdk first applies any debug mode chosen before
 * it, then initialises the tracker. Page, custom and predefined business events are turned into
 * attribute maps and queued for the tracker. Sign-in stores a user id that later payment, charge,
 * reward, purchase and use events attach as "$uid", and sign-off sends then clears it.
 * Payment-start attributes are kept per order id, so the matching success, cancel or error event
 * merges them and drops the entry. Package-private helpers read and set debug and test flags held
 * in SdkConfig.
 */
package com.zennora.analytics;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zennora.openapi.common.WKCommon;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Static entry point. Each public call checks its input on the caller's thread, takes the
 * timestamp there, and then hands the tracker work to ApiTaskExecutor.
 */
public class WkAnalyticsAgent {

    /**
     * One tracker for the process, created when the class loads.
     */
    private static AnalyticsTracker tracker = new AnalyticsTracker();
    private static Context appContext;
    /**
     * Holds a mode set through applyDebugLevel before initSdk has stored a context; initSdk
     * applies it.
     */
    private static int pendingDebugMode = 0;
    
    /**
     * Reads the application, ids and keys from the shared WKCommon instance and passes them to
     * initSdk.
     */
    private static synchronized void init() {
        WKCommon common = WKCommon.getInstance();
        initSdk(common.getApplication(), common.getAppId(), common.getAesKey(),
                common.getAesIv(), common.getMd5Key(), common.getChannel());
    }

    /**
     * 设置 AES KEY 和 IV，以及 MD5 KEY，并初始化 SDK
     * 
     * @param application
     * @param aesKey
     * @param aesIv
     * @param md5Key
     */
    @Deprecated
    public static synchronized void initSdk(Application application, String PID, String aesKey,
            String aesIv, String md5Key, String channel) {

        // appContext is stored first, so later setDebugMode calls apply at once instead of being
        // deferred. The mode is applied before tracker.init runs.
        appContext = application.getApplicationContext();
        SdkConfig.applyMode(pendingDebugMode, application.getApplicationContext());
        tracker.init(application, PID, aesKey, aesIv, md5Key, channel);
    }

    /**
     * 手动上报页面开始状态
     * 
     * @param page
     */
    @Deprecated
    public static void onPageStart(final String page) {

        if (TextUtils.isEmpty(page)) {
            Log.w("WKData", "onPageStart page is null");
            return;
        }

        final long timestamp = System.currentTimeMillis();
        ApiTaskExecutor.execute(new SafeRunnable() {

            @Override
            public void execute() {
                tracker.trackPage(page, timestamp);
            }
        });

    }

    /**
     * 手动上报页面流出状态
     * 
     * @param page
     */
    @Deprecated
    public static void onPageEnd(final String page) {
        if (TextUtils.isEmpty(page)) {

            Log.w("WKData", "onPageEnd page is null");
            return;
        }

        final long timestamp = System.currentTimeMillis();
        ApiTaskExecutor.execute(new SafeRunnable() {

            @Override
            public void execute() {
                tracker.trackPageEnd(page, timestamp);
            }
        });

    }

    /**
     * 该方法用于记录产生的事件
     * 
     * @param funId 事件ID，要求不能为空
     * @param acc 事件的属性
     * @param value 事件的数值
     */
    @Deprecated
    public static void onEvent(String funId, Map<String, String> acc, long value) {
        trackEvent(true, funId, acc, value);
    }

    /**
     * isToUpload is true only from onEvent; predefined events arrive through trackSimpleEvent with
     * false and a value of -1.
     */
    private static void trackEvent(final boolean isToUpload, final String funId, final Map<String, String> acc, long value) {
        if (TextUtils.isEmpty(funId)) {
            Log.w("WKData", "onEvent funId is null");
            return;
        }

        final long timestamp = System.currentTimeMillis();
        ApiTaskExecutor.execute(new SafeRunnable() {

            @Override
            public void execute() {
                // The attribute map is handed over as given, so a caller must not change it after
                // the call.
                tracker.onEvent(isToUpload, funId, acc, timestamp, value);
            }
        });

    }



    private static void trackSimpleEvent(String key, Map<String, String> val) {

        trackEvent(false, key, val, -1);
    }

    /**
     * 注册事件
     * 
     * @param type注册的类型
     * @param uid用户在应用中的id
     */
    @Deprecated
    public static void onRegister(String type, String uid) {
        // A missing uid drops the event with a warning; a missing type only leaves out "provider".
        if (TextUtils.isEmpty(uid)) {
            Log.w("WKData", "onRegisterUser userId is empty");
            return;
        }

        Map<String, String> acc = new HashMap<String, String>(2);
        if (!TextUtils.isEmpty(type)) {
            acc.put("provider", type);
        }
        acc.put("$uid", uid);
        trackSimpleEvent("$register", acc);

    }

    /**
     * 登陆事件
     * 
     * @param type客户使用的账号类型
     * @param uid用户在应用中的id
     */
    @Deprecated
    public static void onProfileSignIn(String type, String uid) {
        if (TextUtils.isEmpty(uid)) {
            Log.w("WKData", "onProfileSignIn userId is empty");
            return;
        }

        // Set on the caller's thread before the event is queued, so calls made right after sign-in
        // already carry this id.
        userId = uid;
        Map<String, String> acc = new HashMap<String, String>(2);
        if (!TextUtils.isEmpty(type)) {
            acc.put("provider", type);
        }
        acc.put("$uid", uid);
        trackSimpleEvent("$login", acc);
    }

    /**
     * 登出事件，不需要参数
     */
    @Deprecated
    public static void onProfileSignOff() {
        // Without a prior sign-in the "$uid" value is null. The id is cleared only after the event
        // is queued.
        Map<String, String> acc = new HashMap<String, String>(1);
        acc.put("$uid", userId);
        trackSimpleEvent("$logout", acc);
        userId = null;
    }


    /**
     * Concurrent map keyed by order id; a second onPayStart with the same id replaces the earlier
     * entry.
     */
    private static Map<String, Map<String, String>> payOrders = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * 支付开始事件
     */
    @Deprecated
    public static void onPayStart(String orderId, double cash, String item, int number, int pay_type) {
        // Negative cash or an empty order id is dropped without a log.
        if (cash < 0) {
            // illegal
            return;
        }

        if (TextUtils.isEmpty(orderId)) {
            // illegal
            return;
        }

        Map<String, String> acc = new HashMap<String, String>(6);
        acc.put("cash", Double.toString(cash));
        acc.put("item", item);
        acc.put("number", number + "");
        acc.put("source", pay_type + "");
        acc.put("orderId", orderId);

        if (!TextUtils.isEmpty(userId)) {
            acc.put("$uid", userId);
        }

        // The same map is stored for the later result event and sent with "$paystart".
        payOrders.put(orderId, acc);

        trackSimpleEvent("$paystart", acc);
    }

    @Deprecated
    public static void onPaySuccess(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            // illegal
            return;
        }

        Map<String, String> acc = new HashMap<String, String>(2);
        acc.put("orderId", orderId);

        if (!TextUtils.isEmpty(userId)) {
            acc.put("$uid", userId);
        }

        // Stored start attributes are added last, so they override this call's fields. Example: a
        // start under user A and success after signing in as B sends "$uid" A; if the start had no
        // "$uid", the current one stays.
        if (payOrders.containsKey(orderId)) {
            Map<String, String> orderInfo = payOrders.get(orderId);
            if (orderInfo != null) {
                acc.putAll(payOrders.get(orderId));
            }
            // Removed so a repeated result for the same order sends only its own fields.
            payOrders.remove(orderId);
        }

        trackSimpleEvent("$paysuccess", acc);
    }

    @Deprecated
    public static void onPayCancel(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            // illegal
            return;
        }

        Map<String, String> acc = new HashMap<String, String>(2);
        acc.put("orderId", orderId);

        if (!TextUtils.isEmpty(userId)) {
            acc.put("$uid", userId);
        }

        // Same merge and removal as onPaySuccess.
        if (payOrders.containsKey(orderId)) {
            Map<String, String> orderInfo = payOrders.get(orderId);
            if (orderInfo != null) {
                acc.putAll(payOrders.get(orderId));
            }
            payOrders.remove(orderId);
        }

        trackSimpleEvent("$paycancel", acc);
    }

    @Deprecated
    public static void onPayError(String orderId, String errorType) {
        if (TextUtils.isEmpty(orderId)) {
            // illegal
            return;
        }

        Map<String, String> acc = new HashMap<String, String>(3);
        acc.put("orderId", orderId);
        acc.put("label", errorType);

        if (!TextUtils.isEmpty(userId)) {
            acc.put("$uid", userId);
        }

        // Same merge as onPaySuccess; the start map has no "label", so the error type survives it.
        if (payOrders.containsKey(orderId)) {
            Map<String, String> orderInfo = payOrders.get(orderId);
            if (orderInfo != null) {
                acc.putAll(payOrders.get(orderId));
            }
            payOrders.remove(orderId);
        }

        trackSimpleEvent("$payerror", acc);
    }

    @Deprecated
    public static void onCharge(double amount) {
        // Only negative amounts are dropped; NaN passes because NaN < 0 is false.
        if (amount < 0) {
            // illegal
            return;
        }


        Map<String, String> acc = new HashMap<String, String>(2);
        acc.put("amount", Double.toString(amount));

        if (!TextUtils.isEmpty(userId)) {
            acc.put("$uid", userId);
        }

        trackSimpleEvent("$charge", acc);
    }

    @Deprecated
    public static void onReward(double amount, String reason) {
        if (amount < 0) {
            // illegal
            return;
        }

        Map<String, String> acc = new HashMap<String, String>(3);
        acc.put("reason", reason);
        acc.put("amount", Double.toString(amount));
        if (!TextUtils.isEmpty(userId)) {
            acc.put("$uid", userId);
        }

        trackSimpleEvent("$reward", acc);
    }

    @Deprecated
    public static void onPurchase(String item, int number, double price) {
        // Empty item or negative price is dropped; number is not checked and may be negative.
        if (TextUtils.isEmpty(item) || price < 0) {
            // illegal
            return;
        }

        Map<String, String> acc = new HashMap<String, String>(4);
        acc.put("item", item);
        acc.put("number", number + "");
        acc.put("amount", Double.toString(price));

        if (!TextUtils.isEmpty(userId)) {
            acc.put("$uid", userId);
        }

        trackSimpleEvent("$purchase", acc);
    }

    @Deprecated
    public static void onUse(String item, int number) {
        if (TextUtils.isEmpty(item)) {
            // illegal
            return;
        }

        Map<String, String> acc = new HashMap<String, String>(3);
        acc.put("item", item);
        acc.put("number", number + "");
        if (!TextUtils.isEmpty(userId)) {
            acc.put("$uid", userId);
        }

        trackSimpleEvent("$use", acc);
    }

    /**
     * 开启或关闭 debug 模式
     * 
     * @param open
     */
    @Deprecated
    public static void setDebugMode(boolean open) {
        if (open) {
            // true selects mode 1 and false mode 0; before initSdk the mode is only recorded.
            applyDebugLevel(1, appContext);
        } else {
            applyDebugLevel(0, appContext);
        }
    }


    private static String userId;

    // 尚未初始化时先记下模式，初始化时再应用
    static void applyDebugLevel(int level, Context context) {
        if (context == null) {
            pendingDebugMode = level;
        } else {
            SdkConfig.applyMode(level, context);

        }
    }

    static boolean isDebugEnable() {
        // True only after mode 1 was applied, not for modes 2 or 3.
        return SdkConfig.currentMode == 1;
    }

    static void setRealtimeDebug(boolean val) {
        SdkConfig.realtimeDebug = val;
    }

    static boolean isInDbFailureMock() {
        return SdkConfig.dbFailureMock;
    }

    static void setDbFailureMock(boolean val) {
        SdkConfig.dbFailureMock = val;
    }

    static boolean isRealtimeDebugEnable() {
        return SdkConfig.realtimeDebug;
    }

    static void triggerError() {
        try {
            // Reading index 4 of a three-element array throws ArrayIndexOutOfBoundsException,
            // which the catch logs with DebugLog.d.
            int[] a = new int[3];
            int i = a[4];
        } catch (Throwable e) {
            DebugLog.d(e, "TriggerSelfError");
        }
    }

    /**
     * 设置应用的设备 id
     * 
     * @param id
     */
    @Deprecated
    public static void setAppDeviceId(String id) {
        // Empty input clears the id. Otherwise the id is trimmed: "  abc " stores "abc", while
        // whitespace alone returns early and keeps the previous id.
        if (TextUtils.isEmpty(id)) {
            SdkConfig.deviceId = null;
            return;
        }

        if (!TextUtils.isEmpty(id)) {
            id = id.trim();
            if (TextUtils.isEmpty(id)) {
                return;
            }
            SdkConfig.deviceId = id;
        }
    }

    /**
     * Returns the shared tracker used by every call in this class.
     */
    static AnalyticsTracker getTracker() {
        return tracker;
    }
    
}
