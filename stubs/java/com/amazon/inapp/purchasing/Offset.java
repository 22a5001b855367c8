/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing):
 * only the members bfgPurchaseAmazon and bfgPurchasingObserver call. A billing
 * stand-in: see PurchasingManager (unpaid unless a test makes a SKU paid).
 */
package com.amazon.inapp.purchasing;

/** Where purchase updates continue from; the stand-in counts receipts. */
public class Offset
{
	public static final Offset BEGINNING = new Offset("0");

	private final String mValue;

	private Offset(String value)
	{
		mValue = value;
	}

	public static Offset fromString(String value)
	{
		return new Offset(value);
	}

	@Override
	public String toString()
	{
		return mValue;
	}
}
