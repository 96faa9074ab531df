package com.elbebex.sdk.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.elbebex.sdk.upgrade.openapi.UpgradeInfo;
import com.elbebex.sdk.upgrade.openapi.UpgradeStateListener;
import com.elbebex.sdk.upgrade.ui.ProgressAct;
import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.data.DataAgent;
import com.zennora.openapi.common.log.WkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton behind a static facade: every static method reads or writes the one shared instance.
 */
public final class UpgradeManager {
	static UpgradeManager instance = new UpgradeManager();
	boolean checking = false;
	private UpgradeCallback config;
	private Context mContext;
	private UpgradeStateListener stateListener;
	private boolean stopped = false;

	private ArrayList handlers = new ArrayList();
	HashMap upgradeInfos = new HashMap();
	private long downloadId = -1;
	/**
	 * Listens only for message code 1, the code sendUpgradeInfo dispatches.
	 */
	MessageHandler handler = new UpgradeHandler(this, new int[] { 1 });

	public static UpgradeData findUpgradeInfo(String flag) {
		WkLog.d("mInstance.upgradeInfos " + instance.upgradeInfos + instance);
		return (UpgradeData) instance.upgradeInfos.get(flag);
	}

	/**
	 * Returns an info with hasNewVersion false unless data is non-null, upgradeFlag is "0" and the
	 * installed version code is lower. Force upgrade needs both downloadStyle and alertStyle equal
	 * to 2.
	 */
	public static UpgradeInfo toUpgradeInfo(UpgradeData data) {
		UpgradeInfo info = new UpgradeInfo();
		int versionCode = DeviceInfo.getVersionCode(instance.mContext);
		if ((data != null) && ("0".equals(data.upgradeFlag))) {
			if (versionCode < data.versionCode) {
				info.alertMessage = data.alertMessage;
				info.alertTitle = data.alertTitle;
				info.apkMD5 = data.apkMD5;
				info.apkSize = data.apkSize;
				info.cancelString = data.cancelString;
				info.checkPoint = data.checkPoint;
				info.confirmString = data.confirmString;
				info.downloadUrl = data.downloadUrl;

				info.hasNewVersion = true;
				info.versionCode = data.versionCode;
				info.versionName = data.versionName;

				if ((data.downloadStyle == 2) && (data.alertStyle == 2)) {
					info.isForceUpgrade = true;
				}
			}
		}
		return info;
	}

	/**
	 * Replaces the handler list, so any handler added before this call, including a running
	 * check's, stops receiving messages.
	 */
	public static void init(Context context, UpgradeCallback callback) {
		instance.config = callback;
		instance.mContext = context;
		instance.handlers = new ArrayList();
	}

	// Delivers a copy of the message to the first handler registered for its code.
	public static void dispatch(Message msg) {
		Iterator handlerIterator = instance.handlers.iterator();
		nextHandler: while (handlerIterator.hasNext()) {
			MessageHandler messageHandler = (MessageHandler) handlerIterator.next();
			Iterator codeIterator = messageHandler.getMessageCodes().iterator();
			while (true) {
				if (!codeIterator.hasNext())
					continue nextHandler;
				int code = ((Integer) codeIterator.next()).intValue();
				WkLog.d("disPatch message " + code + " msg.what " + msg.what);
				if (code != msg.what)
					continue;
				// The handler gets its own copy, so the caller's Message is never queued.
				Message copy = Message.obtain();
				copy.copyFrom(msg);
				messageHandler.sendMessage(copy);
				break nextHandler;
			}
		}
	}

	public static void addHandler(MessageHandler handler) {
		instance.handlers.add(handler);
	}

	public static synchronized void setUpgradeStateListener(UpgradeStateListener mStateListener) {
		instance.stateListener = mStateListener;
	}

	public static UpgradeInfo getUpgradeInfo(String flag) {
		return toUpgradeInfo(findUpgradeInfo(flag));
	}

	public static void sendUpgradeInfo(UpgradeData info) {
		WkLog.d("sendUpgradeInfo" + info);
		Message msg = new Message();
		msg.what = 1;
		msg.obj = info;
		dispatch(msg);
	}

	public static void removeHandler(MessageHandler handler) {
		instance.handlers.remove(handler);
	}

	public static UpgradeManager getInstance() {
		return instance;
	}

	public static UpgradeCallback getConfig() {
		return instance.config;
	}

	public static boolean isStopped() {
		return instance.stopped;
	}

	public static synchronized UpgradeStateListener getUpgradeStateListener() {
		return instance.stateListener;
	}

	public static Context getContext() {
		return instance.mContext;
	}

	/**
	 * Returns 1 only when a check is already running; both the no-network path and a started check
	 * return 0.
	 */
	public synchronized int checkUpgrade(String flag, boolean isUIShow) {
		int code;
		if (this.checking) {
			if (isUIShow) {
				ToastUtils.show(mContext, ResourceUtils.getString("wk_upgrade_toast_is_checking", mContext));
			}
			UpgradeStats.reportEvent("upgrade_1002");
			code = 1;
		} else {
			ConnectivityManager manager = (ConnectivityManager) instance.mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			boolean isConnected = false;
			if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
				isConnected = true;
			}
			if (!isConnected) {
				UpgradeStateListener stateListener = getUpgradeStateListener();
				if (null != stateListener) {
					// With no network the listener still gets a result, with hasNewVersion false.
					UpgradeInfo upgradeInfo = toUpgradeInfo(null);
					stateListener.onCheckFinish(upgradeInfo);
				}
				if (isUIShow) {
					ToastUtils.show(mContext, ResourceUtils.getString("wk_upgrade_toast_no_network", mContext));
				}

				DataAgent dataAgent = WKCommon.getInstance().getDataAgent();
				if (dataAgent != null) {
					HashMap map = UpgradeStats.buildBaseParams();
					map.put("id", "upgrade_1035");
					dataAgent.onEvent("upgrade_base", map);
				}
				code = 0;
			} else {
				UpgradeStats.reportEvent("upgrade_1003");
				// Cleared only by UpgradeHandler after it handles a code 1 message; until one is
				// dispatched, later calls return 1.
				this.checking = true;
				this.stopped = false;
				// Registered before the check starts so its result message has a receiver.
				addHandler(this.handler);
				if (isUIShow) {
					Intent intent = new Intent(instance.mContext, ProgressAct.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("checkPoint", flag);
					ToastUtils.startActivity(instance.mContext, intent);
				} else {
					ResultCallback callback = new ResultCallback();
					CheckTask task = new CheckTask(flag, callback);
					task.execute(new String[0]);
				}
				code = 0;
			}
		}
		return code;
	}
}
