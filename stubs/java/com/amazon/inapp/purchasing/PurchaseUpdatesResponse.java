/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing):
 * only the members bfgPurchaseAmazon and bfgPurchasingObserver call. A billing
 * stand-in: see PurchasingManager (unpaid unless a test makes a SKU paid).
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String mUserId;
	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Offset mOffset;
	private final boolean mIsMore;

	PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Offset offset, boolean isMore)
	{
		mUserId = userId;
		mStatus = status;
		mReceipts = receipts;
		mOffset = offset;
		mIsMore = isMore;
	}

	public String getUserId() { return mUserId; }
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return mStatus; }
	public Set<Receipt> getReceipts() { return mReceipts; }
	public Offset getOffset() { return mOffset; }
	public boolean isMore() { return mIsMore; }
}
