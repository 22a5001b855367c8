/*
 * Stand-in for the APK expansion downloader library
 * (com.google.android.vending.expansion.downloader): what a client asks the
 * download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void requestAbortDownload();

    void requestPauseDownload();

    void requestContinueDownload();

    void onClientUpdated(Messenger clientMessenger);
}
