/*
 * Extension function that logs its key when called from ActionScript and asks WKUpgrade to check
 * for an upgrade. It ignores its arguments and always returns null.
 */
package com.ixvavia.ext.ixvavia.func;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elbebex.sdk.upgrade.openapi.WKUpgrade;

/**
 * Starts the upgrade check at the "init" check point.
 */
public class AutoUpdate implements FREFunction {

	public static final String KEY = "AutoUpdate";
    private final String _tag = "com.ixvavia.ext.ixvavia";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.i(_tag, "Invoked " + KEY);
		WKUpgrade.checkUpgrade(true);
		return null;
	}

}
