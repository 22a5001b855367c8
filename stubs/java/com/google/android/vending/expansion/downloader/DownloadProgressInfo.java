/*
 * Stand-in for the APK expansion downloader library
 * (com.google.android.vending.expansion.downloader): the progress the service reports.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
