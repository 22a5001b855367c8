/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing):
 * the policy that follows the licence server's answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    /**
     * Arguments are ignored, and nothing is stored.
     */
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
