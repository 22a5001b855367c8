package com.telvator.bfglib;

public class bfgPurchaseConsts
{
	// The response codes for a request, defined by Android Market (in-app billing v2).
	public enum ResponseCode {
		/**
		 * Order matters: valueOf maps a numeric code to this position, e.g. 0 to RESULT_OK and 4
		 * to RESULT_ITEM_UNAVAILABLE.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		// Converts from an ordinal value to the ResponseCode
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			// Codes outside 0..6 become RESULT_ERROR instead of throwing.
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	// The possible states of an in-app purchase, as defined by Android Market.
	public enum PurchaseState {
		// Responses to requestPurchase or restoreTransactions.
		PURCHASED,	// User was charged for the order.
		CANCELED,	// The charge failed on the server.
		REFUNDED;	// User received a refund for the order.

		// Converts from an ordinal value to the PurchaseState
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			// Codes outside 0..2 count as CANCELED. The constants' order gives the mapping, e.g. 2
			// is REFUNDED.
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
