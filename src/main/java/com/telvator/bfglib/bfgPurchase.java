/*
 * Serves as the store-independent base for in-app purchasing. A single shared instance is chosen
 * by store name, and concrete google or amazon subclasses supply the store calls. bfgManager is
 * expected to call initialize first, which creates the instance using double-checked locking.
 * After that, sharedInstance returns it, and destroy releases it. Convenience overloads route to
 * the configured default product id. Product keys are MD5 hashes cached per id, and the reporting
 * connection field is cleared when its callbacks report an error or completion.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;

import java.util.Hashtable;

public abstract class bfgPurchase {
    public enum bfgStoreType {
        google,
        amazon
    }

    public static final String BFGSETTING_FULLGAMEPURCHASE_KEY = "BFGSETTING_FULLGAMEPURCHASE_KEY";

    public static final String NOTIFICATION_PURCHASE_NOTALLOWED           = "NOTIFICATION_PURCHASE_NOTALLOWED";
    public static final String NOTIFICATION_PURCHASE_ASKUSER              = "NOTIFICATION_PURCHASE_ASKUSER";
    public static final String NOTIFICATION_PURCHASE_STARTED              = "NOTIFICATION_PURCHASE_STARTED";
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED            = "NOTIFICATION_PURCHASE_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_CANCELLED            = "NOTIFICATION_PURCHASE_CANCELLED";
    public static final String NOTIFICATION_PURCHASE_FAILED               = "NOTIFICATION_PURCHASE_FAILED";
    public static final String NOTIFICATION_RESTORE_FAILED                = "NOTIFICATION_RESTORE_FAILED";
    public static final String NOTIFICATION_RESTORE_SUCCEEDED             = "NOTIFICATION_RESTORE_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION   = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
    public static final String NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED  = "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED";

    public static final String kPurchaseKeyPrefix = "PURCHASEKEY-";

    protected Hashtable<String,Object> mGenkeyCache;
    protected String mCurrentUserId;
    protected String mDefaultProductId;
    protected bfgURLConnection mReportingConnection;

    ////////////////// INITIALIZATION //////////////////

    protected final static String TAG = "bfgPurchase";

    // Singleton Support
    private static volatile bfgPurchase g_sharedInstance = null;
    /**
     * Package-private, so only subclasses in this package can be built. Both tables start empty
     * and are cleared again in destroy.
     */
    bfgPurchase()
    {
        mProductInformation = new Hashtable<String,Object>();
        mGenkeyCache = new Hashtable<String,Object>();
    }

    /**
     * Use bfgManager to access bfgPurchase
     */
    public static bfgPurchase sharedInstance() throws IllegalStateException {
        // Throws instead of creating an instance, because only initialize knows which store
        // subclass to build.
        if (g_sharedInstance == null) {
            Log.wtf(TAG, "Attempt to use bfgPurchase before initializing bfgManager!");
            throw new IllegalStateException("bfgManager not initialized!  You must call  bfgManager.initializeWithActivity(Activity, Bundle) before using bfgPurchase");
        }
        return g_sharedInstance;
    }

    /**
     * The name must match an enum constant exactly ("google" or "amazon"). Enum.valueOf throws
     * IllegalArgumentException for other names and NullPointerException for null. The check is
     * repeated inside the lock so that two racing threads create only one instance, and any later
     * call only logs.
     */
    static void initialize(String storeTypeName)
    {
        bfgStoreType storeType = bfgStoreType.valueOf(storeTypeName);

        if (g_sharedInstance == null)
        {
            synchronized(bfgPurchase.class)
            {
                if (g_sharedInstance == null)
                    switch (storeType) {
                        case google:
                            g_sharedInstance = new bfgPurchaseGoogle(); break;
                        case amazon:
                            g_sharedInstance = new bfgPurchaseAmazon(); break;
                    }
                else
                    Log.wtf(TAG, "bfgPurchase already initialized!");
            }
        }
        else
            Log.wtf(TAG, "bfgPurchase already initialized!");
    }

    public abstract void setupService(Activity context);
    public abstract boolean startUsingService();
    public abstract void resumeUsingService();
    public abstract void stopUsingService();
    public abstract void cleanupService();

    // Utility Functions
    public void reportPurchaseCompletedSuccessfully()
    {
        // Logs the missing default id instead of passing null to the subclass.
        if (mDefaultProductId == null)
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
        else
            reportPurchaseCompletedSuccessfully(mDefaultProductId);
    }

    abstract void reportPurchaseCompletedSuccessfully(String id);

    public boolean acquireProductInformation() {
        // Unlike the report method, this one still forwards a null id after logging, so subclasses
        // must handle null.
        if (mDefaultProductId == null)
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
        return acquireProductInformation(mDefaultProductId);
    }

    abstract String getSupportURL();

    protected Hashtable<String,Object> mProductInformation;
    public abstract Hashtable<String, Object> productInformation();

    public abstract Hashtable<String, Object> productInformation(String id);
    public abstract String getAppstoreName();

    /**
     * Computes the MD5 of the id once and serves later lookups from mGenkeyCache. A null id would
     * be used directly as a Hashtable key.
     */
    protected String genKeyForProductId(String id) {
        String key = (String)mGenkeyCache.get(id);

        if (key == null)
        {
            key = bfgUtils.calculateMD5(id);
            mGenkeyCache.put(id, key);
        }
        return key;
    }

    ////////////////// STORE INTERACTION //////////////////

    public abstract boolean isPurchased();
    public abstract boolean isPurchased(String id);
    public abstract boolean beginPurchase();
    public abstract boolean beginPurchase(String id);
    public abstract void completePurchase(String id);

    public abstract void restorePurchase();
    public abstract void restorePurchase(String id);

    public abstract boolean acquireProductInformation(String id);

    ////////////////// INCOMING EVENTS //////////////////

    public String getCurrentUser(){ return mCurrentUserId; }
    public abstract void setCurrentUser(String userId);

    /**
     * These incoming-event hooks do nothing here, so a subclass overrides only those its store
     * delivers.
     */
    public void onProductInfoRetrieved(Item item){

    }

    /**
     * Stops the store service first, then drops cached data and clears the singleton, so
     * initialize can create a new instance afterwards.
     */
    public void destroy()
    {
        cleanupService();
        mProductInformation.clear(); mProductInformation = null;
        mDefaultProductId = null;
        mGenkeyCache.clear(); mGenkeyCache = null;
        g_sharedInstance = null;
    }

    public void onPurchaseTaskComplete(PurchaseResponse purchaseResponse) {}
    public void onPurchaseUpdatesTaskComplete( PurchaseUpdatesResponse purchaseUpdatesResponse ) {}
    public void connection(bfgURLConnectionInterface connection, int statusCode) {}
    public void connection(bfgURLConnectionInterface connection, byte[] data) {}
    /**
     * Clearing the field on both error and completion marks the report as no longer running.
     */
    public void connection(bfgURLConnectionInterface connection, String error) {
        mReportingConnection = null;
    }
    public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
        mReportingConnection = null;
    }
}
