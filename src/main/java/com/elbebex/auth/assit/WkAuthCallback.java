/*
 * Reports an auth outcome: a user token on success, or else an error message.
 */
package com.elbebex.auth.assit;

public interface WkAuthCallback {
    void onSuccess(String userToken);
    void onFailed(String errMsg);
}
