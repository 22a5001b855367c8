/*
 * Stand-in for the APK expansion downloader library
 * (com.google.android.vending.expansion.downloader.impl.DownloaderService): the
 * download service. Before fetching it asks the licence server (through the
 * licensing stand-in, which refuses), so it reports STATE_FAILED_UNLICENSED to
 * its client and fetches nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public abstract class DownloaderService extends Service {
    private int mState = IDownloaderClient.STATE_FETCHING_URL;
    private Messenger mClientMessenger;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClientMessenger = msg.replyTo;
                    setState(mState);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicence();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD:
                    stopSelf();
                    break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    private void checkLicence() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        new LicenseChecker(this, new ServerManagedPolicy(this,
                new AESObfuscator(getSALT(), getPackageName(), Settings.Secure.ANDROID_ID)), getPublicKey())
                .checkAccess(new LicenseCheckerCallback() {
                    // The library starts fetching on allow; here nothing follows, so the state
                    // stays STATE_FETCHING_URL.
                    public void allow(int reason) {
                    }

                    public void dontAllow(int reason) {
                        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                    }

                    public void applicationError(int errorCode) {
                    }
                });
    }

    private void setState(int state) {
        mState = state;
        if (mClientMessenger == null)
            return;
        try {
            mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
