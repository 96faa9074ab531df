/*
 * Takes a login result from the intent that launched it, forwards it as a status event to the
 * shared static context, then clears that context and closes at once without showing anything.
 */
package com.ixvavia.ext.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.elbebex.auth.stub.WkSDKResp;

public class WifiActivity extends Activity {

	public static FREContext g_context = null;

    private final String _tag = "com.ixvavia.ext.wifi";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(_tag, "show wifi activity");

		WkSDKResp resp = WkSDKResp.decode(getIntent());
		// Only a "login" response raises an event; a null decode or another kind sends none. Data
		// over ten characters means success, so eight characters sends login_fail with the return
		// code as text.
		if (null != resp && "login".equals(resp.mWhat)) {
			if (null != resp.mData && resp.mData.length() > 10) {
				if (null != WifiActivity.g_context) {
					WifiActivity.g_context.dispatchStatusEventAsync("login_succ", resp.mData);
				}
			} else {
				if (null != WifiActivity.g_context) {
					WifiActivity.g_context.dispatchStatusEventAsync("login_fail", "" + resp.mRetCode);
				}
			}
		}

		// Cleared even when no event was sent, so a later launch without a fresh context
		// dispatches nothing.
		WifiActivity.g_context = null;

		finish();
    }

}
