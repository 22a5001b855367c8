/*
 * Configures the downloader library's expansion-file service with its alarm receiver class, a
 * public key and a salt. getPublicKey chooses between the same two keys CheckLicense holds, by the
 * package name of the static appActivity, so that field must be set before the service requests
 * the key.
 */
package com.telvator.brinkofconsciousness;

import android.app.Activity;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloadExpantionFileService extends DownloaderService
{
    /**
     * Same key text as in CheckLicense, but held in instance fields here.
     */
    private final String BASE64_PUBLIC_KEY_FREEMIUM = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmhSonwFxtDmS6EEJRgjqr16" +
            "nWlnFkeVpbM6E5nZKagETQDu2UbyXdTWmXVc+qzQK2T/9b4t//rykDl2Zqte" +
            "IJWgxqtF9+IdcpRIIIMFRPOVPJHUt9qKokP47Ea1J7TdS55wrWMLUanWXSaFS" +
            "ZAzTK0ResI9F3TEyv91t2ab+DctIt1xH9JRTy55nf2s0/Ism5NFW3tGDKYJNF" +
            "Jij5DriI6nPu8/bCSCbTS/aSB/AqXRrDcx5smVH6nW06Gmcc1YsT9UvTLjJUG" +
            "8pKr+iBUZwKxpNcwHW7XnjolOV1bTxniEnDQEc9Iuc9IRAirhx3exFZV+cEAO" +
            "HcGtUS/lyYuclhQIDAQAB";

    private final String BASE64_PUBLIC_KEY_FULL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjxHCRwF/3yyF28ek4jy4Bt7" +
            "CDD4NVSYaboxlEqour/03K4phMQhDflhPdmDhP+Vw3wKw4aHuG7sjp/B9M6aDhoJm" +
            "qvH92uR+4WQMLvd6bGZgt1BuyWlm4rI5YZay6PtOx8kimAM87Gny1qgNJ9jjrRcFh" +
            "TTRdBjEm+fqVzyehKMXDtmHOdtJCunDzNtwCko+YJzZxJxQ1BG70FtwH5uBCXEXpy" +
            "PbMX0cDm3G8JRCcaZhhfS7QrWHl13Ik13ttRSv1JX79LcvyhA9kao5EZMxBbQeTUH" +
            "S7EeRcRLtRg/iDf6/JbRci5jbES//Km5hCsoQwMWuzX7NVYUv5qpok1ep0wIDAQAB";

    /**
     * Assigned from outside this class; getPublicKey dereferences it.
     */
    public static Activity appActivity;

    // Placeholder salt
    final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public String getAlarmReceiverClassName() {
      // Names the receiver class the downloader base class targets with its alarms.
      return SampleAlarmReceiver.class.getName();
    }


    @Override
    public String getPublicKey() {
        String LicenseKey = null;
        // Returns null for any package name other than the two compared here.
        if (appActivity.getPackageName().equals("com.telvator.doriangraygoogfree"))
        {
            LicenseKey = BASE64_PUBLIC_KEY_FREEMIUM;
        }
        else if (appActivity.getPackageName().equals("com.telvator.doriangraygoogfull"))
        {
            LicenseKey = BASE64_PUBLIC_KEY_FULL;
        }
        else assert(false);
        return LicenseKey;
    }


    @Override
    public byte[] getSALT() {
        // Returns the field array itself, not a copy.
        return SALT;
    }

}
