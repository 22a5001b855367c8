/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing):
 * only the members bfgPurchaseAmazon and bfgPurchasingObserver call. A billing
 * stand-in: see PurchasingManager (unpaid unless a test makes a SKU paid).
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String mSku;
	private final Item.ItemType mItemType;
	private final SubscriptionPeriod mSubscriptionPeriod;

	Receipt(String sku, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod)
	{
		mSku = sku;
		mItemType = itemType;
		mSubscriptionPeriod = subscriptionPeriod;
	}

	public String getSku() { return mSku; }
	public Item.ItemType getItemType() { return mItemType; }
	public SubscriptionPeriod getSubscriptionPeriod() { return mSubscriptionPeriod; }
}
