/*
 * Starts the login SDK when the application process starts, passing it a channel name read from
 * the application's manifest meta-data.
 */
package com.ixvavia.ext.wifi;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zennora.openapi.WKConfig;

public class WifiApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initSdk(this);
    }

    /** Sets the SDKs up for the given application; WifiInit calls it too. */
    public static void initSdk(Application app) {
        try {
            // GET_META_DATA is needed for metaData to be filled in; the channel comes from its
            // "wifi_channel" entry.
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            String channel = ai.metaData.getString("wifi_channel");

            Log.i("com.ixvavia.ext.wifi", "init wifi sdk, channel = " + channel);
            WKConfig.init(app, "YOUR_APP_ID", "YOUR_SECRET_1", "YOUR_SECRET_2", "YOUR_SECRET_3", channel);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
