/*
 * Routes a pay or auth request from the host activity to an external app. It falls back to an
 * in-app H5 page for auth, or to a download-and-install flow for pay, when that app is missing or
 * lacks the needed activity. sendReq stores the request in mReq, which every later step, dialog
 * handler, receiver and callback reads, so it must run before anything else. The download flow
 * keys on one download id saved in SharedPreferences: it queries DownloadManager for that id,
 * enqueues new downloads and installs the finished APK. downloadReceiver handles download
 * completion and the pay message broadcast, and outcomes go back to the caller through
 * resultCallback; onRelease unregisters the receiver.
 */
package com.elbebex.auth.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.elbebex.auth.http.AuthResultListener;
import com.elbebex.auth.openapi.IWkAPI;
import com.elbebex.auth.openapi.WkSDKParams;
import com.elbebex.auth.stub.WkSDKReq;
import com.elbebex.auth.stub.WkSDKResp;
import com.elbebex.auth.util.AndroidUtils;
import com.elbebex.auth.util.DeviceInfo;
import com.elbebex.auth.util.NetworkUtils;
import com.elbebex.auth.assit.ResourceUtil;
import com.elbebex.auth.assit.WkSDKState;
import com.zennora.openapi.common.log.WkLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Holds one activity and one current request; each sendReq call replaces mReq, and the receiver,
 * dialogs and callback use whatever request is current when they fire.
 */
public final class WkAuthApi implements IWkAPI {
    /**
     * Used as the context for package queries, system services, dialogs, receiver registration and
     * result delivery; it is set once by the constructor.
     */
    private Activity activity = null;
    /**
     * Null until sendReq runs; buildParams, resultCallback and the dialog handlers read its
     * fields, so they depend on sendReq having been called first.
     */
    private WkSDKParams mReq = null;

