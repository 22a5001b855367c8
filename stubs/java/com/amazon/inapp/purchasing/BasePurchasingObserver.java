/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing):
 * only the members bfgPurchaseAmazon and bfgPurchasingObserver call. A billing
 * stand-in: see PurchasingManager (unpaid unless a test makes a SKU paid).
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** The observer PurchasingManager answers through, on the main thread. */
public abstract class BasePurchasingObserver
{
	public BasePurchasingObserver(Context context)
	{
	}

	public void onSdkAvailable(boolean isSandboxMode)
	{
	}

	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse)
	{
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse)
	{
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
	}
}
