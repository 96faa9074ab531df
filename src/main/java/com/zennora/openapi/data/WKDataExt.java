/*
 * Takes userId before channel and paySource before itemCount. Each method restores the agent's own
 * order when it forwards. All other calls pass their arguments through as given.
 */
package com.zennora.openapi.data;

import com.zennora.analytics.WkAnalyticsAgent;

/**
 * Static facade that forwards each call to WkAnalyticsAgent, in the argument order its methods
 * take. It holds no state of its own.
 */
public class WKDataExt {

    /**
     * Integer codes for the paySource argument of onPayStart. They are passed on unchanged, so a
     * value outside 1 to 9 is not rejected here.
     */
    public static final class PaySource {
        public static final int GooglePlay = 1;
        public static final int Alipay = 2;
        public static final int Unipay = 3;
        public static final int Tenpay = 4;
        public static final int ChinaMobile = 5;
        public static final int ChinaUnicom = 6;
        public static final int ChinaTelecom = 7;
        public static final int Paypal = 8;
        public static final int Shengpay = 9;
    }

    public static void onRegister(String userId, String channel) {
        // The agent takes channel first, so the two strings are swapped here. Both are Strings, so
        // a wrong order still compiles and would file each value under the other.
        WkAnalyticsAgent.onRegister(channel, userId);
    }

    public static void onProfileSignIn(String userId, String channel) {
        // Same channel-first swap as onRegister.
        WkAnalyticsAgent.onProfileSignIn(channel, userId);
    }

    public static void onProfileSignOff() {
        WkAnalyticsAgent.onProfileSignOff();
    }

    public static void onPayStart(String transId, double amount, String currency, int paySource, int itemCount) {
        // itemCount and paySource are both ints, so the compiler cannot catch a swap. For example,
        // Alipay (2) with 3 items is forwarded as 3 then 2.
        WkAnalyticsAgent.onPayStart(transId, amount, currency, itemCount, paySource);
    }

    public static void onPaySuccess(String transId) {
        WkAnalyticsAgent.onPaySuccess(transId);
    }

    public static void onPayCancel(String transId) {
        WkAnalyticsAgent.onPayCancel(transId);
    }

    public static void onPayError(String transId, String error) {
        WkAnalyticsAgent.onPayError(transId, error);
    }

    public static void onCharge(double amount) {
        WkAnalyticsAgent.onCharge(amount);
    }

    public static void onReward(double virtualCurrencyAmount, String reason) {
        WkAnalyticsAgent.onReward(virtualCurrencyAmount, reason);
    }

    public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
        WkAnalyticsAgent.onPurchase(item, itemNumber, priceInVirtualCurrency);
    }

    public static void onUse(String item, int itemNumber) {
        WkAnalyticsAgent.onUse(item, itemNumber);
    }
}
