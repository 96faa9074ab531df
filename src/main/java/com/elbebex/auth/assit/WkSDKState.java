/*
 * Holds integer status codes: 200 marks a successful auth code, and 1001 through 1006 each mark a
 * distinct failure, described by its trailing comment.
 */
package com.elbebex.auth.assit;

public class WkSDKState {
    public static final int STATE_AUTHCODE_SUCCESS = 200;
    public static final int STATUS_AUTHCODE_FAILED = 1001;//授权获取失败
    public static final int STATUS_WEBVIEW_FAILED = 1002;//获取授权页面失败
    public static final int STATUS_ERROR_NETWORK = 1003;//网络请求失败
    public static final int STATUS_ERROR_JSONDATA = 1004;//服务器数据异常
    public static final int STATUS_AUTH_CANCEL = 1005;//用户取消了授权
    public static final int STATUS_DOWNLOAD_FAILED = 1006;//下载失败
}
