/*
 * Publishes this extension's five native functions to the runtime under the names the script side
 * calls them by. WifiExtension creates one instance and returns that same context for each context
 * request, and dispose here only logs. Every function object is registered fresh on each
 * getFunctions call.
 */
package com.ixvavia.ext.wifi;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.ixvavia.ext.wifi.func.WifiInit;
import com.ixvavia.ext.wifi.func.WifiLogin;
import com.ixvavia.ext.wifi.func.WifiPay;
import com.ixvavia.ext.wifi.func.WifiReport;
import com.ixvavia.ext.wifi.func.WifiUpdate;

import java.util.HashMap;
import java.util.Map;

public class WifiContext extends FREContext {

	private String _tag = "com.ixvavia.ext.wifi";
	private Map<String, FREFunction> _functionMap;

	public WifiContext() {
		Log.i(_tag, "Construct context");
	}

    @Override
    public void dispose() {
		Log.i(_tag, "Dispose context");
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Log.i(_tag, "getFunctions");

        // The map lives as long as the context; each call puts new function objects under the same
        // five names, replacing the old ones, so its size stays at five.
        if (_functionMap == null) {
            _functionMap = new HashMap<String, FREFunction>();
        }

		_functionMap.put("WifiInit", new WifiInit());
		_functionMap.put("WifiLogin", new WifiLogin());
		_functionMap.put("WifiPay", new WifiPay());
		_functionMap.put("WifiUpdate", new WifiUpdate());
		_functionMap.put("WifiReport", new WifiReport());

		return _functionMap;
    }

}
