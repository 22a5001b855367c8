package com.telvator.purchase.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's broadcasts (IN_APP_NOTIFY, RESPONSE_CODE,
 * PURCHASE_STATE_CHANGED) and hands them to BillingService, which works
 * through them.
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The copy keeps the market's action and extras but is addressed explicitly to
		// BillingService.
		Intent service = new Intent(intent);
		service.setClass(context, BillingService.class);
		context.startService(service);
	}
}
