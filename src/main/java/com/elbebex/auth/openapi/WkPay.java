package com.elbebex.auth.openapi;

import android.app.Activity;

import com.elbebex.auth.app.WkAPIFactory;
import com.zennora.openapi.common.log.WkLog;

/**
 * Pay entry: sends an order (WkSDKParams "pay") to the external app, or offers its download where it
 * is absent or too old.
 */
public class WkPay {

    /** Started by WKConfig.init; pay needs nothing set up before pay. */
    public static void init() {
        WkLog.d("WkPay init");
    }

    public static void pay(Activity activity, WkSDKParams req) {
        WkAPIFactory.createIWKAPI(activity).sendReq(req);
    }
}
