/*
 * Connects the library's generic purchase API to the in-app billing service, turning its callbacks
 * into named notifications for listeners. setupService must run before startUsingService, which
 * registers the nested observer, checks billing support and loads owned product ids from the local
 * purchase database. Purchases go through beginPurchase, which posts an ask-user notification,
 * then completePurchase, which sends the billing request. The observer's callbacks then record a
 * per-product key in settings and clear the in-flight lists. Product ids are lowercased on almost
 * every path, so lookups, keys and lists stay case-insensitive.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.telvator.purchase.google.BillingService;
import com.telvator.purchase.google.PurchaseDatabase;
import com.telvator.purchase.google.PurchaseObserver;
import com.telvator.purchase.google.ResponseHandler;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

class bfgPurchaseGoogle extends bfgPurchase implements bfgURLConnectionListener
{
	private static final String appstoreName = "google";

	/**
	 * Preference key, kept in the activity's private preferences, that records that one full
	 * transaction restore has succeeded, so restoreDatabase skips it on later launches.
	 */
	private static final String DB_INITIALIZED = "db_initialized";

	private BillingService mBillingService;
	private IABPurchaseObserver mIABPurchaseObserver;
	private Handler mHandler;
	private PurchaseDatabase mPurchaseDatabase;
	/**
	 * Live cursor over purchased items that the activity manages; it is requeried after each
	 * purchase state change.
	 */
	private Cursor mOwnedItemsCursor;
	private Set<String> mOwnedItems;

	private Activity mActivity;
	/**
	 * Lowercased ids with a billing purchase request in flight; completePurchase refuses to send a
	 * second request for an id listed here.
	 */
	private Vector<String> mActivePurchases	= new Vector<String> ();
	/**
	 * Ids for which a restore was requested; restorePurchase uses it to avoid starting a second
	 * restore for the same id.
	 */
	private Vector<String> mActiveRestores	= new Vector<String> ();


	bfgPurchaseGoogle()
	{
		// The default id is lowercased once here so the no-argument overloads can pass it on
		// unchanged.
		mDefaultProductId	= bfgSettings.getString("iap_default_product_id", null);
		if ( mDefaultProductId != null ) {
			mDefaultProductId = mDefaultProductId.toLowerCase();
		}
	}



	/**
	 * Receives billing callbacks through the Handler built in setupService and maps each outcome
	 * to a notification for bfgPurchase listeners.
	 */
	private class IABPurchaseObserver extends PurchaseObserver {
		public IABPurchaseObserver(Handler handler) {
			super(bfgManager.getParentViewController(), handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// A full restore only runs when billing is available; otherwise listeners get a
			// restore failure right away.
			if ( supported ) {
				restoreDatabase();
			}
			else {
				NSNotification msg;
				msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
				NSNotificationCenter.defaultCenter().postNotification(msg, 0);
			}
		}

		@Override
		public void onPurchaseStateChange(bfgPurchaseConsts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
			}

			// Only a PURCHASED state stores a key and posts success; other states just log, clear
			// the lists and requery.
			if (purchaseState == bfgPurchaseConsts.PurchaseState.PURCHASED) {
				mOwnedItems.add(itemId);

				//store the key for this purchased item
				String keyname	= "PURCHASEKEY-" + itemId;
				// The stored value is derived from the id, so isPurchased can later check it by
				// regenerating the key and comparing the two.
				String storekey	= genKeyForProductId(itemId);
				bfgSettings.set(keyname, storekey);
				bfgSettings.write();

				//notify bfgPurchase listeners
				NSNotification msg;
				msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", itemId);
				NSNotificationCenter.defaultCenter().postNotification(msg, 0);
			}

			// Both lists are cleared for this id whatever the state, so a finished or refunded
			// transaction no longer blocks a new request.
			mActivePurchases.remove(itemId);
			mActiveRestores.remove(itemId);
			mOwnedItemsCursor.requery();
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				bfgPurchaseConsts.ResponseCode responseCode) {
			// A successful response means only that the request was accepted; ownership is
			// confirmed later by onPurchaseStateChange.
			if (responseCode == bfgPurchaseConsts.ResponseCode.RESULT_OK) {
				logProductActivity(request.mProductId, "sending purchase request");

				NSNotification msg;
				msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", null);
				NSNotificationCenter.defaultCenter().postNotification(msg, 0);
			} else if (responseCode == bfgPurchaseConsts.ResponseCode.RESULT_USER_CANCELED) {
				logProductActivity(request.mProductId, "dismissed purchase dialog");

				NSNotification msg;
				msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CANCELLED", null);
				NSNotificationCenter.defaultCenter().postNotification(msg, 0);

				// Clearing the id lets the user try again; without this completePurchase would
				// post failure for every later attempt.
				mActivePurchases.remove(request.mProductId);
				mActiveRestores.remove(request.mProductId);
			} else {
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);

				NSNotification msg;
				msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", null);
				NSNotificationCenter.defaultCenter().postNotification(msg, 0);

				mActivePurchases.remove(request.mProductId);
				mActiveRestores.remove(request.mProductId);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				bfgPurchaseConsts.ResponseCode responseCode) {
			// The flag is written only on success, so a failed restore is retried by
			// restoreDatabase on the next billing-support check.
			if (responseCode == bfgPurchaseConsts.ResponseCode.RESULT_OK) {
				//db has now been initialized
				SharedPreferences prefs			= mActivity.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit	= prefs.edit();
				edit.putBoolean(bfgPurchaseGoogle.DB_INITIALIZED, true);
				// commit writes synchronously, so the flag is saved before the success
				// notification reaches listeners.
				edit.commit();

				NSNotification msg;
				msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", null);
				NSNotificationCenter.defaultCenter().postNotification(msg, 0);
			}
			else {
				NSNotification msg;
				msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
				NSNotificationCenter.defaultCenter().postNotification(msg, 0);
			}
		}
	}


	/**
	 * Must run before startUsingService, which reads the database and activity set here; the
	 * Handler binds to the calling thread's looper, so callbacks are delivered on that thread.
	 */
	@Override
	public void setupService(Activity activity)
	{
		//instantiate Handler, Observer, and BillingService.
		mHandler = new Handler();
		mIABPurchaseObserver = new IABPurchaseObserver(mHandler);
		mBillingService		= new BillingService();
		mBillingService.setContext(activity);
		mActivity = activity;

		mPurchaseDatabase = new PurchaseDatabase(activity);
	}


	@Override
	public boolean startUsingService()
	{
		mOwnedItems = new HashSet<String>();
		// This cursor stays open and is handed to the activity to manage; the owned-item scan
		// below uses a second cursor that it closes itself.
		mOwnedItemsCursor = mPurchaseDatabase.queryAllPurchasedItems();
		mActivity.startManagingCursor(mOwnedItemsCursor);

		//register IABPurchaseObserver, so OnPurchaseStateChange() can be received
		ResponseHandler.register(mIABPurchaseObserver);

		//check if billing is supported
		boolean supported = mBillingService.checkBillingSupported();
		// When billing is unsupported, mOwnedItems stays empty, so acquireProductInformation
		// returns false for every id.
		if ( supported ) {
			// Get all the rows from the database for this user.
			Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
			if (cursor != null) {
				Set<String> ownedItems = new HashSet<String>();

				try {
					// The product id is read from the "_id" column; getColumnIndexOrThrow throws
					// if the query lacks it, and the finally block still closes the cursor.
					int productIdCol = cursor.getColumnIndexOrThrow("_id");
					while (cursor.moveToNext()) {
						String productId = cursor.getString(productIdCol);
						ownedItems.add(productId);
					}
				} finally {
					cursor.close();
				}

				mOwnedItems.addAll(ownedItems);
			}
		}

		return supported;
	}

	@Override
	public void resumeUsingService()
	{
		// nothing to do on resume
	}

	/**
	 * Only the reporting connection is cancelled here; the billing service stays bound until
	 * cleanupService.
	 */
	@Override
	public void stopUsingService()
	{
		//cancel any pending reporting connection
		if ( mReportingConnection != null )
		{
			mReportingConnection.cancelConnection();
			mReportingConnection = null;
		}
	}

	@Override
	public void cleanupService()
	{
		// Unregistering first stops callbacks from reaching the observer while the database and
		// service are being torn down.
		ResponseHandler.unregister(mIABPurchaseObserver);
		if (mPurchaseDatabase != null) {
			mPurchaseDatabase.close();
		}

		if (mBillingService != null) {
			mBillingService.unbind();
		}
	}

	@Override
	public void destroy()
	{
		super.destroy();

		// The lists are nulled after clearing, so purchase, cancel and restore methods must not be
		// called after destroy.
		mActivePurchases.clear();
		mActivePurchases = null;
		mActiveRestores.clear();
		mActiveRestores = null;
	}

	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean acquireProductInformation(String productid)
	{
		boolean result = false;

		if ( bfgManager.sharedInstance().checkForInternetConnection(true) )
		{
			productid = productid.toLowerCase();

			// Information is announced only for ids found in the owned set; for any other id the
			// method returns false and posts nothing.
			if ( mOwnedItems.contains(productid) ) {
				NSNotification msg;
				msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", productid);
				NSNotificationCenter.defaultCenter().postNotification(msg, 0);

				result = true;
			}
		}
		return result;
	}

	@Override
	public java.util.Hashtable<String, Object> productInformation()
	{
		java.util.Hashtable<String, Object> result = null;

		if ( mDefaultProductId == null ) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		else {
			// mProductInformation is keyed by lowercase id, which matches the lowercased default
			// id.
			result = (Hashtable<String, Object>) mProductInformation.get(mDefaultProductId);
		}
		return result;
	}

	@Override
	public java.util.Hashtable<String, Object> productInformation(String productid)
	{
		java.util.Hashtable<String, Object> result = null;

		if ( productid != null ) {
			productid = productid.toLowerCase();
			result = (Hashtable<String, Object>) mProductInformation.get(productid);
		}
		return result;
	}

	@Override
	public boolean isPurchased()
	{
		boolean result = false;

		if ( mDefaultProductId == null ) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		else {
			result = isPurchased(mDefaultProductId);
		}
		return result;
	}

	@Override
	public boolean isPurchased(String productid)
	{
		productid = productid.toLowerCase();

		// A product with no stored key falls back to the default value, which is then compared
		// with the key generated now.
		String storedkey	= bfgSettings.getString("PURCHASEKEY-" + productid, "");
		String genkey		= genKeyForProductId(productid);
		// True only when the stored key equals the key generated for this id now, as written by
		// onPurchaseStateChange.
		return ( genkey.compareTo(storedkey) == 0 );
	}

	@Override
	public boolean beginPurchase()
	{
		boolean result = false;

		if ( mDefaultProductId == null ) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		else {
			result = beginPurchase(mDefaultProductId);
		}
		return result;
	}

	@Override
	public boolean beginPurchase(String productid)
	{
		boolean result = true;

		if( !bfgManager.sharedInstance().checkForInternetConnection(true) ) {
			result = false;
		}
		else {
			productid = productid.toLowerCase();
			// Any stale in-flight entry is dropped first so the completePurchase that follows is
			// not refused as a duplicate.
			cancelPurchase(productid);

			// No billing request is sent here; the request is made by completePurchase.
			NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productid);
			NSNotificationCenter.defaultCenter().postNotification(msg, 0);
		}
		return result;
	}

	public boolean isPurchaseActive()
	{
		boolean result = false;

		if ( mDefaultProductId == null ) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		else {
			result = isPurchaseActive(mDefaultProductId);
		}
		return result;
	}

	public boolean isPurchaseActive(String productid)
	{
		productid = productid.toLowerCase();
		return mActivePurchases.contains(productid);
	}

	@Override
	public void restorePurchase()
	{
		if ( mDefaultProductId == null ) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		else {
			restorePurchase(mDefaultProductId);
		}
	}

	// Google purchase doesn't do restore on individual products
	// calling this restores all transactions
	@Override
	public void restorePurchase(String productid)
	{
		productid = productid.toLowerCase();

		// A second call for the same id sends no request while the id is still listed; the id is
		// removed only in the observer's purchase callbacks.
		if ( !mActiveRestores.contains(productid) )
		{
			mActiveRestores.add(productid);
			mBillingService.restoreTransactions();

			NSNotification msg;
			msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
			NSNotificationCenter.defaultCenter().postNotification(msg, 0);
		}
	}

	@Override
	public void completePurchase(String productid)
	{
		// A null id falls back to the default product set in the constructor.
		if ( productid == null ) productid = mDefaultProductId;

		productid = productid.toLowerCase();

		boolean bRequestSucceeded = false;
		// Example: two calls for "gem" before any callback: the first sends the request and lists
		// "gem", the second skips the request and posts failure.
		if ( !mActivePurchases.contains(productid) ) {
			// make sure we have internet connection right before initiating
			if ( bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0 )
			{
				bRequestSucceeded = mBillingService.requestPurchase(productid, null);
			}
		}

		NSNotification msg;
		if ( bRequestSucceeded ) {
			msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
			// The id is listed only after the service accepts the request, so a refused request
			// leaves no entry blocking a retry.
			mActivePurchases.add(productid);
		}
		else {
			msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
		}

		NSNotificationCenter.defaultCenter().postNotification(msg, 0);
	}

	public void cancelPurchase(String productid)
	{
		productid = productid.toLowerCase();
		// Removes only the first matching entry and makes no billing call, so a request already
		// sent is not withdrawn.
		int index = mActivePurchases.indexOf(productid);
		if ( index != -1 ) {
			mActivePurchases.removeElementAt(index);
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////




	@Override
	protected String genKeyForProductId(String productid)
	{
		// Lowercasing here makes keys generated from "Gem" and "gem" identical, so the key written
		// at purchase matches the one checked by isPurchased.
		return super.genKeyForProductId(productid.toLowerCase());
	}


	@Override
	public void reportPurchaseCompletedSuccessfully()
	{
		if ( mDefaultProductId == null ) {
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		else {
			reportPurchaseCompletedSuccessfully(mDefaultProductId);
		}
	}

	@Override
	public void reportPurchaseCompletedSuccessfully(String productid)
	{
		productid = productid.toLowerCase();

		java.util.Hashtable<String, Object> pInfo =  (Hashtable<String, Object>) mProductInformation.get(productid);
		// When no information is cached for the id, the price is reported as an empty string.
		String price = (pInfo != null) ? (String)pInfo.get("price") : "";
		String elapsedPlaytime = Float.toString(bfgManager.sharedInstance().currentPlaytime());

		//
		//log the purchase event
		//
		java.util.Hashtable<String, String> dictionary = new java.util.Hashtable<String, String>();
		dictionary.put("productId", productid);
		dictionary.put("price", price);
		dictionary.put("playtime", elapsedPlaytime);
		bfgReporting.sharedInstance().logEvent("purchase_successful", dictionary);

		//notify the server of the purchase
		String newURL = "VAR_SERVER/2/iap_notification.php?bfgudid=VAR_UDID&id=VAR_PROD_ID&bfglib=VAR_BFG_VER&datetime=VAR_TIMESTAMP_PST";
		// Only the product id is filled in here; the other VAR_ placeholders are replaced by
		// bfgUtils.replaceURLKeywords.
		newURL = newURL.replaceAll("VAR_PROD_ID", productid);

		// The connection is kept in a field so stopUsingService can cancel it; this object is the
		// listener for its result.
		mReportingConnection = new bfgURLConnection(bfgUtils.replaceURLKeywords(newURL), this);
		mReportingConnection.start();
	}

	private void restoreDatabase()
	{
		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null )
		{
			// The flag stays false until onRestoreTransactionsResponse sees RESULT_OK, so the full
			// restore repeats on every billing-support check until one succeeds.
			boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
			if (!initialized) {
				mBillingService.restoreTransactions();
			}
		}
	}

	private void logProductActivity(String product, String activity) {
		Log.d("bfgPurchase", "Activity '" + activity + "' logged for product '" + product + "'");
	}


	@Override
	public String getAppstoreName()
	{
		return bfgPurchaseGoogle.appstoreName;
	}

	@Override
	public String getCurrentUser()
	{
		// Callers always get a string, empty when no user has been set.
		return ( mCurrentUserId == null ) ? "" : mCurrentUserId;
	}

	@Override
	public String getSupportURL()
	{
		// Only the support id placeholder is filled in here; the country code placeholder is left
		// in the returned string.
		return "http://www.VAR_COUNTRY_CODE.support.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", "1801");
	}

	@Override
	public void setCurrentUser(String userId)
	{
		mCurrentUserId = userId;
	}

}
