package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.telvator.purchase.amazon.bfgPurchasingObserver;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Amazon Appstore purchasing backend. It tracks in-flight store requests in tables keyed by
 * product id, so that asynchronous observer callbacks can be matched back to the product that
 * started them.
 */
class bfgPurchaseAmazon extends bfgPurchase implements bfgURLConnectionListener
{
	/**
	 * Maps product id to the request id returned by initiatePurchaseRequest. ALREADY_ENTITLED and
	 * FAILED responses carry no usable sku, so their product is found by reverse lookup on this
	 * table.
	 */
	private Hashtable<String,String> mActivePurchases = new Hashtable<String,String>();
	/**
	 * Maps product id to the request id of its restore. While an entry exists, restorePurchase
	 * ignores that id. The entry is cleared only when an updates response contains a receipt for
	 * that sku.
	 */
	private Hashtable<String,String> mActiveRestores = new Hashtable<String,String>();
	/**
	 * Vector allows duplicates: each request adds one entry and each product-info response removes
	 * one.
	 */
	private Vector<String> mActiveProductRequests = new Vector<String>();
	private Activity mActivity;
	
	private static final String appstoreName = "amazon";
	
	bfgPurchaseAmazon()
	{
		super();
		mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
		if (mDefaultProductId!=null)
		{
			// Lowercased to match completePurchase, which lowercases every id before requesting
			// and tracking it.
			mDefaultProductId = mDefaultProductId.toLowerCase();
		}
	}

	@Override
	public void setupService(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	public boolean startUsingService()
	{
		// Create the PurchasingListener
		// This will notify your application of results from the Amazon Appstore Billing Service.
		final bfgPurchasingObserver purchasingListener = new bfgPurchasingObserver(mActivity);

		// Register the PurchasingListener with the PurchasingManager.
		PurchasingManager.registerObserver(purchasingListener);
		
		return true;
	}

	@Override
	public void resumeUsingService()
	{
		// Start getUserID request. This will ensure our Listener is notified.
		PurchasingManager.initiateGetUserIdRequest();
	}


	@Override
	public void stopUsingService()
	{
		/* not used in amazon appstore implemenation */
	}

	@Override
	public void cleanupService()
	{
		/* not used in amazon appstore implemenation */
	}
	
	@Override
	public void destroy()
	{
		// The tables are nulled after clearing, so any later call on this instance that touches
		// them throws NullPointerException.
		super.destroy();
		mActivePurchases.clear();
		mActivePurchases = null;

		mActiveRestores.clear();
		mActiveRestores = null;

		mActiveProductRequests.clear();
		mActiveProductRequests = null;
	}

	@Override
	public boolean acquireProductInformation(String productid)
	{
		/*
		 * If there is no internet connection, 
		 * notify the game that there was some sort of error 
		 * when acquiring the product information
		 */
		if (!bfgManager.sharedInstance().checkForInternetConnection(true))
		{
			return false;
		}
		
		HashSet<String> setSkus = new HashSet<String>();
		setSkus.add(productid);
		PurchasingManager.initiateItemDataRequest(setSkus);
		
		/* Keep track of all active product info requests */
		mActiveProductRequests.add(productid);
		
		return true;
	}

	@Override
	public Hashtable<String, Object> productInformation()
	{
		/*
		 * if requested, return information on the default product (the one in bfg_default_settings.json)
		 */
		if (mDefaultProductId==null)
		{
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}


		return (Hashtable<String, Object>) mProductInformation.get(mDefaultProductId);
	}

	@Override
	public Hashtable<String, Object> productInformation(String productid)
	{
		/*
		 * Return information on the requested product
		 */
		return (Hashtable<String, Object>) mProductInformation.get(productid);
	}

	@Override
	public boolean isPurchased()
	{
		/*
		 * if requested, get info on the default product (the one in bfg_default_settings.json)
		 */
		if (mDefaultProductId==null)
		{
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}

		return isPurchased(mDefaultProductId);
	}

	@Override
	public boolean beginPurchase()
	{
		/*
		 * if requested, purchase the default product (the one in bfg_default_settings.json)
		 */
		if (mDefaultProductId==null)
		{
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}

		return beginPurchase(mDefaultProductId);
	}

	@Override
	public boolean beginPurchase(String productid)
	{
		/*
		 * If there is no internet connection, 
		 * report that the purchase could not be started
		 */
		if (!bfgManager.sharedInstance().checkForInternetConnection(true))
		{
			return false;
		}


		/* Cancel any active purchases */
		cancelPurchase(productid);
		
		// No store request is made here. completePurchase is what calls initiatePurchaseRequest
		// and records the active purchase.
		NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productid);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);

