package com.elbebex.push;

import android.content.Context;
import android.text.TextUtils;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.wkid.WKID;

/**
 * Builds, once per process, the option the push service runs with from the app's settings
 * (WKConfig.init). Push.init and the keep-alive job both call it.
 */
public class PushBootstrap {

    private static WkPushOption option = null;

    /**
     * Until WKConfig.init has set an appId there is nothing to build, and the option stays null.
     */
    public static synchronized void init(Context context) {
        if (option != null || context == null) {
            return;
        }
        WKCommon common = WKCommon.getInstance();
        if (TextUtils.isEmpty(common.getAppId())) {
            return;
        }
        WkPushOption op = new WkPushOption();
        op.setAppId(common.getAppId());
        op.setAeskey(common.getAesKey());
        op.setAesiv(common.getAesIv());
        op.setMd5key(common.getMd5Key());
        op.setChannel(common.getChannel());
        op.setOrigChanId(common.getChannel());
        op.setDHID(WKID.getInstance().get(context.getApplicationContext()));
        option = op;
    }

    static synchronized WkPushOption getOption() {
        return option;
    }
}
