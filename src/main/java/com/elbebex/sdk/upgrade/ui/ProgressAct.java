/*
 * Wraps an update check in a progress dialog. onCreate shows a "checking" message and runs
 * CheckTask for the checkPoint extra. In the callback, a toast reports either no newer version or
 * a failed check, the result is handed to UpgradeManager.sendUpgradeInfo, and the dialog is
 * dismissed. Any dismissal of the dialog finishes the activity.
 */
package com.elbebex.sdk.upgrade.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elbebex.sdk.upgrade.CheckTask;
import com.elbebex.sdk.upgrade.DeviceInfo;
import com.elbebex.sdk.upgrade.ProcessStartTrigger;
import com.elbebex.sdk.upgrade.ResourceUtils;
import com.elbebex.sdk.upgrade.ToastUtils;
import com.elbebex.sdk.upgrade.UpgradeData;
import com.elbebex.sdk.upgrade.UpgradeManager;

/**
 * progressdialog check update 用这个act 包起来
 */
public class ProgressAct extends Activity {
    private ProgressDialog progressDialog = null;
    private String checkPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; a missing extra is passed to CheckTask as null.
        checkPoint = getIntent().getStringExtra("checkPoint");
        super.onCreate(savedInstanceState);
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(this.getString(ResourceUtils.getResId("wk_upgrade_toast_is_checking", this)));
        // Because of this listener, the dismiss in onResult also finishes the activity, as does
        // any other dismissal.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        progressDialog.show();
        CheckTask checkTask = new CheckTask(checkPoint, new ProcessStartTrigger() {
            @Override
            public void onResult(Object object) {
                UpgradeData up = null;
                if (null != object) {
                    up = (UpgradeData) object;
                    int vc = DeviceInfo.getVersionCode(UpgradeManager.getContext());
                    // The no-new-version toast shows when upgradeFlag is not "0" or the installed
                    // code is not lower; for example, installed 12 and offered 12 gives the toast.
                    if (!"0".equals(up.upgradeFlag) || vc >= up.versionCode) {
                        ToastUtils.showToast(ProgressAct.this, ResourceUtils.getResId(
                                "wk_upgrade_toast_no_new_version", ProgressAct.this));
                    }
                } else {
                    ToastUtils.showToast(ProgressAct.this,
                            ResourceUtils.getResId("wk_upgrade_toast_check_network", ProgressAct.this));
                }
                // Sent even when the check returned null, so the manager always gets a result.
                UpgradeManager.sendUpgradeInfo(up);
                dismissDialog(ProgressAct.this);
                finish();
            }
        });
        checkTask.execute();
    }

    /**
     * Clears the field after dismissing, so a second call does nothing.
     */
    private static void dismissDialog(ProgressAct act) {
        if (act.progressDialog != null) {
            act.progressDialog.dismiss();
        }
        act.progressDialog = null;
    }

    @Override
    public void finish() {
        super.finish();
        // no animation
        overridePendingTransition(0, 0);
    }
}
