package com.elbebex.auth.app;

import android.app.Activity;

import com.elbebex.auth.openapi.IWkAPI;

/**
 * Gives the openapi entries the IWkAPI of an activity; WkAuthApi itself is package-private to build.
 */
public final class WkAPIFactory {
    public static IWkAPI createIWKAPI(Activity activity) {
        return new WkAuthApi(activity);
    }
}
