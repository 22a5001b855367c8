/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing):
 * only the members bfgPurchaseAmazon and bfgPurchasingObserver call. A billing
 * stand-in: see PurchasingManager (unpaid unless a test makes a SKU paid).
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod
{
	private final Date mStartDate;

	SubscriptionPeriod(Date startDate)
	{
		mStartDate = startDate;
	}

	public Date getStartDate() { return mStartDate; }
}
