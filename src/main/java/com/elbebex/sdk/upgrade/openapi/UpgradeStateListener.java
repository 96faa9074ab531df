/*
 * Callback base with empty hooks, so subclasses override only what they need; CheckTask calls
 * onCheckFinish, and AlertActivity calls the dialog and click hooks.
 */
package com.elbebex.sdk.upgrade.openapi;

public class UpgradeStateListener {
	/**
	 * 检查完毕
	 * 
	 * @param upgradeInfo
	 *            升级信息
	 */
	public void onCheckFinish(UpgradeInfo upgradeInfo) {
	}

	/**
	 * 弹出升级提示窗
	 */
	public void onUpgradeDialogShow() {
	}

	/**
	 * 升级提示窗关闭
	 */
	public void onUpgradeDialogDismiss() {
	}

	/**
	 * 用户点「取消」
	 */
	public void onCancelClick() {
	}

	/**
	 * 用户点「确定」
	 */
	public void onConfirmClick() {
	}

	/**
	 * 强制升级时用户点「确定」
	 */
	public void onForceConfirmClick() {
	}
}
