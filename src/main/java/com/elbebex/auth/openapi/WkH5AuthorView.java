/*
 * Builds a vertical layout of a progress bar over a JavaScript-enabled WebView and loads the
 * sign-in page in registerApp. The outcome goes to the callback set by setAuthorizationCallback.
 * AuthWebViewClient stops navigation to the redirect address and passes it to onAuthResult, and
 * page load errors report a failure with a network message. The callback must be set before the
 * page finishes, because results that arrive while it is null are dropped.
 */
package com.elbebex.auth.openapi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elbebex.auth.app.EventTracker;
import com.elbebex.auth.assit.ResourceUtil;
import com.elbebex.auth.assit.WkAuthCallback;
import com.elbebex.auth.util.AndroidUtils;
import com.zennora.openapi.common.log.WkLog;

/**
 * The sign-in service's H5 page in a WebView, under a progress bar. The page ends by sending the
 * browser to the redirect_uri it was given, wkauth://result?token=... on success or
 * wkauth://result?error=... on failure; the view catches that address and hands the result to the
 * WkAuthCallback.
 */
public class WkH5AuthorView extends LinearLayout {
    private static final String REDIRECT_URI = "wkauth://result";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private WkAuthCallback mCallback;

    public WkH5AuthorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The layout id is found by resource type and name through ResourceUtil at run time, not
        // through a generated constant.
        int layoutId = ResourceUtil.getResourceId(context, "layout", "wk_auth_progressbar");
        // Inflated with this view as parent but not attached, so its layout params fit this
        // LinearLayout; the next line adds it first, above the WebView.
        mProgressBar = (ProgressBar) LayoutInflater.from(context).inflate(layoutId, this, false);
        addView(mProgressBar);
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new AuthWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // A new load that reports less than 100, for example 40, shows the bar again, and
                // reaching 100 hides it.
                mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Loads the sign-in page for the app's appId, package and scope. */
    public void registerApp(WkSDKParams params) {
        // The base address comes from the wifi.auth.url system property, with the literal as the
        // default, and appendQueryParameter encodes each value.
        String url = Uri.parse(System.getProperty("wifi.auth.url", "http://127.0.0.1:8472/auth"))
                .buildUpon()
                .appendQueryParameter("appId", params.mAppId)
                .appendQueryParameter("pkg", params.mPackageName)
                .appendQueryParameter("scope", params.mScope)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .build().toString();
        WkLog.d("load auth page " + url);
        EventTracker.trackEvent(EventTracker.AUTH_LOAD);
        mWebView.loadUrl(url);
    }

    public void setAuthorizationCallback(WkAuthCallback callback) {
        mCallback = callback;
    }

    /**
     * Clears the callback before tearing down the WebView, so a redirect handled during teardown
     * reports nothing; the view cannot load again afterwards.
     */
    public void destory() {
        mCallback = null;
        mWebView.stopLoading();
        removeView(mWebView);
        mWebView.destroy();
    }

    private void onAuthResult(Uri result) {
        String token = result.getQueryParameter("token");
        if (mCallback == null) {
            return;
        }
        if (!TextUtils.isEmpty(token)) {
            EventTracker.trackEvent(EventTracker.AUTH_SUCCESS);
            mCallback.onSuccess(token);
        } else {
            EventTracker.trackEvent(EventTracker.AUTH_FAILED);
            mCallback.onFailed(result.getQueryParameter("error"));
        }
    }

    private String getString(String name) {
        return getContext().getString(ResourceUtil.getResourceId(getContext(), "string", name));
    }

    private class AuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith(REDIRECT_URI)) {
                onAuthResult(Uri.parse(url));
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            WkLog.e("auth page failed " + errorCode + " " + description);
            EventTracker.trackEvent(EventTracker.AUTH_LE);
            // The same text is shown in the toast and passed to onFailed.
            String msg = getString("auth_failed_network");
            AndroidUtils.showToast(getContext(), msg);
            if (mCallback != null) {
                mCallback.onFailed(msg);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The page waits until a button is chosen; setCancelable(false) stops back or outside
            // taps from closing the dialog without calling proceed or cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString("auth_ssl_title"));
            builder.setMessage(getString("auth_ssl_msg"));
            builder.setPositiveButton(getString("auth_ssl_continue"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(getString("auth_ssl_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }
}
