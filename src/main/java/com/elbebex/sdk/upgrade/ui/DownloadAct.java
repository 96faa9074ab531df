/*
 * Downloads the upgrade APK for the upgrade entry named by the "checkPoint" intent extra and shows
 * its progress in a dialog. onCreate finishes at once if the entry is missing, and dispatches
 * message 3 if the file is already ready. Otherwise, while UpgradeManager is not stopped and a
 * network is available, it asks for confirmation first; in other cases it calls
 * startOrResumeDownload directly. Both download paths open the progress dialog, then queryDownload
 * opens a cursor on the download row and registers the observer. Each change requeries that shared
 * cursor and runs updateProgress, which finishes the activity on failure or on completion.
 * onDestroy closes the cursor.
 */
package com.elbebex.sdk.upgrade.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elbebex.dm.DownloadManager;
import com.elbebex.dm.model.Downloads;
import com.elbebex.sdk.upgrade.ApkUtils;
import com.elbebex.sdk.upgrade.DownloadRecord;
import com.elbebex.sdk.upgrade.NetworkUtils;
import com.elbebex.sdk.upgrade.ResourceUtils;
import com.elbebex.sdk.upgrade.ToastUtils;
import com.elbebex.sdk.upgrade.UpgradeData;
import com.elbebex.sdk.upgrade.UpgradeManager;
import com.elbebex.sdk.upgrade.UpgradeStats;
import com.elbebex.sdk.upgrade.widget.CustomDialog;
import com.elbebex.sdk.upgrade.widget.LtPrgHorizontalDlg;
import com.zennora.openapi.common.log.WkLog;

public class DownloadAct extends Activity {
    /**
     * Looked up from checkPoint in onCreate; every later step runs only when it is non-null, and
     * it supplies the URL, the file name and the first dialog maximum.
     */
    private UpgradeData upgradeInfo;

    /**
     * Created only by showProgressDialog; each download path calls it before queryDownload, so the
     * dialog exists before the first updateProgress.
     */
    LtPrgHorizontalDlg progressDialog;
    private String checkPoint;

