/*
 * Shows a warning confirmation dialog and reports the user's answer to UpgradeManager as message
 * 4, then finishes. The positive button sends 0 in arg1, while the negative button and the back
 * key both send 1. The choice is also recorded as a stats event.
 */
package com.elbebex.sdk.upgrade.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import com.elbebex.sdk.upgrade.ResourceUtils;
import com.elbebex.sdk.upgrade.UpgradeManager;
import com.elbebex.sdk.upgrade.UpgradeStats;
import com.elbebex.sdk.upgrade.widget.CustomDialog;
import com.zennora.openapi.common.log.WkLog;

public class WarningAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UpgradeStats.reportEvent("upgrade_1031");
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(ResourceUtils.getResId("wk_upgrade_dialog_warning_title", this));
        builder.setMessage(ResourceUtils.getResId("wk_upgrade_dialog_warning_message", this));
        builder.setPositiveButton(ResourceUtils.getResId("wk_upgrade_dialog_ok", this),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchOnClick(WarningAct.this, 0);
                    }
                });
        builder.setNegativeButton(ResourceUtils.getResId("wk_upgrade_dialog_cancle", this),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchOnClick(WarningAct.this, 1);
                    }
                });
        Dialog friendlyTip = builder.create();
        // Outside taps do nothing; only the buttons or the back key, which cancels, close the
        // dialog.
        friendlyTip.setCanceledOnTouchOutside(false);
        friendlyTip.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling with the back key counts as the cancel choice, 1.
                dispatchOnClick(WarningAct.this, 1);
            }
        });
        friendlyTip.show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Any value other than 0 is reported as the cancel event; the activity finishes only after the
     * message is dispatched.
     */
    private static void dispatchOnClick(WarningAct act, int which) {
        //点击
        if (which == 0) {
            UpgradeStats.reportEvent("upgrade_1020");
        } else {
            UpgradeStats.reportEvent("upgrade_1021");
        }
        Message msg = new Message();
        msg.what = 4;
        msg.arg1 = which; // 0 确定，1 取消
        WkLog.d("dispatchOnclickMessage");
        UpgradeManager.dispatch(msg);
        act.finish();
    }
}
