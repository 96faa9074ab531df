/*
 * Native-extension function that turns on the upgrade SDK's debug and log output and then asks
 * WKUpgrade to check for an upgrade; it reads none of its arguments and returns null.
 */
package com.ixvavia.ext.wifi.func;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elbebex.sdk.upgrade.build.Builder;
import com.elbebex.sdk.upgrade.openapi.WKUpgrade;

public class WifiUpdate implements FREFunction {
	public static final String KEY = "WifiUpdate";

	public WifiUpdate(){
		_tag = "com.ixvavia.ext.wifi";
	}
	
	private final String _tag; 
	
	@Override
	public FREObject call(FREContext arg0, FREObject[] arg1) {
		Log.i(_tag, "Invoked "+KEY);
		Builder.setDebuggable(true);
		Builder.setLogEnable(true);
		WKUpgrade.checkUpgrade(true);
		return null;
	}

}
