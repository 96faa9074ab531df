/*
 * Downloads the upgrade APK for one check point and then hands control to the next strategy.
 * execute reads the upgrade data into upgradeInfo and registers progressHandler before choosing a
 * start path. startDownload then does one of three things: it proceeds at once when a valid file
 * is already present, it opens WarningAct on a mobile network, or it resumes or enqueues a
 * download. Both of the last two record the download id and register downloadReceiver. On success,
 * the receiver dispatches message 3, and progressHandler turns it into proceed(). Message 4 with
 * arg1 0 is the other way a download gets enqueued.
 */
package com.elbebex.sdk.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;

import com.elbebex.dm.DownloadManager;
import com.elbebex.sdk.upgrade.ui.DownloadAct;
import com.elbebex.sdk.upgrade.ui.WarningAct;
import com.zennora.openapi.common.log.WkLog;

/**
 * Bits 6-8 choose how the download starts: 0 silently, 1 with a notification, 2 after asking in
 * DownloadAct. Messages 3 and 4 come back through progressHandler.
 */
public final class DownloadStrategy extends UpgradeStrategy {
    /**
     * Registered by startDownload when it resumes a download, and by enqueueDownload when it gets
     * an id. Only statuses 8 and 16 unregister it.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only broadcasts for the download this strategy started or resumed are handled.
            long longExtra = intent.getLongExtra("extra_download_id", 0);
            if (DownloadStrategy.this.downloadId == longExtra) {
                UpgradeStats.reportEvent("upgrade_1009");
                Cursor cursor = null;
                DownloadManager downloadManager = new DownloadManager(context);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(DownloadStrategy.this.downloadId);
                // The query is filtered to the single stored id, so at most one row is read.
                cursor = downloadManager.query(query);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex("status"));
                            // Status 8 ends the wait: the receiver is unregistered and message 3
                            // moves on to the next strategy. A failure (16) ends it without going
                            // on. Any other status keeps the receiver registered.
                            if (status == 8) {
                                UpgradeManager.getContext().unregisterReceiver(DownloadStrategy.this.downloadReceiver);
                                Message message = new Message();
                                message.what = 3;
                                UpgradeManager.dispatch(message);
                            } else if (status == 16) {
                                UpgradeManager.getContext().unregisterReceiver(DownloadStrategy.this.downloadReceiver);
                                UpgradeManager.removeHandler(DownloadStrategy.this.progressHandler);
                            } else {
                                WkLog.d("bind app download status:%s", status);
                            }
                        }
                    } catch (Exception e) {
                        // If reading the status throws an Exception, handling ends quietly after
                        // the cursor is closed. Any other Throwable closes the cursor and is
                        // rethrown.
                        if (cursor != null) {
                            cursor.close();
                        }
                        return;
                    } catch (Throwable th) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        throw th;
                    }
                    // On the normal path the cursor is closed here, after the status has been
                    // handled.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    };
    /**
     * Stays -1 until enqueueDownload or a resumed download sets it. If enqueue returns -1, no
     * receiver is registered for it.
     */
    long downloadId = -1;
    /**
     * Registered for codes 3 and 4 and added to UpgradeManager by execute.
     */
    MessageHandler progressHandler = new MessageHandler(new int[]{3, 4}) {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 3:
                    // Message 3 is dispatched by downloadReceiver when the status is 8, and it
                    // moves on to the delegate chosen in createDelegate.
                    DownloadStrategy.this.proceed();
                    break;
                case 4:
                    if (message.arg1 == 0) {
                        // Message 4 with arg1 0 starts the download, showing progress whenever the
                        // download style is non-zero.
                        DownloadStrategy.this.enqueueDownload(((DownloadStrategy.this.strategyType & 448) >> 6) != 0, new DownloadManager(UpgradeManager.getContext()));
                        break;
                    }
                    break;
            }
            // The handler unregisters itself once getMessageCodes reports no codes left. Otherwise
            // it stays registered for later messages.
            if (DownloadStrategy.this.progressHandler.getMessageCodes().isEmpty()) {
                UpgradeManager.removeHandler(DownloadStrategy.this.progressHandler);
            }
        }
    };
    /**
     * Set only in execute. startDownload and enqueueDownload read its downloadUrl and file name,
     * so execute must run before either of them.
     */
    private UpgradeData upgradeInfo;

    public DownloadStrategy(int strategy, String checkPoint) {
        super(strategy, checkPoint);
    }

    @Override
    public final void execute() {
        WkLog.d("DownloadStyleStrategy " + this.strategyType);
        this.upgradeInfo = UpgradeManager.findUpgradeInfo(this.checkPoint);
        // Registered before any branch so messages 3 and 4 are received. It is removed again when
        // the file is already valid.
        UpgradeManager.addHandler(this.progressHandler);
        // For example, strategyType 73 gives (73 & 448) >> 6 = 64 >> 6 = 1, so startDownload(true)
        // runs. Styles 3 to 7 match no branch and start nothing.
        int downloadStyle = (this.strategyType & 448) >> 6;
        if (downloadStyle == 0) {
            startDownload(false);
        } else if (downloadStyle == 1) {
            startDownload(true);
        } else if (downloadStyle == 2) {
            // This path enqueues nothing itself. The download starts only when progressHandler
            // later receives message 4 with arg1 0.
            UpgradeStats.reportEvent("upgrade_1022");
            Intent intent = new Intent(UpgradeManager.getContext(), DownloadAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("checkPoint", this.checkPoint);
            ToastUtils.startActivity(UpgradeManager.getContext(), intent);
        }
    }

    @Override
    public final void createDelegate() {
        // Order 0 puts the alert after the download; any other order goes straight to install. For
        // example, 73 & 7 = 1 leads to InstallStrategy.
        if ((this.strategyType & 7) == 0) {
            this.delegate = new AlertStrategy(this.strategyType, this.checkPoint);
        } else {
            this.delegate = new InstallStrategy(this.strategyType, this.checkPoint);
        }
    }

    /**
     * notify sets the expected visibility: 0 when true, 2 when false.
     */
    private void startDownload(boolean notify) {
        WkLog.d("startDownload " + notify);
        UpgradeStats.reportEvent("upgrade_1015");
        // Because a ready file needs no download messages, the handler is removed before
        // proceeding.
        if (ApkUtils.isDownloadReady(this.upgradeInfo)) {
            UpgradeStats.reportEvent("upgrade_1016");
            UpgradeManager.removeHandler(this.progressHandler);
            proceed();
        } else if (!UpgradeManager.isStopped() && NetworkUtils.isMobileNetwork(UpgradeManager.getContext())) {
            Intent intent = new Intent(UpgradeManager.getContext(), WarningAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("checkPoint", this.checkPoint);
            ToastUtils.startActivity(UpgradeManager.getContext(), intent);
        } else {
            DownloadRecord queryDownload = ApkUtils.queryDownload(this.upgradeInfo.downloadUrl);
            // With notify false the expected visibility is 2. A record stored with visibility 0
            // therefore fails the check below and is removed and re-enqueued.
            int i = notify ? 0 : 2;
            DownloadManager downloadManager = new DownloadManager(UpgradeManager.getContext());
            WkLog.d("di download visible " + i);
            // An existing download is resumed only if its status is within 188..196 and its
            // visibility matches. Otherwise it is removed and a new one is enqueued.
            if (queryDownload == null || queryDownload.status < 188 || queryDownload.status > 196 || queryDownload.visible != i) {
                if (queryDownload != null) {
                    UpgradeStats.reportEvent("upgrade_1018");
                    downloadManager.remove(queryDownload.downloadId);
                }
                enqueueDownload(notify, downloadManager);
                return;
            }
            // The old id is kept, so completion broadcasts for the resumed download match it in
            // downloadReceiver.
            downloadManager.resumeDownload(queryDownload.downloadId);
            this.downloadId = queryDownload.downloadId;
            UpgradeStats.reportEvent("upgrade_1030");
            // A resumed download is watched by the same completion receiver as a new one.
            UpgradeManager.getContext().registerReceiver(this.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * The completion receiver is registered only when enqueue returns an id other than -1.
     */
    final void enqueueDownload(boolean showProgress, DownloadManager downloadManager) {
        UpgradeStats.reportEvent("upgrade_1017");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.upgradeInfo.downloadUrl));
        request.setDestinationInExternalFilesDir("Download", this.upgradeInfo.getApkFileName());
        request.setShowRunningNotification(showProgress);
        request.setVisibleInDownloadsUi(true);
        // The returned id is what downloadReceiver compares against extra_download_id.
        this.downloadId = downloadManager.enqueue(request);
        if (this.downloadId != -1) {
            UpgradeStats.reportEvent("upgrade_1019");
            UpgradeManager.getContext().registerReceiver(this.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
}
