/*
 * Native-extension function that stores the calling FRE context in WifiActivity.g_context and then
 * starts the WkLogin login flow on that context's activity, returning null to the caller.
 */
package com.ixvavia.ext.wifi.func;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elbebex.auth.openapi.WkLogin;
import com.ixvavia.ext.wifi.WifiActivity;

public class WifiLogin implements FREFunction {
	public static final String KEY = "WifiLogin";

	public WifiLogin(){
		_tag = "com.ixvavia.ext.wifi";
	}
	
	private final String _tag; 
	
	@Override
	public FREObject call(FREContext arg0, FREObject[] arg1) {
		Log.i(_tag, "Invoked "+KEY);
		WifiActivity.g_context = arg0;
		WkLogin.login(arg0.getActivity());
		return null;
	}

}
