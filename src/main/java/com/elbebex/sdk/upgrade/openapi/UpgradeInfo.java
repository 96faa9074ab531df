/*
 * Public data object describing one check point's upgrade, handed to
 * UpgradeStateListener.onCheckFinish; every field is public, and unset ones keep Java defaults.
 */
package com.elbebex.sdk.upgrade.openapi;

public class UpgradeInfo {

	public boolean hasNewVersion = false;

	public String checkPoint;

	public String downloadUrl;

	public String apkMD5;

	public long apkSize;

	public String versionName;

	public int versionCode;

	public String alertTitle;

	public String alertMessage;

	public String confirmString;

	public String cancelString;

	/**
	 * 是否是强制更新
	 */
	public boolean isForceUpgrade = false;

	@Override
	public String toString() {
		// Lists the fields as name:value pairs, one per line, e.g. hasNewVersion:false followed by
		// checkPoint:init.
		return "hasNewVersion:" + hasNewVersion + "\ncheckPoint:"
				+ checkPoint + "\ndownloadUrl:" + downloadUrl + "\napkMD5:"
				+ apkMD5 + "\napkSize:" + apkSize + "\nversionName:"
				+ versionName + "\nversionCode:" + versionCode
				+ "\nalertTitle:" + alertTitle + "\nalertMessage:"
				+ alertMessage + "\ncancelString:" + cancelString
				+ "\nisForceUpgrade:" + isForceUpgrade;
	}

}
