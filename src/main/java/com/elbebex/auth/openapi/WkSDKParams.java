package com.elbebex.auth.openapi;

/**
 * A request to the sign-in and pay SDK. mWhat is "login" or "pay"; the pay fields are sent only for
 * "pay", scope and app icon only for "login".
 */
public class WkSDKParams {
    public String mWhat;
    public String mAppId;
    public String mPackageName;
    public String mParams;
    public String mScope;
    public String mAppName;
    public String mAppIcon;

    public String mOpenId;
    public String mSign;
    public String mGoodsName;
    public String mOrderAmount;
    public String mMerchantNo;
    public String mMerchantOrderNo;
    public String mNotifyUrl;
    public String mExt;

    public WkSDKParams(String what) {
        this.mWhat = what;
    }
}
