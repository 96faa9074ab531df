/*
 * Checks WifiPay when the payment app is not installed. The test reports a connected Wi-Fi network
 * and passes six string arguments. WifiPay must then show a dialog with the auth_pay_uninstalled
 * message. Confirming it must queue exactly one DownloadManager request for the URL in the
 * wifi.auth.download.url property, keep the request id in the "wk_sdk_download" preferences under
 * "auth_download", and show the auth_download_running toast.
 */
package com.ixvavia.ext.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiPayTest {

    @After
    public void tearDown() {
        // The download URL property is cleared after each test so it cannot leak into other test
        // classes in the same JVM.
        System.clearProperty("wifi.auth.download.url");
    }

    @Test
    public void payWithoutThePayAppOffersItAndConfirmStartsItsDownload() throws Exception {
        System.setProperty("wifi.auth.download.url", "http://127.0.0.1:9/signin-app.apk");
        Activity air = Robolectric.buildActivity(Activity.class).setup().get();
        FREContext.setRuntimeActivity(air);
        // Marks the active network as a connected Wi-Fi one before WifiPay runs.
        shadowOf((ConnectivityManager) air.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        FREContext context = new WifiExtension().createContext("");
        // The six values are wrapped as FREObject strings and passed in the same order as the
        // values array.
        FREObject[] order = new FREObject[6];
        String[] values = {"YOUR_APP_ID", "order-1", "gem", "100 gems", "6.00", "level=3"};
        for (int i = 0; i < 6; i++) {
            order[i] = FREObject.newObject(values[i]);
        }

        context.getFunctions().get("WifiPay").call(context, order);

        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(air.getString(com.daldevo.wifi.R.string.auth_pay_uninstalled),
                shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the download and toast are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager downloads = (DownloadManager) air.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://127.0.0.1:9/signin-app.apk",
                shadowOf(shadowOf(downloads).getRequest(air.getSharedPreferences("wk_sdk_download", 0)
                        .getLong("auth_download", -1))).getUri().toString());
        assertEquals(air.getString(com.daldevo.wifi.R.string.auth_download_running),
                ShadowToast.getTextOfLatestToast());
    }
}
