/*
 * Stand-in for the APK expansion downloader library
 * (com.google.android.vending.expansion.downloader): the text of each state the
 * download service reports (strings in the app's res/values/strings_shell.xml).
 */
package com.google.android.vending.expansion.downloader;

import com.telvator.doriangraygoogfull.R;

public class Helpers {
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            // Other states read unknown; the library names each.
            default:
                return R.string.state_unknown;
        }
    }
}
