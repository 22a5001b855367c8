/*
 * Stand-in for the APK expansion downloader library
 * (com.google.android.vending.expansion.downloader): the client's proxy of the
 * download service, sending its requests as messages.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    private static class Proxy implements IDownloaderService {
        private Messenger mMsg;

        Proxy(Messenger msg) {
            mMsg = msg;
        }

        private void send(int what, Messenger replyTo) {
            Message m = Message.obtain(null, what);
            m.replyTo = replyTo;
            try {
                mMsg.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void requestAbortDownload() {
            send(MSG_REQUEST_ABORT_DOWNLOAD, null);
        }

        public void requestPauseDownload() {
            send(MSG_REQUEST_PAUSE_DOWNLOAD, null);
        }

        public void requestContinueDownload() {
            send(MSG_REQUEST_CONTINUE_DOWNLOAD, null);
        }

        public void onClientUpdated(Messenger clientMessenger) {
            send(MSG_REQUEST_CLIENT_UPDATE, clientMessenger);
        }
    }

    public static IDownloaderService CreateProxy(Messenger msg) {
        return new Proxy(msg);
    }
}
