package com.telvator.brinkofconsciousness;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class CheckLicense
{
    /**
     * Base64 public key used when the package name is the free variant; GetPublicKey returns it
     * unchanged.
     */
    private static final String BASE64_PUBLIC_KEY_FREEMIUM = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmhSonwFxtDmS6EEJRgjqr16" +
            "nWlnFkeVpbM6E5nZKagETQDu2UbyXdTWmXVc+qzQK2T/9b4t//rykDl2Zqte" +
            "IJWgxqtF9+IdcpRIIIMFRPOVPJHUt9qKokP47Ea1J7TdS55wrWMLUanWXSaFS" +
            "ZAzTK0ResI9F3TEyv91t2ab+DctIt1xH9JRTy55nf2s0/Ism5NFW3tGDKYJNF" +
            "Jij5DriI6nPu8/bCSCbTS/aSB/AqXRrDcx5smVH6nW06Gmcc1YsT9UvTLjJUG" +
            "8pKr+iBUZwKxpNcwHW7XnjolOV1bTxniEnDQEc9Iuc9IRAirhx3exFZV+cEAO" +
            "HcGtUS/lyYuclhQIDAQAB";

    private static final String BASE64_PUBLIC_KEY_FULL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjxHCRwF/3yyF28ek4jy4Bt7" +
            "CDD4NVSYaboxlEqour/03K4phMQhDflhPdmDhP+Vw3wKw4aHuG7sjp/B9M6aDhoJm" +
            "qvH92uR+4WQMLvd6bGZgt1BuyWlm4rI5YZay6PtOx8kimAM87Gny1qgNJ9jjrRcFh" +
            "TTRdBjEm+fqVzyehKMXDtmHOdtJCunDzNtwCko+YJzZxJxQ1BG70FtwH5uBCXEXpy" +
            "PbMX0cDm3G8JRCcaZhhfS7QrWHl13Ik13ttRSv1JX79LcvyhA9kao5EZMxBbQeTUH" +
            "S7EeRcRLtRg/iDf6/JbRci5jbES//Km5hCsoQwMWuzX7NVYUv5qpok1ep0wIDAQAB";

    /**
     * Static so the checker and callback stay referenced after GetChecker returns; each call
     * replaces both with new instances.
     */
    private static LicenseCheckerCallback mLicenseCheckerCallback = null;
    private static LicenseChecker mChecker = null;

    private static byte[] getSalt()
    {
        // Placeholder salt
        return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    public static boolean isForGoogleDorian(Activity mainActivity)
    {
        return (mainActivity.getPackageName().equals("com.telvator.doriangraygoogfree") ||
               mainActivity.getPackageName().equals("com.telvator.doriangraygoogfull"));
    }

    /**
     * Returns null for any package name other than the two compared here.
     */
    private static String GetPublicKey(Activity mainActivity)
    {
        String LicenseKey = null;
        if (mainActivity.getPackageName().equals("com.telvator.doriangraygoogfree"))
        {
            LicenseKey = BASE64_PUBLIC_KEY_FREEMIUM;
        }
        else if (mainActivity.getPackageName().equals("com.telvator.doriangraygoogfull"))
        {
            LicenseKey = BASE64_PUBLIC_KEY_FULL;
        }
        else assert(false);
        return LicenseKey;
    }

    public static void GetChecker(Activity mainActivity)
    {
        mLicenseCheckerCallback = new TG_LicenseCheckerCallback();
        mChecker = new LicenseChecker(
           mainActivity, new ServerManagedPolicy(mainActivity,
           new AESObfuscator(CheckLicense.getSalt(), mainActivity.getPackageName(), Settings.Secure.ANDROID_ID)),
           CheckLicense.GetPublicKey(mainActivity));
        // checkAccess returns at once; the result reaches the callback later.
        mChecker.checkAccess(mLicenseCheckerCallback);
     }
}
