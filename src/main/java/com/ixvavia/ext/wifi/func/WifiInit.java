package com.ixvavia.ext.wifi.func;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ixvavia.ext.wifi.WifiApp;

/**
 * Sets the SDKs up from the extension, for an app whose Application is not WifiApp; WKConfig.init
 * does its work only once, so a call after WifiApp has run changes nothing.
 */
public class WifiInit implements FREFunction {
	public static final String KEY = "WifiInit";

	public WifiInit(){
		_tag = "com.ixvavia.ext.wifi";
	}

	private final String _tag;

	@Override
	public FREObject call(FREContext arg0, FREObject[] arg1) {
		Log.i(_tag, "Invoked "+KEY);
		WifiApp.initSdk(arg0.getActivity().getApplication());
		return null;
	}

}
