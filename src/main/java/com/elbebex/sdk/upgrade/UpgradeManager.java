/*
 * Holds the upgrade SDK's shared state in one static instance: context, config, registered message
 * handlers, and the latest upgrade data per check point. checkUpgrade marks a check as running,
 * registers the code-1 handler and starts either ProgressAct or a CheckTask. The result returns
 * through CheckResultCallback, sendUpgradeInfo and dispatch to that handler. The handler stores
 * newer versions, runs a CheckStrategy, then unregisters itself and clears the running flag. init
 * must run before anything that reads the context.
 */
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

public final class UpgradeManager {
    /**
     * Every static method reads and writes this one instance.
     */
    private static UpgradeManager instance = new UpgradeManager();
    private UpgradeConfig config;
    private Context mContext;
    /**
     * Registered MessageHandlers, searched in registration order by dispatch.
     */
    private ArrayList handlers;
    /**
     * Maps check point to the last UpgradeData that passed the newer-version test in the code-1
     * handler.
     */
    private HashMap upgradeInfos;

    /**
     * Stays true from a started check until the code-1 handler runs, so a second checkUpgrade call
     * returns status 1 in the meantime.
     */
    private boolean checking;
    private long downloadId;
    private UpgradeStateListener stateListener;

    public UpgradeManager() {
        this.checking = false;
        this.handlers = new ArrayList();
        this.upgradeInfos = new HashMap();
        this.downloadId = -1;
    }

    /**
     * Replaces the handler list, so any handler added before init is dropped.
     */
    public static void init(Context context, UpgradeConfig upgradeConfig) {
        instance.config = upgradeConfig;
        instance.mContext = context;
        instance.handlers = new ArrayList();
    }