    /**
     * 进度条监听
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public final void onChange(boolean selfChange) {
            if (getCursor() != null) {
                getCursor().requery();
                updateProgress();
            }
        }
    };


    /**
     * Null until queryDownload sets it; the observer and onDestroy both check for null before
     * using it.
     */
    private Cursor cursor;

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Reads the first row only, since the query filters on a single download id; an empty cursor
     * makes moveToFirst false and nothing changes.
     */
    private void updateProgress() {
        if (cursor != null && cursor.moveToFirst()) {
            int totalSizeBytes = cursor.getColumnIndexOrThrow("total_size");
            int currentBytesIndex = cursor.getColumnIndexOrThrow("bytes_so_far");
            long totalsize = cursor.getLong(totalSizeBytes);
            long currentsize = cursor.getLong(currentBytesIndex);
            WkLog.d("currentsize " + currentsize + " totalsize " + totalsize);
            // 16: the download failed, so the dialog closes as on an enqueue failure
            if (cursor.getInt(cursor.getColumnIndexOrThrow("status")) == 16) {
                progressDialog.dismiss();
                ToastUtils.showToast(DownloadAct.this, "下载失败");
                finish();
                return;
            }

            if (progressDialog != null) {
                // Sizes are clamped before use: a total of 0 or less shows as 100, and a negative
                // current shows as 0.
                if (totalsize <= 0) {
                    totalsize = 100;
                }
                if (currentsize <= 0) {
                    currentsize = 0;
                }
                progressDialog.setMax((int) totalsize);
                progressDialog.setProgress((int) currentsize);
            }
            // Uses the clamped values, so an unknown total of -1 with 0 bytes compares 100 with 0
            // and does not count as done; 5242880 of 5242880 bytes does.
            if (totalsize == currentsize) {
                UpgradeStats.reportEvent("upgrade_1027");
                // 下载完成
                Message msg = new Message();
                msg.what = 3;
                progressDialog.dismiss();
                UpgradeManager.dispatch(msg);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkPoint = getIntent().getStringExtra("checkPoint");
        // An empty or missing extra ends the activity before any UI is shown.
        if (TextUtils.isEmpty(checkPoint)) {
            finish();
            return;
        }

        upgradeInfo = UpgradeManager.findUpgradeInfo(checkPoint);
        if (upgradeInfo == null) {
            finish();
            return;
        }

        // already downloaded
        if (ApkUtils.isDownloadReady(upgradeInfo)) {
            UpgradeStats.reportEvent("upgrade_1023");
            Message msg = new Message();
            msg.what = 3;
            UpgradeManager.dispatch(msg);
            finish();
            return;
        }

        // Null when no earlier download is recorded for this URL; startOrResumeDownload then
        // enqueues a new one.
        DownloadRecord record = ApkUtils.queryDownload(upgradeInfo.downloadUrl);
        final DownloadManager dm = new DownloadManager(UpgradeManager.getContext());
        // A final copy, so the anonymous button listener can capture the record.
        final DownloadRecord finalRecord = record;

        if (!UpgradeManager.isStopped() && NetworkUtils.isNetworkAvailable(this)) {
            UpgradeStats.reportEvent("upgrade_1032");
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(ResourceUtils.getResId("wk_upgrade_dialog_warning_title", this));
            builder.setMessage(ResourceUtils.getResId("wk_upgrade_dialog_warning_message", this));
            builder.setPositiveButton(ResourceUtils.getResId("wk_upgrade_dialog_ok", this),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpgradeStats.reportEvent("upgrade_1033");
                            startDownload(DownloadAct.this, dm, finalRecord);
                        }
                    });
            builder.setNegativeButton(ResourceUtils.getResId("wk_upgrade_dialog_cancle", this),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpgradeStats.reportEvent("upgrade_1034");
                            finish();
                        }
                    });
            Dialog friendlyTip = builder.create();
            // Outside taps are ignored; the back key still cancels, and the cancel listener
            // finishes like the negative button.
            friendlyTip.setCanceledOnTouchOutside(false);
            friendlyTip.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    UpgradeStats.reportEvent("upgrade_1034");
                    finish();
                }
            });
            friendlyTip.show();
            // Returning here means the download starts only from the positive button.
            return;
        }

        startOrResumeDownload(dm, record);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            // Close errors are swallowed so teardown always completes.
            try {
                cursor.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * A record that is pending or running is resumed; any other status has its old entry removed
     * before a new download is enqueued.
     */
    private void startOrResumeDownload(DownloadManager dm, DownloadRecord record) {
        if (record == null) {
            enqueueDownload(dm);
            return;
        }

        // neither pending nor running
        if (record.status != Downloads.STATUS_PENDING && record.status != Downloads.STATUS_RUNNING) {
            // remove old and redownload
            UpgradeStats.reportEvent("upgrade_1026");
            dm.remove(record.downloadId);
            enqueueDownload(dm);
        } else {
            // resume download
            UpgradeStats.reportEvent("upgrade_1025");
            showProgressDialog();
            // The cursor and observer are set up before resumeDownload, so progress from the
            // resumed transfer is observed.
            queryDownload(record.downloadId);
            dm.resumeDownload(record.downloadId);
        }
    }

    private void enqueueDownload(DownloadManager dm) {
        UpgradeStats.reportEvent("upgrade_1024");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(upgradeInfo.downloadUrl));
        // Saves under the app's external Downloads directory with the upgrade's APK file name, and
        // hides both the notification and the downloads UI entry.
        request.setDestinationInExternalFilesDir(Environment.DIRECTORY_DOWNLOADS, upgradeInfo.getApkFileName());
        request.setShowRunningNotification(false);
        request.setVisibleInDownloadsUi(false);

        long downLoadId = dm.enqueue(request);
        // A negative id counts as an enqueue failure: a toast is shown and the activity ends.
        if (downLoadId >= 0) {
            showProgressDialog();
            queryDownload(downLoadId);
        } else {
            ToastUtils.showToast(DownloadAct.this, "下载失败");
            finish();
        }
    }

    /**
     * Opens a cursor on the single row for this id and keeps it in the field for the observer.
     */
    private void queryDownload(long downLoadId) {
        DownloadManager dm = new DownloadManager(this);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downLoadId);
        cursor = dm.query(query);
        if (cursor != null) {
            cursor.registerContentObserver(observer);
            // progress made (or the download finished) before the observer was registered
            updateProgress();
        }
    }

    private void showProgressDialog() {
        progressDialog = new LtPrgHorizontalDlg(this);
        progressDialog.show(ResourceUtils.getResId("wk_upgrade_act_new_version_downloading_title", this),
                ResourceUtils.getResId("wk_upgrade_act_new_version_downloading", this));
        progressDialog.setTitleGone();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The expected APK size and a progress of 1 are shown until the first row read replaces
        // both values.
        progressDialog.setMax((int) upgradeInfo.apkSize);
        progressDialog.setProgress(1);

    }

    @Override
    public void finish() {
        super.finish();
        // no animation
        overridePendingTransition(0, 0);
    }

    /**
     * Called from the positive-button listener to reach the instance method through the captured
     * activity.
     */
    private static void startDownload(DownloadAct act, DownloadManager dm, DownloadRecord record) {
        act.startOrResumeDownload(dm, record);
    }

}
