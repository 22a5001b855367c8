package com.telvator.purchase.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;
import com.telvator.bfglib.bfgPurchaseConsts.ResponseCode;
import com.telvator.purchase.google.BillingService.RequestPurchase;
import com.telvator.purchase.google.BillingService.RestoreTransactions;

/**
 * Receives the answers of the market billing service. ResponseHandler runs
 * every callback on the Handler given here; the Activity shows the market's
 * checkout page.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";
	/**
	 * Held as long as this observer is registered, since ResponseHandler keeps it in a static
	 * field until unregister().
	 */
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/** Whether in-app billing is supported on this device. */
	public abstract void onBillingSupported(boolean supported);

	/** An item's purchase state changed (bought, canceled, refunded). */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/** The market's answer to a purchase request. */
	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	/** The market's answer to a restore-transactions request. */
	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	/**
	 * Starts the market's checkout from the Activity, with intent as the fill-in. A canceled
	 * PendingIntent is only logged, and no callback reports it.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			pendingIntent.send(mActivity, 0, intent);
		} catch (CanceledException e) {
			Log.e(TAG, "error starting the checkout page", e);
		}
	}

	/**
	 * Every callback runs on the Handler's thread, so callbacks may touch views only if that
	 * Handler is on the main thread.
	 */
	void post(Runnable callback) {
		mHandler.post(callback);
	}
}
