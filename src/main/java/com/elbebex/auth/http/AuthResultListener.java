package com.elbebex.auth.http;

/**
 * Receives the outcome of a request: a WkSDKState code and its data (the user token on success).
 */
public interface AuthResultListener {
    void onResult(int code, String data);
}
