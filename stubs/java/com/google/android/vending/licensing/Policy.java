/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing):
 * the licence policy and the reasons the check answers with.
 */
package com.google.android.vending.licensing;

public interface Policy {

    public static final int NOT_LICENSED = 0x0231;

    public static final int RETRY = 0x0123;
}