    public static UpgradeManager getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.mContext;
    }

    public static UpgradeConfig getConfig() {
        return instance.config;
    }

    public static UpgradeData findUpgradeInfo(String checkPoint) {
    	WkLog.d("mInstance.upgradeInfos " + instance.upgradeInfos + instance);
        return (UpgradeData) instance.upgradeInfos.get(checkPoint);
    }

    public static UpgradeInfo getUpgradeInfo(String checkPoint) {
        return toUpgradeInfo(findUpgradeInfo(checkPoint));
    }

    /**
     * Returns an empty UpgradeInfo unless upgradeFlag is "0" and the remote versionCode is above
     * the installed one. For example, installed 5 and remote 7 fills it in. isForceUpgrade also
     * needs downloadStyle 2 and alertStyle 2.
     */
    public static UpgradeInfo toUpgradeInfo(UpgradeData data) {
        UpgradeInfo upgradeInfo = new UpgradeInfo();
        int versionCode = DeviceInfo.getVersionCode(instance.mContext);
        if (data != null && "0".equals(data.upgradeFlag) && versionCode < data.versionCode) {
            upgradeInfo.alertMessage = data.alertMessage;
            upgradeInfo.alertTitle = data.alertTitle;
            upgradeInfo.apkMD5 = data.apkMD5;
            upgradeInfo.apkSize = data.apkSize;
            upgradeInfo.cancelString = data.cancelString;
            upgradeInfo.checkPoint = data.checkPoint;
            upgradeInfo.confirmString = data.confirmString;
            upgradeInfo.downloadUrl = data.downloadUrl;
            upgradeInfo.hasNewVersion = true;
            upgradeInfo.versionCode = data.versionCode;
            upgradeInfo.versionName = data.versionName;
            if (data.downloadStyle == 2 && data.alertStyle == 2) {
                upgradeInfo.isForceUpgrade = true;
            }
        }
        return upgradeInfo;
    }

    /**
     * Reset to false whenever a check starts.
     */
    public static boolean isStopped() {
        return instance.stopped;
    }

    private boolean stopped = false;

    /**
     * Only the first handler with a matching code receives a message, because the method returns
     * at once. A pooled copy is sent because one Message cannot be queued twice.
     */
    public static void dispatch(Message message) {
        Iterator it = instance.handlers.iterator();
        while (it.hasNext()) {
            MessageHandler messageHandler = (MessageHandler) it.next();
            Iterator codes = messageHandler.getMessageCodes().iterator();
            while (codes.hasNext()) {
                int code = ((Integer) codes.next()).intValue();
                WkLog.d("disPatch message " + code + " msg.what " + message.what);
                if (code == message.what) {
                    Message obtain = Message.obtain();
                    obtain.copyFrom(message);
                    messageHandler.sendMessage(obtain);
                    return;
                }
            }
        }
    }

    public static void addHandler(MessageHandler handler) {
        instance.handlers.add(handler);
    }

    public static void removeHandler(MessageHandler handler) {
        instance.handlers.remove(handler);
    }

    public static void sendUpgradeInfo(UpgradeData upgradeInfo) {
    	WkLog.d("sendUpgradeInfo" + upgradeInfo);
        Message message = new Message();
        // Code 1 is the code the check handler below listens for.
        message.what = 1;
        message.obj = upgradeInfo;
        dispatch(message);
    }

    /**
     * Reads under the class monitor, the same lock the setter uses, so the listener is seen
     * consistently across threads.
     */
    public static synchronized UpgradeStateListener getUpgradeStateListener() {
        UpgradeStateListener upgradeStateListener;
        synchronized (UpgradeManager.class) {
            upgradeStateListener = instance.stateListener;
        }
        return upgradeStateListener;
    }

    public static synchronized void setUpgradeStateListener(UpgradeStateListener upgradeStateListener) {
        synchronized (UpgradeManager.class) {
            instance.stateListener = upgradeStateListener;
        }
    }

    /**
     * Runs once per check. It always unregisters itself and clears checking at the end, whatever
     * the result, so the next checkUpgrade can start.
     */
    private MessageHandler handler = new MessageHandler(new int[]{1}) {
        @Override
        public final void handleMessage(Message message) {
            if (message.obj != null) {
                UpgradeData upgradeData = (UpgradeData)  message.obj;
                WkLog.d("mInstance.checkPoint " + upgradeData.checkPoint);
                int versionCode = DeviceInfo.getVersionCode(UpgradeManager.getContext());
                // Same newer-version test as toUpgradeInfo, so only data stored here can later
                // give hasNewVersion.
                if ("0".equals(upgradeData.upgradeFlag) && versionCode < upgradeData.versionCode) {
                    instance.upgradeInfos.put(upgradeData.checkPoint, upgradeData);
                    // For example, order 1, alert 2 and download 1 give 1 | 16 | 64 = 81.
                    WkLog.d("strategyOrder =" + upgradeData.strategyOrder + " alertStyle=" + upgradeData.alertStyle + " downloadStyle=" + upgradeData.downloadStyle);
                    // strategy type bits: 0-2 order, 3-5 alert style, 6-8 download style
                    new CheckStrategy(upgradeData.strategyOrder | (upgradeData.alertStyle << 3) | (upgradeData.downloadStyle << 6), upgradeData.checkPoint).execute();
                    UpgradeStats.reportEvent("upgrade_1012");
                } else {
                    UpgradeStats.reportEvent("upgrade_1013");
                }
            } else {
                UpgradeStats.reportEvent("upgrade_1014");
            }
            UpgradeManager.removeHandler(UpgradeManager.this.handler);
            UpgradeManager.this.checking = false;
        }
    };

    /**
     * Returns 1 when a check is already running, else 0. A missing network also returns 0.
     */
    public final synchronized int checkUpgrade(String checkPoint, boolean showResult) {
        int status = 0;
        synchronized (this) {
            if (this.checking) {
                if (showResult) {
                    ToastUtils.showToast(this.mContext, ResourceUtils.getString("wk_upgrade_toast_is_checking", this.mContext));
                }
                UpgradeStats.reportEvent("upgrade_1002");
                status = 1;
            } else {
                boolean connected;

                // The check is attempted only with an active network that is connected or
                // connecting.
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) instance.mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                    connected = false;
                } else {
                    connected = true;
                }
                if (connected) {
                    UpgradeStats.reportEvent("upgrade_1003");
                    // The flag and handler are set before any task starts, so the result cannot
                    // arrive with no receiver or let a second check begin.
                    this.checking = true;
                    this.stopped = false;
                    addHandler(this.handler);
                    ProcessStartTrigger checkTaskTrigger;
                    // On the visible path this method only opens ProgressAct with the check point.
                    // It starts no CheckTask itself.
                    if (showResult) {
                        Intent intent = new Intent(instance.mContext, ProgressAct.class);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                        // non-activity context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("checkPoint", checkPoint);
                        ToastUtils.startActivity(instance.mContext, intent);
                    } else {
                        checkTaskTrigger = new CheckResultCallback();
                        // Runs the check with no arguments; its result goes through
                        // CheckResultCallback to the code-1 handler.
                        new CheckTask(checkPoint, checkTaskTrigger).execute(new String[0]);
                    }
                } else {
                    // When offline, the listener gets an empty UpgradeInfo and checking stays
                    // false, so a retry can start at once.
                    UpgradeStateListener upgradeStateListener = getUpgradeStateListener();
                    if (upgradeStateListener != null) {
                        upgradeStateListener.onCheckFinish(toUpgradeInfo(null));
                    }
                    if (showResult) {
                        ToastUtils.showToast(this.mContext, ResourceUtils.getString("wk_upgrade_toast_no_network", this.mContext));
                    }
                    // Reported straight through DataAgent under "upgrade_base" with the event id
                    // in "id", and only if a DataAgent exists.
                    String eventId = "upgrade_1035";
                    DataAgent dataAgent = WKCommon.getInstance().getDataAgent();
                    if (dataAgent != null) {
                        HashMap map = UpgradeStats.buildBaseParams();
                        map.put("id", eventId);
                        dataAgent.onEvent("upgrade_base", map);
                    }
                }
            }
        }
        return status;
    }
}
