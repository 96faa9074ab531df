package com.elbebex.auth.stub;

import android.app.Activity;
import android.content.Intent;

import com.elbebex.auth.openapi.WkSDKParams;
import com.elbebex.auth.util.AndroidUtils;

/**
 * A request as it travels in an intent: to the external app (sendChina) or to H5AuthActivity. The
 * extras are what, appid, pkg and param.
 */
public class WkSDKReq {
    private static final String WK_PACKAGE = "com.snda.wifilocating";

    public String mWhat;
    public String mAppId;
    public String mPackageName;
    public String mParams;

    /** Returns null for a null intent; a missing extra leaves its field null. */
    public static WkSDKReq decode(Intent intent) {
        if (intent == null) {
            return null;
        }
        WkSDKReq req = new WkSDKReq();
        req.mWhat = intent.getStringExtra("what");
        req.mAppId = intent.getStringExtra("appid");
        req.mPackageName = intent.getStringExtra("pkg");
        req.mParams = intent.getStringExtra("param");
        return req;
    }

    /** Starts the external app's pay or sign-in screen with the request. */
    public static void sendChina(Activity activity, WkSDKParams params) {
        Intent intent = new Intent();
        if ("pay".equals(params.mWhat)) {
            intent.setClassName(WK_PACKAGE, "com.wifipay.sdk.app.WifiPayActivity");
        } else {
            intent.setClassName(WK_PACKAGE, "com.elbebex.auth.ui.AuthActivity");
        }
        intent.putExtra("what", params.mWhat);
        intent.putExtra("appid", params.mAppId);
        intent.putExtra("pkg", params.mPackageName);
        intent.putExtra("param", params.mParams);
        AndroidUtils.startActivitySafely(activity, intent);
    }
}
