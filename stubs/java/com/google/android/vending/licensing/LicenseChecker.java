/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing):
 * the licence check. The licence server always refuses: every check is answered,
 * asynchronously on the main thread as the real one is, with
 * dontAllow(Policy.NOT_LICENSED). Never RETRY, never allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /**
     * The key is unchecked here; the library rejects a key it cannot decode.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
