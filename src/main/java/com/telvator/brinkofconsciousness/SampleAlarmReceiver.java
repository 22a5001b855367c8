/*
 * Passes the downloader's alarm broadcast on, so the marshaller starts the expansion-file download
 * service if it is still needed.
 */
package com.telvator.brinkofconsciousness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/** The downloader's alarm: restarts the expansion-file download service. */
public class SampleAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, DownloadExpantionFileService.class);
    }
}
