package com.elbebex.auth.stub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbebex.auth.util.AndroidUtils;

/**
 * A result as it travels back to the app: WifiActivity of the requesting package receives it. The
 * extras are what, retcode, retmsg and data.
 */
public class WkSDKResp {
    /** The activity that each app using this SDK declares (exported) to receive results. */
    private static final String RESULT_ACTIVITY = "com.ixvavia.ext.wifi.WifiActivity";

    public String mWhat;
    public String mData;
    public String mRetMsg;
    public int mRetCode;

    public WkSDKResp(String what) {
        this.mWhat = what;
    }

    /** Returns null for an intent that carries no result (no "what" extra). */
    public static WkSDKResp decode(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || extras.getString("what") == null) {
            return null;
        }
        WkSDKResp resp = new WkSDKResp(extras.getString("what"));
        resp.mRetCode = extras.getInt("retcode");
        resp.mRetMsg = extras.getString("retmsg");
        resp.mData = extras.getString("data");
        return resp;
    }

    public static void send(Context context, String pkg, WkSDKResp resp) {
        Intent intent = new Intent();
        intent.setClassName(pkg, RESULT_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("what", resp.mWhat);
        intent.putExtra("retcode", resp.mRetCode);
        intent.putExtra("retmsg", resp.mRetMsg);
        intent.putExtra("data", resp.mData);
        AndroidUtils.startActivitySafely(context, intent);
    }
}
