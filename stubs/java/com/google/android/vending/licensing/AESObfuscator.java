/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing):
 * the obfuscator a policy keeps its cached answers with. Nothing is cached here.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * Arguments are ignored; the library derives its key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
