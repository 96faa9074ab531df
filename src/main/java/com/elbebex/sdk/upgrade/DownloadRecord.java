package com.elbebex.sdk.upgrade;

/**
 * One row of the download table for an APK url (see ApkUtils.queryDownload). status is the raw
 * download status (190 pending, 192 running, 193-196 paused or waiting, 200 done).
 */
public final class DownloadRecord {
    public long currentBytes;
    public long downloadId;
    public long totalBytes;
    public int status;
    public int visible;
    public String uri;
}
