/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing):
 * only the members bfgPurchaseAmazon and bfgPurchasingObserver call. A billing
 * stand-in: see PurchasingManager (unpaid unless a test makes a SKU paid).
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final GetUserIdRequestStatus mStatus;
	private final String mUserId;

	GetUserIdResponse(GetUserIdRequestStatus status, String userId)
	{
		mStatus = status;
		mUserId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus()
	{
		return mStatus;
	}

	public String getUserId()
	{
		return mUserId;
	}
}
