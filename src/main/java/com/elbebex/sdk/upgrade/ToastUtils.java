package com.elbebex.sdk.upgrade;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Callers add FLAG_ACTIVITY_NEW_TASK themselves; failures such as a missing activity reach
     * the caller.
     */
    public static void startActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
