package com.elbebex.auth.openapi;

import android.app.Activity;

import com.elbebex.auth.app.WkAPIFactory;
import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.log.WkLog;

/**
 * Sign-in entry: asks for a user token for the app that WKConfig was set up with. The result comes
 * back to the app's WifiActivity as a WkSDKResp.
 */
public class WkLogin {

    /** Started by WKConfig.init; sign-in needs nothing set up before login. */
    public static void init() {
        WkLog.d("WkLogin init");
    }

    public static void login(Activity activity) {
        WkSDKParams req = new WkSDKParams("login");
        req.mAppId = WKCommon.getInstance().getAppId();
        req.mPackageName = activity.getPackageName();
        WkAPIFactory.createIWKAPI(activity).sendReq(req);
    }
}
