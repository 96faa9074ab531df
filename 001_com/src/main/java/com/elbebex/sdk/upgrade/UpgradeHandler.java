package com.elbebex.sdk.upgrade;

import android.os.Message;

import com.zennora.openapi.common.log.WkLog;

/**
 * Handles the result of one check. Data is stored by checkPoint and a strategy applied only for a
 * newer version with upgradeFlag "0".
 */
final class UpgradeHandler extends MessageHandler {
 	
	final UpgradeManager manager;
	UpgradeHandler(UpgradeManager manager, int[] messageCodes) {
		super(messageCodes);
		this.manager = manager;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.obj != null) {
			UpgradeData upData = (UpgradeData) msg.obj;
			WkLog.d("mInstance.checkPoint " + upData.checkPoint);
			int versionCode = DeviceInfo.getVersionCode(UpgradeManager.getContext());
			if (("0".equals(upData.upgradeFlag)) && (versionCode < upData.versionCode)) {
				UpgradeManager.instance.upgradeInfos.put(upData.checkPoint, upData);
				WkLog.d(new StringBuilder().append("strategyOrder =").append(upData.strategyOrder).append(" alertStyle=").append(upData.alertStyle)
								.append(" downloadStyle=").append(upData.downloadStyle).toString());
				// Packs three 3-bit fields, each expected in 0..7 or they overlap. strategyOrder
				// 1, alertStyle 2 and downloadStyle 2 give 1 | 16 | 128 = 145.
				int order = upData.strategyOrder | upData.alertStyle << 3
						| upData.downloadStyle << 6;
				String checkPoint = upData.checkPoint;
				CheckStrategy task = new CheckStrategy(order, checkPoint);
				task.applyStrategy();
				UpgradeStats.reportEvent("upgrade_1012");
			} else {
				UpgradeStats.reportEvent("upgrade_1013");
			}
		} else {
			UpgradeStats.reportEvent("upgrade_1014");
		}
		// Runs on every outcome, so the next checkUpgrade call can start a new check.
		UpgradeManager.removeHandler(manager.handler);
		manager.checking = false;
	}
}
