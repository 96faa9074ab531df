/*
 * Static entry point for host apps that forwards to UpgradeSdk and fixes the check point to "init"
 * wherever one is needed. init must run after the shared WKCommon instance holds its credentials;
 * while that instance is null, init silently does nothing.
 */
package com.elbebex.sdk.upgrade.openapi;

import com.elbebex.sdk.upgrade.UpgradeConfig;
import com.elbebex.sdk.upgrade.UpgradeSdk;
import com.zennora.openapi.common.WKCommon;

public class WKUpgrade {

	/**
	 * 请在此方法之前，设置好appId,aesKey,aesIv,md5Key
	 * 
	 */
	public static void init() {
		if (WKCommon.getInstance() == null) {
			return;
		}
		// Copies all five settings. WkUpgradeServer rejects a config whose appId, aesKey, aesIv or
		// md5Key is empty, while channel may stay empty.
		UpgradeConfig config = new UpgradeConfig();
		config.appId = WKCommon.getInstance().getAppId();
		config.aesKey = WKCommon.getInstance().getAesKey();
		config.aesIv = WKCommon.getInstance().getAesIv();
		config.md5Key = WKCommon.getInstance().getMd5Key();
		config.channel = WKCommon.getInstance().getChannel();
		UpgradeSdk.init(WKCommon.getInstance().getApplication(), config);
	}

	public static void registUpgradeStateListener(UpgradeStateListener listener) {
		UpgradeSdk.registUpgradeStateListener(listener);
	}

	public static void unRegistUpgradeStateListener() {
		UpgradeSdk.unRegistUpgradeStateListener();
	}

	public static void checkUpgrade() {
		UpgradeSdk.checkUpgrade();
	}

	/**
	 * 在 "init" 检查点检查升级
	 */
	public static void checkUpgrade(boolean autoUpgrade) {
		UpgradeSdk.checkUpgradeAt("init", autoUpgrade);
	}

	/**
	 * 获取 "init" 检查点的升级信息
	 */
	public static UpgradeInfo getUpgradeInfo() {
		return UpgradeSdk.getUpgradeInfoByCheckPoint("init");
	}
}
