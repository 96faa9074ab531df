/*
 * Shows an upgrade prompt, or skips it, according to the alert style packed in bits 3-5 of the
 * strategy type. The user's reply comes back as a code-2 message through UpgradeManager. Bits 0-2
 * then choose a download or an install delegate.
 */
package com.elbebex.sdk.upgrade;

import android.content.Intent;
import android.os.Message;

import com.elbebex.sdk.upgrade.ui.AlertActivity;
import com.zennora.openapi.common.log.WkLog;

public final class AlertStrategy extends UpgradeStrategy {
    /**
     * arg1 0 proceeds and arg1 1 drops the delegate. For alert style 2 the handler stays
     * registered, so later code-2 messages still reach it. Every other style unregisters it after
     * its first message.
     */
    MessageHandler alertHandler = new MessageHandler(new int[]{2}) {
        @Override
        public final void handleMessage(Message message) {
            WkLog.d("msg.arg1 =" + message.arg1);
            super.handleMessage(message);
            if (message.arg1 == 0) {
                AlertStrategy.this.proceed();
            } else if (message.arg1 == 1) {
                AlertStrategy.this.delegate = null;
            }
            if (((AlertStrategy.this.strategyType & 56) >> 3) != 2) {
                UpgradeManager.removeHandler(AlertStrategy.this.alertHandler);
            }
        }
    };

    public AlertStrategy(int strategy, String checkPoint) {
        super(strategy, checkPoint);
    }

    @Override
    public final void execute() {
        // For example, type 81 gives (81 & 56) >> 3 = 2, so the alert is shown. Style 0 proceeds
        // with no UI, and styles above 2 do nothing.
        int alertStyle = (this.strategyType & 56) >> 3;
        if (alertStyle == 0) {
            proceed();
        } else if (alertStyle == 1) {
            showAlert();
        } else if (alertStyle == 2) {
            showAlert();
        }
    }

    @Override
    public final void createDelegate() {
        // For type 81, 81 & 7 = 1, so a DownloadStrategy is created. Any other order value gets an
        // InstallStrategy.
        if ((this.strategyType & 7) == 1) {
            this.delegate = new DownloadStrategy(this.strategyType, this.checkPoint);
        } else {
            this.delegate = new InstallStrategy(this.strategyType, this.checkPoint);
        }
    }

    private void showAlert() {
        WkLog.d("context " + UpgradeManager.getContext());
        // The handler is registered before the activity starts, so the reply from AlertActivity
        // has a receiver when it is dispatched.
        UpgradeManager.addHandler(this.alertHandler);
        Intent intent = new Intent(UpgradeManager.getContext(), AlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("checkPoint", this.checkPoint);
        intent.putExtra("strategyType", this.strategyType);
        ToastUtils.startActivity(UpgradeManager.getContext(), intent);
    }
}
