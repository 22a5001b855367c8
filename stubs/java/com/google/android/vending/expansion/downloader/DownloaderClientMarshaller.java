/*
 * Stand-in for the APK expansion downloader library
 * (com.google.android.vending.expansion.downloader): starts the download service
 * and connects a client to it. Nothing is ever downloaded here, so the service
 * is always started; it answers through its licence query (which refuses).
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static class Stub implements IStub {
        private IDownloaderClient mItf;
        private Class<?> mDownloaderServiceClass;
        private boolean mBound;

        final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only state changes pass on; the library also forwards progress to
                // onDownloadProgress.
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                    mItf.onDownloadStateChanged(msg.arg1);
            }
        });

        private ServiceConnection mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mItf.onServiceConnected(new Messenger(service));
            }

            public void onServiceDisconnected(ComponentName className) {
            }
        };

        Stub(IDownloaderClient itf, Class<?> downloaderService) {
            mItf = itf;
            mDownloaderServiceClass = downloaderService;
        }

        public Messenger getMessenger() {
            return mMessenger;
        }

        public void connect(Context c) {
            mBound = c.bindService(new Intent(c, mDownloaderServiceClass), mConnection, Context.BIND_AUTO_CREATE);
        }

        public void disconnect(Context c) {
            if (mBound)
                c.unbindService(mConnection);
            mBound = false;
        }
    }

    public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
        return new Stub(itf, downloaderService);
    }

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        // The library returns NO_DOWNLOAD_REQUIRED when the expansion files are present; this stub
        // never does.
        return LVL_CHECK_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) {
        PendingIntent pending = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pending, serviceClass);
    }
}
