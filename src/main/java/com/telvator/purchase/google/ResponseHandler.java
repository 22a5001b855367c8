/*
 * Holds one static PurchaseObserver slot and forwards billing results to it, wrapping each
 * callback in a Runnable posted to the observer's Handler. Each forwarder copies the slot into a
 * final local under the class lock, so the posted Runnable keeps the observer seen then, and it
 * does nothing when none is registered. purchaseResponse records the order in PurchaseDatabase
 * first, so the quantity passed along already counts it.
 */
package com.telvator.purchase.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;
import com.telvator.bfglib.bfgPurchaseConsts.ResponseCode;
import com.telvator.purchase.google.BillingService.RequestPurchase;
import com.telvator.purchase.google.BillingService.RestoreTransactions;

/**
 * Passes what BillingService learns from the market to the registered
 * PurchaseObserver, on the observer's Handler.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Only clears the slot if the given observer is still the registered one, so an older observer
	 * unregistering late cannot remove a newer one.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	public static synchronized void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver == null) {
			Log.d(TAG, "no observer to start the checkout page");
			return;
		}
		// Called directly rather than posted: the checkout PendingIntent is sent on the caller's
		// thread, inside the class lock.
		sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	public static void purchaseResponse(Context context, final PurchaseState purchaseState,
			final String productId, String orderId, final long purchaseTime, final String developerPayload) {
		// The database work runs outside the class lock, so a slow write does not block register
		// or the other forwarders; only reading the slot is locked.
		PurchaseDatabase db = new PurchaseDatabase(context);
		final int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		db.close();

		synchronized (ResponseHandler.class) {
			final PurchaseObserver observer = sPurchaseObserver;
			if (observer != null) {
				observer.post(new Runnable() {
					public void run() {
						observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
					}
				});
			}
		}
	}

	public static synchronized void responseCodeReceived(Context context, final RequestPurchase request,
			final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static synchronized void responseCodeReceived(Context context, final RestoreTransactions request,
			final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
