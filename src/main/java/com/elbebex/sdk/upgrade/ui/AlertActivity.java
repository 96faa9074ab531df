/*
 * Shows the upgrade prompt for a check point and reports the user's choice. onCreate reads the
 * strategyType and checkPoint extras, loads the stored UpgradeData, formats the message and picks
 * the button layout from the strategy bits. Each button click first informs the state listener,
 * then sends a message to UpgradeManager, then lets DialogActivity decide whether to close.
 */
package com.elbebex.sdk.upgrade.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.elbebex.sdk.upgrade.ResourceUtils;
import com.elbebex.sdk.upgrade.UpgradeData;
import com.elbebex.sdk.upgrade.UpgradeManager;
import com.elbebex.sdk.upgrade.UpgradeStats;
import com.elbebex.sdk.upgrade.openapi.UpgradeStateListener;
import com.zennora.openapi.common.log.WkLog;

import java.math.BigDecimal;

public class AlertActivity extends DialogActivity {

	private UpgradeData upgradeInfo;
	private int strategyType = -1;
	private String checkPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			strategyType = getIntent().getIntExtra("strategyType", -1);
			checkPoint = getIntent().getStringExtra("checkPoint");
		}
		UpgradeStats.reportEvent("upgrade_1038");
		// Missing extras leave strategyType at -1 or checkPoint empty, and the activity closes
		// before any text is set.
		if (strategyType < 0 || TextUtils.isEmpty(checkPoint)) {
			finish();
			return;
		}
		WkLog.d("checkPoint " + checkPoint);
		upgradeInfo = UpgradeManager.findUpgradeInfo(checkPoint);
		if (upgradeInfo == null) {
			finish();
			return;
		}
		StringBuilder alertMsg = new StringBuilder();
		alertMsg.append(getString(ResourceUtils
				.getStringId("wk_upgrade_dialog_new_version", this)));
		alertMsg.append(upgradeInfo.versionName).append("\n");
		alertMsg.append(getString(ResourceUtils.getStringId(
				"wk_upgrade_dialog_new_size", this)));
		// Converts bytes to megabytes rounded half up to two places; for example, 1000000 bytes
		// gives 0.953674, printed as 0.95M.
		double size_mb = (double) upgradeInfo.apkSize / 1024 / 1024;
		BigDecimal b = new BigDecimal(size_mb);
		alertMsg.append(b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()).append("M\n\n");
		// The gray span ends here, covering the version and size lines but not the final newline
		// or anything after it.
		int color_start_pos = alertMsg.length() - 1;
		alertMsg.append(getString(ResourceUtils.getStringId(
				"wk_upgrade_dialog_new_prompt_title", this)));
		alertMsg.append("\n\n");
		alertMsg.append(upgradeInfo.alertMessage);
		SpannableString msg = new SpannableString(alertMsg.toString());
		msg.setSpan(new ForegroundColorSpan(Color.GRAY), 0, color_start_pos,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		setDialogTitle(upgradeInfo.alertTitle);
		setDialogMessage(msg);
		// bits 3-5 of the strategy type hold the button style
		int buttonStyle = (strategyType & 0x38) >> 3;
		// Style 2 is the forced case: neither button closes the dialog and the back key is
		// swallowed. For example, strategyType 17 gives (17 & 56) >> 3 = 2.
		if (buttonStyle == 2) {
			setFinishable(false);
		}
		// Only style 1 shows the cancel button, and then only when cancelString is non-empty.
		if (buttonStyle == 1) {
			setCancelText(upgradeInfo.cancelString);
		}
		setConfirmText(upgradeInfo.confirmString);
		UpgradeStateListener listener = UpgradeManager
				.getUpgradeStateListener();
		if (listener != null) {
			listener.onUpgradeDialogShow();
		}
	}

	@Override
	public void finish() {
		// Also runs for the early finish calls in onCreate, so a dismiss notification can arrive
		// without a prior show.
		super.finish();
		UpgradeStateListener listener = UpgradeManager
				.getUpgradeStateListener();
		if (listener != null) {
			listener.onUpgradeDialogDismiss();
		}
	}

	private void diapatchButtonClick(int index) {
		if (index == 0) {
			UpgradeStats.reportEvent("upgrade_1028");
		} else {
			UpgradeStats
					.reportEvent("upgrade_1029");
		}
		// arg1 carries 0 for confirm or 1 for cancel; what is fixed at 2 for both.
		Message message = new Message();
		message.what = 2;
		message.arg1 = index;

		WkLog.d("dispatchOnclickMessage");
		UpgradeManager.dispatch(message);
	}

	@Override
	protected void onConfirmButtonClick() {
		UpgradeStateListener listener = UpgradeManager
				.getUpgradeStateListener();
		if (listener != null) {
			int buttonStyle = (strategyType & 0x38) >> 3;
			if (buttonStyle == 2) {
				listener.onForceConfirmClick();
			} else {
				listener.onConfirmClick();
			}
		}
		// The dispatch happens before the base class may call finish.
		diapatchButtonClick(0);
		super.onConfirmButtonClick();
	}

	@Override
	protected void onCancelButtonClick() {
		UpgradeStateListener listener = UpgradeManager
				.getUpgradeStateListener();
		if (listener != null) {
			listener.onCancelClick();
		}
		diapatchButtonClick(1);
		super.onCancelButtonClick();
	}
}
