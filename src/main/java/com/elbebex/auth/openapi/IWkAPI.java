package com.elbebex.auth.openapi;

/**
 * Sends sign-in and pay requests to the external app, or to the H5 sign-in page where it is absent.
 */
public interface IWkAPI {
    boolean isWkAppInstalled();

    boolean isWkAppSupportAPI();

    void sendReq(WkSDKParams req);

    void onRelease();
}