    WkAuthApi(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean isWkAppInstalled() {
        // Only checks that the package is present; whether the installed version has the needed
        // activity is tested separately by isWkAppSupportAPI and isWkAppSupportAuth.
        return DeviceInfo.isPackageInstalled(this.activity, "com.snda.wifilocating");
    }

    @Override
    public final boolean isWkAppSupportAPI() {
        PackageManager packageManager = this.activity.getPackageManager();
        Intent intent = new Intent();
        // An explicit component is resolved through the package manager; an empty result means the
        // installed app has no such activity, which sendReq treats as too low a version to pay.
        intent.setComponent(new ComponentName("com.snda.wifilocating", "com.wifipay.sdk.app.WifiPayActivity"));
        return packageManager.queryIntentActivities(intent, 32).size() > 0;
    }

    @Override
    public final void sendReq(WkSDKParams mReq) {
        // Stored before anything else because every helper reached from here reads the request
        // from the field rather than taking a parameter.
        this.mReq = mReq;
        // This JSON goes only into logging and event parameters; the send paths below rebuild it
        // into mParams just before sending.
        String params = buildParams(this.mReq);
        WkLog.d("sendReq  " + params);
        // Pay falls back to downloading the external app; any other mWhat falls back to the H5
        // page. For example, mWhat "login" with the app missing tracks AUTH_NOT_INSTALLED and then
        // calls startH5Auth.
        if ("pay".equals(this.mReq.mWhat)) {
            WkLog.d("send req what is pay");
            EventTracker.trackEventWithParams(EventTracker.PAY_START, EventTracker.buildEventParams("param", params));
            // A missing app and a too-old app both go to handleDownloadState, which picks its step
            // from the state of any earlier download.
            if (!this.isWkAppInstalled()) {
                WkLog.d("wk is not installed");
                EventTracker.trackEventWithParams(EventTracker.PAY_NOT_INSTALLED, EventTracker.buildEventParams("param", params));
                this.handleDownloadState();
            } else if (!this.isWkAppSupportAPI()) {
                WkLog.d("wk is low version");
                EventTracker.trackEventWithParams(EventTracker.PAY_LOW_VERSION, EventTracker.buildEventParams("param", params));
                this.handleDownloadState();
            } else {
                WkLog.d("wk is valid");
                EventTracker.trackEventWithParams(EventTracker.PAY_NORMAL, EventTracker.buildEventParams("param", params));
                this.sendPayRequest();
            }
        } else {
            EventTracker.trackEvent(EventTracker.AUTH_START);
            if (!this.isWkAppInstalled()) {
                EventTracker.trackEvent(EventTracker.AUTH_NOT_INSTALLED);
                this.startH5Auth();
            } else if (!this.isWkAppSupportAuth()) {
                EventTracker.trackEvent(EventTracker.AUTH_UNSUPPORTED);
                this.startH5Auth();
            } else {
                EventTracker.trackEvent(EventTracker.AUTH_SUPPORTED);
                // sendPayRequest serves auth as well; it registers the message receiver only when
                // mWhat is pay.
                this.sendPayRequest();
            }
        }

    }

    /**
     * Same resolution test as isWkAppSupportAPI, but against an auth activity inside the external
     * package.
     */
    private boolean isWkAppSupportAuth() {
        PackageManager packageManager = this.activity.getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.snda.wifilocating", "com.elbebex.auth.ui.AuthActivity"));
        return packageManager.queryIntentActivities(intent, 32).size() > 0;
    }

    private void startH5Auth() {
        // mParams is filled before the intent is built so that the "param" extra carries the
        // current JSON.
        this.mReq.mParams = buildParams(this.mReq);
        Intent intent = new Intent(this.activity, H5AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("what", this.mReq.mWhat);
        intent.putExtra("appid", this.mReq.mAppId);
        intent.putExtra("pkg", this.mReq.mPackageName);
        intent.putExtra("param", this.mReq.mParams);
        AndroidUtils.startActivitySafely(this.activity, intent);
    }

    private void sendPayRequest() {
        if ("pay".equals(this.mReq.mWhat)) {
            // For pay, the result comes back as a broadcast with this action. The receiver is
            // registered before the request goes out so that an early reply is not missed.
            IntentFilter filter = new IntentFilter();
            filter.addAction("wifi.intent.action.AUTHSDK_MESSAGE");
            WkLog.d("registerReceiver here");
            this.registerDownloadReceiver(filter);
        }

        // Rebuilt just before sending so that sendChina gets JSON matching the request's current
        // fields.
        this.mReq.mParams = buildParams(this.mReq);
        WkSDKReq.sendChina(this.activity, this.mReq);
    }

    private void handleDownloadState() {
        // Returns -1 when no row exists for the saved id.
        int status = this.queryDownloadStatus();
        WkLog.d("query download state is " + status);
        // A successful download installs at once. A failed one is removed and reported. Pending or
        // running (the last else) waits for the completion broadcast. Any other status, including
        // -1, shows the download dialog.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            WkLog.d("download success");
            EventTracker.trackEventWithParams(EventTracker.DOWNLOAD_SUCCESS, EventTracker.buildEventParams("param", buildParams(this.mReq)));
            this.installDownloadedApk();
        } else if (status != DownloadManager.STATUS_PENDING && status != DownloadManager.STATUS_RUNNING) {
            if (status == DownloadManager.STATUS_FAILED) {
                WkLog.d("download failed");
                EventTracker.trackEventWithParams(EventTracker.DOWNLOAD_FAILED, EventTracker.buildEventParams("param", buildParams(this.mReq)));
                // removed, so the next request finds no download and offers a new one
                ((DownloadManager)this.activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(new long[]{getDownloadId(this.activity)});
                // The caller learns of the failure only through resultCallback, which wraps
                // STATUS_DOWNLOAD_FAILED in a WkSDKResp.
                this.resultCallback.onResult(WkSDKState.STATUS_DOWNLOAD_FAILED, null);
            } else {
                // Reached for -1, when no saved download exists, and for any other status such as
                // paused.
                WkLog.d("download init");
                EventTracker.trackEventWithParams(EventTracker.DOWNLOAD_DIALOG, EventTracker.buildEventParams("param", buildParams(this.mReq)));
                // api is only an alias for this; the handlers below use WkAuthApi.this directly.
                WkAuthApi api = this;
                int titleId = ResourceUtil.getResourceId(this.activity, "string", "auth_alert_title");
                int messageId;
                int buttonId;
                // The text depends on mWhat and on whether the app is installed. "login" with the
                // app installed uses auth_alert_msgs with auth_alert_posbtn. Any other mWhat
                // always uses auth_pay_posbtn and chooses only the message.
                if ("login".equals(api.mReq.mWhat)) {
                    if (!api.isWkAppInstalled()) {
                        messageId = ResourceUtil.getResourceId(api.activity, "string", "auth_alert_uninstalled");
                        buttonId = ResourceUtil.getResourceId(api.activity, "string", "auth_pay_posbtn");
                    } else {
                        messageId = ResourceUtil.getResourceId(api.activity, "string", "auth_alert_msgs");
                        buttonId = ResourceUtil.getResourceId(api.activity, "string", "auth_alert_posbtn");
                    }
                } else {
                    buttonId = ResourceUtil.getResourceId(api.activity, "string", "auth_pay_posbtn");
                    if (api.isWkAppInstalled()) {
                        messageId = ResourceUtil.getResourceId(api.activity, "string", "auth_pay_installed");
                    } else {
                        messageId = ResourceUtil.getResourceId(api.activity, "string", "auth_pay_uninstalled");
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(api.activity);
                builder.setTitle(api.activity.getString(titleId));
                builder.setMessage(api.activity.getString(messageId));
                builder.setPositiveButton(api.activity.getString(buttonId), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The installed check runs at click time, so the tracked event reflects
                        // the state then, not when the dialog was built.
                        if (WkAuthApi.this.isWkAppInstalled()) {
                            EventTracker.trackEventWithParams(EventTracker.DOWNLOAD_CLICK_INSTALLED, EventTracker.buildEventParams("param", buildParams(WkAuthApi.this.mReq)));
                        } else {
                            EventTracker.trackEventWithParams(EventTracker.DOWNLOAD_CLICK_UNINSTALLED, EventTracker.buildEventParams("param", buildParams(WkAuthApi.this.mReq)));
                        }

                        // With no network, nothing is enqueued and failure is reported at once.
                        if (!NetworkUtils.isNetworkAvailable(WkAuthApi.this.activity)) {
                            WkAuthApi.this.resultCallback.onResult(WkSDKState.STATUS_DOWNLOAD_FAILED, null);
                        } else {
                            // On mobile data, ask before downloading
                            NetworkInfo mobileInfo = ((ConnectivityManager)WkAuthApi.this.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                            // When this holds, a second dialog is shown and the download waits for
                            // the user's choice in it.
                            boolean connected = mobileInfo != null && mobileInfo.getType() == 0;
                            if (connected) {
                                int title = ResourceUtil.getResourceId(WkAuthApi.this.activity, "string", "auth_alert_title");
                                int msg = ResourceUtil.getResourceId(WkAuthApi.this.activity, "string", "auth_download_network");
                                int positive = ResourceUtil.getResourceId(WkAuthApi.this.activity, "string", "auth_ssl_continue");
                                int nagtive = ResourceUtil.getResourceId(WkAuthApi.this.activity, "string", "auth_ssl_cancel");
                                AlertDialog.Builder networkBuilder = new AlertDialog.Builder(WkAuthApi.this.activity);
                                networkBuilder.setTitle(WkAuthApi.this.activity.getString(title));
                                networkBuilder.setMessage(WkAuthApi.this.activity.getString(msg));
                                // The button labelled auth_ssl_continue, attached as the negative
                                // button, starts the download. It rechecks the network on click,
                                // since connectivity may have changed while the dialog was open.
                                networkBuilder.setNegativeButton(WkAuthApi.this.activity.getString(positive), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        if (NetworkUtils.isNetworkAvailable(WkAuthApi.this.activity)) {
                                            WkAuthApi.this.startDownload();
                                        } else {
                                            WkAuthApi.this.resultCallback.onResult(WkSDKState.STATUS_DOWNLOAD_FAILED, null);
                                        }
                                    }
                                });
                                // The button labelled auth_ssl_cancel reports
                                // STATUS_DOWNLOAD_FAILED and does not download.
                                networkBuilder.setPositiveButton(WkAuthApi.this.activity.getString(nagtive), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        WkAuthApi.this.resultCallback.onResult(WkSDKState.STATUS_DOWNLOAD_FAILED, null);
                                    }
                                });
                                networkBuilder.show();
                            }

                            // On Wi-Fi, download right away
                            NetworkInfo wifiInfo = ((ConnectivityManager)WkAuthApi.this.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                            // Read again independently of the check above; any network type other
                            // than the two tested leads to neither a dialog nor a download.
                            connected = wifiInfo != null && wifiInfo.getType() == 1;
                            if (connected) {
                                WkAuthApi.this.startDownload();
                            }

                        }
                    }
                });
                // Cancelling only records an event; no result reaches the caller on this path.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        EventTracker.trackEventWithParams(EventTracker.DOWNLOAD_DIALOG_CANCEL, EventTracker.buildEventParams("param", buildParams(WkAuthApi.this.mReq)));
                    }
                });
                builder.show();
            }
        } else {
            WkLog.d("download is pending");
            EventTracker.trackEventWithParams(EventTracker.DOWNLOAD_PENDING, EventTracker.buildEventParams("param", buildParams(this.mReq)));
            // The completion receiver is registered so that downloadReceiver can install once the
            // download already in progress finishes.
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            this.registerDownloadReceiver(filter);
            int textId = ResourceUtil.getResourceId(this.activity, "string", "auth_file_downloading");
            AndroidUtils.showToast(this.activity, this.activity.getString(textId));
        }

    }

    private void startDownload() {
        // The completion receiver is registered before enqueueing so that the broadcast for the
        // new id is caught.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        this.registerDownloadReceiver(filter);
        int textId = ResourceUtil.getResourceId(this.activity, "string", "auth_download_running");
        AndroidUtils.showToast(this.activity, this.activity.getString(textId));
        Context context = this.activity;

        try {
            String url;
            try {
                // The URL comes from a string resource; if that lookup throws, it comes from a
                // system property, with a built-in default when the property is unset.
                url = context.getString(ResourceUtil.getResourceId(context, "string", "auth_download_url"));
            } catch (Exception e) {
                url = System.getProperty("wifi.auth.download.url", "http://download.example/apk/app-release.apk");
            }

            DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            try {
                // Prefers the app-specific external downloads folder; if that throws, the same
                // file name is used in the public downloads folder.
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "WiFiMasterKey.apk");
            } catch (Exception e) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "WiFiMasterKey.apk");
            }
            request.setMimeType("application/vnd.android.package-archive");
            WkLog.d("start enqueue");
            // The returned id replaces any earlier saved id, so only the newest download is
            // tracked. It is kept in SharedPreferences, so the status query, receiver and
            // installer find it across calls and process restarts.
            long downloadId = downloadManager.enqueue(request);
            SharedPreferences.Editor editor = context.getSharedPreferences("wk_sdk_download", Context.MODE_PRIVATE).edit();
            editor.putLong("auth_download", downloadId);
            // commit writes synchronously, so the id is stored before the method returns.
            editor.commit();
            return;
        } catch (Throwable t) {
            WkLog.e("start download failed" + t.getMessage());
            int failId;
            // A zero id is treated as a missing string, so no toast is shown then.
            if ((failId = ResourceUtil.getResourceId(context, "string", "auth_download_fail")) != 0) {
                AndroidUtils.showToast(context, context.getString(failId));
            }

            EventTracker.trackEvent(EventTracker.DOWNLOAD_START_FAILED);
            this.resultCallback.onResult(WkSDKState.STATUS_DOWNLOAD_FAILED, null);
        }

    }


    // Android 14 wants the exported flag on receivers registered at run time; these broadcasts come
    // from the external app and the system's download manager.
    private void registerDownloadReceiver(IntentFilter filter) {
        // The three-argument overload with a receiver flag exists from TIRAMISU on; earlier
        // releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.activity.registerReceiver(this.downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.activity.registerReceiver(this.downloadReceiver, filter);
        }
    }

    /**
     * Handles both actions because every registration in this class passes this same instance with
     * different filters.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action;
            WkLog.d("get action " + (action = intent.getAction()));
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                EventTracker.trackEventWithParams(EventTracker.DOWNLOAD_COMPLETE, EventTracker.buildEventParams("param", buildParams(WkAuthApi.this.mReq)));
                // Defaults to -1 when the broadcast carries no id.
                long completedId = intent.getLongExtra("extra_download_id", -1L);
                long savedId = getDownloadId(WkAuthApi.this.activity);
                int status = WkAuthApi.this.queryDownloadStatus();
                // Both must hold. A completion for any other download, or a finished download
                // whose status is not successful, reports STATUS_DOWNLOAD_FAILED.
                if (savedId == completedId && status == DownloadManager.STATUS_SUCCESSFUL) {
                    WkAuthApi.this.installDownloadedApk();
                } else {
                    WkAuthApi.this.resultCallback.onResult(WkSDKState.STATUS_DOWNLOAD_FAILED, null);
                }
            }

            // A separate check rather than an else; an intent has one action, so at most one of
            // the two branches runs.
            if (action.equals("wifi.intent.action.AUTHSDK_MESSAGE")) {
                String code = intent.getStringExtra("auth_sdk_code");
                // A code is accepted only if it is longer than 10 characters. An 8-character code,
                // for example, reports STATUS_AUTHCODE_FAILED with no data.
                if (!TextUtils.isEmpty(code) && code.length() > 10) {
                    WkAuthApi.this.resultCallback.onResult(1, code);
                } else {
                    WkAuthApi.this.resultCallback.onResult(WkSDKState.STATUS_AUTHCODE_FAILED, null);
                }
            }

        }
    };

    private AuthResultListener resultCallback = new AuthResultListener() {
        @Override
        public final void onResult(int retCode, String data) {
            // Every outcome in this class ends here. The response is tagged with the current
            // request's mWhat, carries data as both mData and mRetMsg, and is sent to the package
            // named in mPackageName.
            WkSDKResp resp = new WkSDKResp(WkAuthApi.this.mReq.mWhat);
            resp.mData = data;
            resp.mRetMsg = data;
            resp.mRetCode = retCode;
            WkSDKResp.send(WkAuthApi.this.activity, WkAuthApi.this.mReq.mPackageName, resp);
        }
    };

    /**
     * Pay serializes nine merchant and order fields; any other kind serializes scope, appName and
     * appIcon. org.json drops keys whose value is null. Any exception, including a null params,
     * yields an empty string, so callers must accept "".
     */
    private static String buildParams(WkSDKParams params) {
        try {
            JSONObject object = new JSONObject();
            if ("pay".equals(params.mWhat)) {
                object.put("appName", params.mAppName);
                object.put("openId", params.mOpenId);
                object.put("sign", params.mSign);
                object.put("goodsName", params.mGoodsName);
                object.put("orderAmount", params.mOrderAmount);
                object.put("merchantNo", params.mMerchantNo);
                object.put("merchantOrderNo", params.mMerchantOrderNo);
                object.put("notifyUrl", params.mNotifyUrl);
                object.put("ext", params.mExt);
            } else {
                object.put("scope", params.mScope);
                object.put("appName", params.mAppName);
                object.put("appIcon", params.mAppIcon);
            }

            return object.toString();
        } catch (Exception e) {
            return "";
        }
    }


    @Override
    public final void onRelease() {
        // Unregistering a receiver that was never registered throws; that is caught and logged, so
        // this can be called whether or not any flow registered it.
        try {
            this.activity.unregisterReceiver(this.downloadReceiver);
        } catch (Exception e) {
            WkLog.e(e);
        }

    }

    /**
     * Returns 0 when no id has been saved.
     */
    private static long getDownloadId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("wk_sdk_download", Context.MODE_PRIVATE);
        return preferences.getLong("auth_download", 0L);
    }

    /**
     * Synchronized on this instance. It returns the status of the saved id's row, or -1 when the
     * query returns null or finds no row, for example when nothing was saved or the entry was
     * removed.
     */
    private synchronized int queryDownloadStatus() {
        DownloadManager downloadManager = (DownloadManager)this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        long downloadId = getDownloadId(this.activity);
        query.setFilterById(new long[]{downloadId});
        Cursor cursor;
        if ((cursor = downloadManager.query(query)) != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A missing column would throw here, and nothing in this method catches it;
                    // the finally block still closes the cursor on both the return and the throw.
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    return status;
                }
            } finally {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * First checks that the downloaded file opens. If it does not, the stale entry is removed and
     * a fresh download starts. Otherwise an installer view intent is built for the APK.
     */
    private void installDownloadedApk() {
        try {
            DownloadManager downloadManager = (DownloadManager)this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId = getDownloadId(this.activity);

            Intent intent;
            Uri uri;
            try {
                // Opened only to prove the file exists; the descriptor is closed straight away.
                ParcelFileDescriptor descriptor = downloadManager.openDownloadedFile(downloadId);

                try {
                    descriptor.close();
                } catch (IOException e) {
                }
            } catch (FileNotFoundException e) {
                WkLog.d("file not found reload");
                int textId = ResourceUtil.getResourceId(this.activity, "string", "auth_file_notexist");
                AndroidUtils.showToast(this.activity, this.activity.getString(textId));
                // The old entry is removed before startDownload, which saves the new id in its
                // place.
                downloadManager.remove(new long[]{getDownloadId(this.activity)});
                this.startDownload();
                return;
            }

            WkLog.d("start install osversion " + Build.VERSION.SDK_INT);
            EventTracker.trackEventWithParams(EventTracker.INSTALL_START, EventTracker.buildEventParams("param", buildParams(this.mReq)));
            // Before N a file URI is used. From N on, a file URI passed to another app throws, so
            // the download manager's content URI is used with a read grant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = this.getDownloadAPKUri(this.activity);
                if (uri == null) {
                    // A null URI ends the method with no toast, event or result.
                    return;
                }
            } else {
                uri = downloadManager.getUriForDownloadedFile(downloadId);
            }

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            AndroidUtils.startActivitySafely(this.activity, intent);
        } catch (Exception e) {
            // Any exception shows a toast if the string exists and tracks INSTALL_FAILED; no
            // result is sent to the caller.
            int failId = ResourceUtil.getResourceId(this.activity, "string", "auth_install_fail");
            WkLog.d("start install failed " + e.getMessage() + e.getStackTrace() + "show msg " + failId);
            if (failId != 0) {
                AndroidUtils.showToast(this.activity, this.activity.getString(failId));
            }

            EventTracker.trackEventWithParams(EventTracker.INSTALL_FAILED, EventTracker.buildEventParams("param", buildParams(this.mReq)));
            return;
        }
    }

    // Resolves the downloaded APK as a file URI, or null if it is not found
    private Uri getDownloadAPKUri(Context context) {
        File file = null;
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId;
        if ((downloadId = getDownloadId(context)) != -1L) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // The query is limited to the saved id and a status filter, so only a matching row can
            // yield a path.
            query.setFilterByStatus(8);
            Cursor cursor;
            if ((cursor = downloadManager.query(query)) != null) {
                String localUri;
                if (cursor.moveToFirst()
                        && !TextUtils.isEmpty(localUri = cursor.getString(cursor.getColumnIndex("local_uri")))) {
                    // The row's local_uri string is parsed to a path and turned into a File, which
                    // is returned below as a file URI.
                    file = new File(Uri.parse(localUri).getPath());
                }
                cursor.close();
            }
        }

        if (file == null) {
            return null;
        }
        return Uri.fromFile(file);
    }
}