		return true;
	}

	public boolean isPurchaseActive()
	{
		/*
		 * if requested, get info on the default product (the one in bfg_default_settings.json)
		 */
		if (mDefaultProductId==null)
		{
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}


		return isPurchaseActive(mDefaultProductId);
	}
	
	public boolean isPurchaseActive(String productid)
	{
		return mActivePurchases.containsKey(productid);
	}

	@Override
	public void restorePurchase()
	{
		/*
		 * if requested, restore the default product (the one in bfg_default_settings.json)
		 */
		if (mDefaultProductId==null)
		{
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}

		restorePurchase(mDefaultProductId);
	}

	@Override
	public void restorePurchase(String productid)
	{
		/*
		 * We don't allow many restores to be in-flight at the same time
		 */
		if (!mActiveRestores.containsKey(productid))
		{
			/*
			 * Start restoring the purchase
			 */
			String requestId = PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			// Offset.BEGINNING asks for the whole receipt history, so a previously owned product
			// can appear even when nothing changed recently.
			mActiveRestores.put(productid, requestId);
			
			/* 
			 * let the in game purchase manager know that a restore purchase has started 
			 */
			NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		}
	}

	@Override
	public void completePurchase(String productid)
	{
		boolean bRequestSucceeded = false;
		String requestId = null;
		
		/*
		 * We don't allow many purchases to be in-flight at the same time 
		 * Check reachability to make sure we're not in offline mode.
		 */
		if (productid==null)
		{
			productid = mDefaultProductId;
		}
		
		/* 
		 * Convert the product id to lowercase before requesting the purchase
		 */
		productid = productid.toLowerCase();
		
		
		// A request is sent only if none is in flight for this id and reachability is non-zero.
		// Otherwise FAILED is posted, and any existing active entry is left in place.
		if (!mActivePurchases.containsKey(productid) && bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus()!=0)
		{
			/*
			 * Purchase the requested product 
			 */
			requestId = PurchasingManager.initiatePurchaseRequest(productid);
			if (requestId!=null)
			{
				bRequestSucceeded = true;
			}
			else
			{
				bRequestSucceeded = false;
			}
		}
		
		if (bRequestSucceeded)
		{
			
			/* 
			 * Seems like we have a chance of succeeding
			 * let the in game purchase manager know that the purchase has started
			 */
			NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
			// Recorded before the notification is posted, so a listener that calls
			// isPurchaseActive sees true.
			mActivePurchases.put(productid, requestId);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		}
		else
		{
			/*
			 * Purchase attempt has failed, notify the in game purchase manager 
			 */
			NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		}
	}

	public void cancelPurchase(String productid)
	{
		if (mActivePurchases.containsKey(productid))
		{
			mActivePurchases.remove(productid);
		}
	}

	@Override
	protected String genKeyForProductId(String productId)
	{
		return super.genKeyForProductId(productId);
	}

	@Override
	public void reportPurchaseCompletedSuccessfully(String productId)
	{
		Hashtable<String, Object> pInfo = (Hashtable<String, Object>) mProductInformation.get(productId);
		String price = "";
		if (pInfo!=null)
		{
			price = (String) pInfo.get("price");
		}
		// Float.toString, so a playtime of 12.5 is logged as "12.5".
		String playTime = Float.toString(bfgManager.sharedInstance().currentPlaytime());
		
		// Log the 'purchase successful' event..
		Hashtable<String,String> dictionary = new Hashtable<String,String>();
		dictionary.put("productId", productId);
		dictionary.put("price", price);
		dictionary.put("playtime", playTime);
		bfgReporting.sharedInstance().logEvent("purchase_successful", dictionary);

		/* Now post the purchase notification to the server */
		String notificationURL = "VAR_SERVER/2/iap_notification.php?bfgudid=VAR_UDID&id=VAR_PROD_ID&bfglib=VAR_BFG_VER&datetime=VAR_TIMESTAMP_PST"; //$NON-NLS-1
		notificationURL = notificationURL.replaceAll("VAR_PROD_ID", productId);

		bfgURLConnection query = new bfgURLConnection(bfgUtils.replaceURLKeywords(notificationURL), this);
		query.start();
	}

	private String generateKey(String productId)
	{
		// For example, product "sword" and user "u1" give "PURCHASEKEY-sword-u1". The key includes
		// the user, so ownership is stored and read per user.
		return "PURCHASEKEY-" + productId + "-" + this.getCurrentUser();
	}

	@Override
	public boolean isPurchased(String productId)
	{
		// A missing setting reads as "". A product counts as owned only when the stored value
		// equals the value genKeyForProductId produces for it now.
		String storedkey = (String) bfgSettings.getString(generateKey(productId), "");
		String genkey = genKeyForProductId(productId);
		return genkey.equals(storedkey);
	}

	@Override
	public String getCurrentUser()
	{
		// Falls back to the last id persisted by setCurrentUser, so ownership checks after a
		// restart read the same keys before a new user id arrives.
		return (mCurrentUserId!=null) ? mCurrentUserId :  (String) bfgSettings.get("iap_amzn_user_id", ""); //$NON-NLS-1
	}

	@Override
	public void setCurrentUser(String userId)
	{
		mCurrentUserId = userId;
		// A null id clears only the in-memory value. The persisted id stays and getCurrentUser
		// keeps returning it.
		if (userId!=null)
		{
			NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", userId);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			bfgSettings.set("iap_amzn_user_id", userId);
			bfgSettings.write();
		}
	}

	/**
	 * Call this method once the game has acquired information about a new product.
	 * @param item
	 */
	@Override
	public void onProductInfoRetrieved(Item item)
	{
		/*
		 * Keep track of all product information we retrieve so we can 
		 * easily return information on any product without making
		 * another product information request
		 */
		Hashtable<String,String> itemInfo = new Hashtable<String,String>();
		itemInfo.put("price", item.getPrice());
		itemInfo.put("title", item.getTitle());
		itemInfo.put("description", item.getDescription());
		// Keyed by the sku exactly as the store returns it. The stored tables are
		// String-to-String, although callers cast them to Hashtable<String, Object>.
		mProductInformation.put(item.getSku(), itemInfo);

		/*
		 * Post the NOTIFICATION_PURCHASE_PRODUCTINFORMATION notification
		 */
		mActiveProductRequests.remove(item.getSku());
		NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
	}

	/**
	 * Call this method once the game has finished processing a purchase request.
	 * @param purchaseResponse
	 */
	@Override
	public void onPurchaseTaskComplete(final PurchaseResponse purchaseResponse)
	{
		NSNotification purchaseNotification = null;
		String productId = null;
		String results_str = null;

		final Receipt receipt = purchaseResponse.getReceipt();
		final String requestId = purchaseResponse.getRequestId();
		switch (purchaseResponse.getPurchaseRequestStatus())
		{
		case SUCCESSFUL:
			/*
			 * Retrieve receipt information. If receipt information is not null,
			 * get the purchased product ID of the receipt and save it as owned
			 */
			if (receipt!=null)
			{
				// Ownership is keyed by the receipt's sku, not by the request table. With a null
				// receipt nothing is stored, the active entry remains, and results_str stays null,
				// so no purchase_attempted event is logged.
				productId = receipt.getSku();

				String keyname = generateKey(productId);
				String storekey = genKeyForProductId(productId);
				bfgSettings.set(keyname, storekey);
				bfgSettings.write();

				/*
				 * Housekeeping..
				 * 1) Remove product history from mActivePurchases
				 * 2) Send out notification that purchase was successful
				 * 3) Report the purchase to the game analytics server
				 */
				mActivePurchases.remove(productId);
				purchaseNotification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productId);
				NSNotificationCenter.defaultCenter().postNotification(purchaseNotification, 0);
				bfgGameReporting.sharedInstance().logPurchaseSuccessful(productId);
				results_str = "purchase_successful";
			}
			break;

		case ALREADY_ENTITLED:
			Log.d("bfgPurchase", "User already owns requested");

			/*
			 * Retrieve the original product Id that was purchases using the getRequestId() method.
			 */
			productId= findKeyForValue(mActivePurchases, requestId);
			if (productId!=null)
			{
				/*
				 * Remove the product from mActivePurchases
				 */
				mActivePurchases.remove(productId);

				String keyname = generateKey(productId);
				String storekey = genKeyForProductId(productId);
				bfgSettings.set(keyname, storekey);
				bfgSettings.write();

				purchaseNotification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productId);
				NSNotificationCenter.defaultCenter().postNotification(purchaseNotification, 0);
			}

			results_str = "purchase_successful";
			break;

		case INVALID_SKU:
		case FAILED:
			/*
			 * Log the purchase error attempt
			 */
			results_str = "purchase_error";

			/*
			 * Retrieve the original product Id that was purchases using the getRequestId() method.
			 */
			productId= findKeyForValue(mActivePurchases, requestId);
			if (productId!=null)
			{
				/*
				 * Remove the product from mActivePurchases
				 */
				mActivePurchases.remove(productId);
			}

			// Posted even when the request id matched no active purchase, in which case productId
			// is null.
			purchaseNotification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
			NSNotificationCenter.defaultCenter().postNotification(purchaseNotification, 0);
			break;
		}

		if (results_str!=null)
		{
			String elapsedPlayTime = Float.toString(bfgManager.sharedInstance().currentPlaytime());
			Hashtable<String, String> pInfo = (Hashtable<String, String>) mProductInformation.get(productId);
			String price = "";
			if (pInfo!=null)
			{
				price = pInfo.get("price");
			}

			// For example, "purchase_error sword 0.99". The price is empty when no product
			// information was cached.
			String eventParams = results_str + " " + productId + " " + price;
			Hashtable<String,String> dictionary = new Hashtable<String,String>();
			dictionary.put("Result", eventParams);
			dictionary.put("playtime", elapsedPlayTime);
			bfgReporting.sharedInstance().logEvent("purchase_attempted", dictionary);
		}
	}

	@Override
	public void onPurchaseUpdatesTaskComplete(final PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		NSNotification purchaseUpdateNotification = null;
		
		/*
		 * get the purchase status of the returning user and 
		 * store their purchase history in the local apk private data
		 */
		String productId = null;
		switch(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus())
		{
		case SUCCESSFUL:
			/*
			 * Loop through purchases, store their history
			 * and send out any notifications if requested 
			 */
			for (final Receipt receipt : purchaseUpdatesResponse.getReceipts())
			{
				switch(receipt.getItemType())
				{
				case SUBSCRIPTION:
				case ENTITLED:
					/*
					 * Retrieve the receipts id/sku, store it away
					 */
					productId = receipt.getSku();

					/*
					 * If we're trying to restore this purchase...
					 * Remove the product from active restores so the user 
					 * can try to restore it later and send a notification
					 * out saying it was restored
					 */
					if (mActiveRestores.containsKey(productId))
					{
						mActiveRestores.remove(productId);
						
						/*
						 * Store the users purchase history :)
						 */
						String keyname = generateKey(productId);
						String storekey = genKeyForProductId(productId);
						bfgSettings.set(keyname, storekey);
						bfgSettings.write();
						
						/*
						 * Notify that the restore succeeded
						 */
						purchaseUpdateNotification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productId);
						NSNotificationCenter.defaultCenter().postNotification(purchaseUpdateNotification, 0);
					}
					break;
				}
			}
			break;
			
		case FAILED:
			/*
			 * Failed to get the restore the purchase...
			 */
			purchaseUpdateNotification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", productId);
			NSNotificationCenter.defaultCenter().postNotification(purchaseUpdateNotification, 0);
			break;
		}
	}

	/**
	 * Linear scan that returns the first key in Hashtable iteration order whose value equals
	 * strFind, or null if none does. Hashtable forbids null values, so strValue is never null.
	 */
	public static String findKeyForValue(Hashtable<String, String> table, String strFind)
	{
		String strResult = null;

		// get the keys
		Set<String> keySet = table.keySet();

		// get an iterator through the keys
		Iterator<String> iterator = keySet.iterator();

		// loop through the keys, fetching each one
		while (iterator.hasNext())
		{
			// get the next string
			String strKey = (String)  iterator.next();

			// check against the string we are looking for
			String strValue = (String)  table.get(strKey);
			if (strValue.equals(strFind))
			{
				/*
				 * Found the key that maps to the value we were searching for
				 */
				strResult = strKey;
				break;
			}
		}
		return strResult;
	}

	@Override
	public String getAppstoreName()
	{
		return appstoreName;
	}
	
	@Override
	public String getSupportURL()
	{
		return "http://www.gamestudio-VAR_COUNTRY_CODE.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", "1873");
	}

}
