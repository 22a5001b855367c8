/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing):
 * the callback the licence check answers through.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    public void allow(int reason);

    public void dontAllow(int reason);

    public void applicationError(int errorCode);
}
