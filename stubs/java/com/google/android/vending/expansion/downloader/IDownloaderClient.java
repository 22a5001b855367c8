/*
 * Stand-in for the APK expansion downloader library
 * (com.google.android.vending.expansion.downloader): what the download service
 * tells its client, and the states it reports.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    static final int STATE_FETCHING_URL = 3;
    static final int STATE_COMPLETED = 5;
    static final int STATE_PAUSED_BY_REQUEST = 7;
    static final int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
