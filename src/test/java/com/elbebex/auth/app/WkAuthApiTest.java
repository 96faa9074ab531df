/*
 * Tests WkPay.pay under Robolectric against a shadow package manager. setUp installs a bare
 * package under the WK name and builds a pay order. The first two tests leave that package without
 * activities and read the dialog or started activity that results. The third adds the pay
 * activity, so the order is sent to it and a broadcast answer is forwarded on.
 */
package com.elbebex.auth.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.elbebex.auth.openapi.WkPay;
import com.elbebex.auth.openapi.WkSDKParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The pay branches: the external app too old (offer of its update, again after a failed download) or
 * present (the order goes to it).
 */
@RunWith(RobolectricTestRunner.class)
public class WkAuthApiTest {
    private static final String WK = "com.snda.wifilocating";
    private Activity activity;
    private WkSDKParams order;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo info = new PackageInfo();
        info.packageName = WK;
        shadowOf(activity.getPackageManager()).installPackage(info);
        order = new WkSDKParams("pay");
        order.mAppId = "YOUR_APP_ID";
        order.mPackageName = activity.getPackageName();
        order.mMerchantOrderNo = "order-1";
        order.mOrderAmount = "6.00";
    }

    @Test
    public void tooOldPayAppIsOfferedForDownload() {
        WkPay.pay(activity, order);
        // The update offer is the latest AlertDialog, identified by its message string.
        assertEquals(activity.getString(com.daldevo.wifi.R.string.auth_pay_installed),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aFailedDownloadOfItsUpdateIsReportedOnceThenOfferedAgain() {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1/app.apk"));
        // Enqueues a download and marks it failed, then stores its id in the wk_sdk_download
        // preferences, so the pay flow meets a failed update download.
        long id = downloads.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        activity.getSharedPreferences("wk_sdk_download", 0).edit().putLong("auth_download", id).commit();

        WkPay.pay(activity, order);
        // The first pay reports the failure by starting an activity with retcode 1006.
        assertEquals(1006, shadowOf(activity).getNextStartedActivity().getIntExtra("retcode", 0));
        // The second pay, after the failure was reported, shows the update offer again.
        WkPay.pay(activity, order);
        assertEquals(activity.getString(com.daldevo.wifi.R.string.auth_pay_installed),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void presentPayAppGetsTheOrderAndItsAnswerGoesToWifiActivity() throws Exception {
        // Registering this component switches pay from offering an update to handing over the
        // order.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(WK, "com.wifipay.sdk.app.WifiPayActivity"));

        WkPay.pay(activity, order);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.wifipay.sdk.app.WifiPayActivity", sent.getComponent().getClassName());
        assertEquals("YOUR_APP_ID", sent.getStringExtra("appid"));
        // The order travels as JSON text in the param extra.
        assertEquals("order-1", new JSONObject(sent.getStringExtra("param")).getString("merchantOrderNo"));

        activity.sendBroadcast(new Intent("wifi.intent.action.AUTHSDK_MESSAGE")
                .putExtra("auth_sdk_code", "0123456789abc"));
        // sendBroadcast only queues the intent; idling the main looper delivers it, and without
        // this no answer activity would have started yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixvavia.ext.wifi.WifiActivity", answer.getComponent().getClassName());
        assertEquals("0123456789abc", answer.getStringExtra("data"));
    }
}
