/*
 * Decodes the SDK request from the launching intent, shows a web-based authorization view set up
 * with the requester's app id and scope, and relays the outcome back to the requesting package as
 * a "login" response before closing. Success and failure from the view's callback and a back-key
 * cancel all pass through one shared listener. The listener reads the request that onCreate
 * stores, so the request must be decoded before the view can report anything.
 */
package com.elbebex.auth.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elbebex.auth.assit.WkAuthCallback;
import com.elbebex.auth.assit.WkSDKState;
import com.elbebex.auth.http.AuthResultListener;
import com.elbebex.auth.openapi.WkH5AuthorView;
import com.elbebex.auth.openapi.WkSDKParams;
import com.elbebex.auth.stub.WkSDKReq;
import com.elbebex.auth.stub.WkSDKResp;

import org.json.JSONObject;

public class H5AuthActivity extends Activity {
    private WkH5AuthorView authorView;
    /**
     * Every outcome is turned into a response here, but only when the decoded request asks for
     * "login". The response goes to the requester's package, and then the activity finishes.
     */
    private AuthResultListener authListener = new AuthResultListener() {

        @Override
        public final void onResult(int code, String data) {
            if (authRequest != null && "login".equals(authRequest.mWhat)) {
                WkSDKResp resp;
                resp = new WkSDKResp("login");
                resp.mRetCode = code;
                // WifiActivity takes data as the user token: a failure's message goes in mRetMsg only
                resp.mData = code == WkSDKState.STATE_AUTHCODE_SUCCESS ? data : null;
                resp.mRetMsg = data;
                WkSDKResp.send(H5AuthActivity.this, authRequest.mPackageName, resp);
                H5AuthActivity.this.finish();
            }
        }
    };
    /**
     * Set once in onCreate from the launching intent; the listener uses it to decide whether to
     * reply and to which package.
     */
    private WkSDKReq authRequest;

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back counts as a user cancel: the cancel code passes through the listener with no
            // data, so the response carries null in both data and message.
            authListener.onResult(WkSDKState.STATUS_AUTH_CANCEL, null);
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authRequest = WkSDKReq.decode(getIntent());
        authorView = new WkH5AuthorView(this);
        WkSDKParams sdkParams = new WkSDKParams("login");
        // App name and icon are left empty; only the app id, this package's name and the scope
        // identify the caller to the view.
        sdkParams.mAppName = "";
        sdkParams.mAppIcon = "";
        sdkParams.mAppId = authRequest.mAppId;
        sdkParams.mPackageName = getPackageName();
        sdkParams.mScope = parseScope(authRequest.mParams);
        authorView.registerApp(sdkParams);
        authorView.setAuthorizationCallback(new WkAuthCallback() {
            @Override
            public void onSuccess(String results) {
                authListener.onResult(WkSDKState.STATE_AUTHCODE_SUCCESS, results);
            }

            @Override
            public void onFailed(String results) {
                authListener.onResult(WkSDKState.STATUS_AUTHCODE_FAILED, results);
            }
        });
        setContentView(authorView);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (authorView != null) {
            // Releases the view's resources before dropping the reference.
            authorView.destory();
        }
        authorView = null;
    }
    
    /**
     * Example: '{"scope":"USER"}' yields "USER", while "{}" or text that fails to parse as JSON
     * yields "BASE".
     */
    private static String parseScope(String params) {
        try {
            JSONObject jsonObj = new JSONObject(params);
            return jsonObj.has("scope") ? jsonObj.getString("scope") : "BASE";
        } catch (Exception e) {
            return "BASE";
        }
    }
}
