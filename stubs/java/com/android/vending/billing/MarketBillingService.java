/*
 * Stand-in for Google Play's market billing service (in-app billing version 2),
 * the service reached with the intent "com.android.vending.billing.MarketBillingService.BIND".
 * It answers as the market does, with RESPONSE_CODE, IN_APP_NOTIFY and
 * PURCHASE_STATE_CHANGED broadcasts to the requesting package, but it is UNPAID:
 * every purchase ends with the user cancelling the checkout page
 * (RESULT_USER_CANCELED) and a restore returns no order. Only a test's own call
 * of setPaid(productId) makes a product paid: its purchase then succeeds
 * (purchase state PURCHASED) and a restore returns it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MarketBillingService extends Service
{
	public static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";

	// response codes of in-app billing version 2
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	private static final Set<String> sPaid = new LinkedHashSet<String>();
	private static boolean sBillingSupported = true;
	private static long sNextId = 1;

	/** A test's own call: the product is paid from now on. */
	public static synchronized void setPaid(String productId)
	{
		sPaid.add(productId);
	}

	/** A test's own call: billing is (not) supported on this device. */
	public static synchronized void setBillingSupported(boolean supported)
	{
		sBillingSupported = supported;
	}

	/** Back to the start: nothing paid, billing supported. */
	public static synchronized void reset()
	{
		sPaid.clear();
		sBillingSupported = true;
	}

	// orders waiting for GET_PURCHASE_INFORMATION, by notification id
	private final Map<String, JSONObject> mNotifications = new HashMap<String, JSONObject>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
		public Bundle sendBillingRequest(Bundle request)
		{
			synchronized (MarketBillingService.class) {
				return answer(request);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	private Bundle answer(Bundle request)
	{
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		if (!sBillingSupported) {
			response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return response;
		}
		long requestId = sNextId++;
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putLong("REQUEST_ID", requestId);
		try {
			if ("CHECK_BILLING_SUPPORTED".equals(method)) {
				response.remove("REQUEST_ID");
			}
			else if ("REQUEST_PURCHASE".equals(method)) {
				String productId = request.getString("ITEM_ID");
				Intent checkout = new Intent("com.android.vending.billing.CHECKOUT").setPackage("com.android.vending");
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
				// The market answers only after the user finishes checkout through
				// PURCHASE_INTENT; here the outcome is broadcast at once, whether or not the
				// intent is started.
				if (sPaid.contains(productId)) {
					String notificationId = "notification-" + requestId;
					mNotifications.put(notificationId, order(packageName, productId, requestId, request.getString("DEVELOPER_PAYLOAD"))
						.put("notificationId", notificationId));
					responseCode(packageName, requestId, RESULT_OK);
					broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
						.putExtra("notification_id", notificationId));
				}
				else {
					responseCode(packageName, requestId, RESULT_USER_CANCELED);
				}
			}
			else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
					if (mNotifications.containsKey(notificationId))
						orders.put(mNotifications.get(notificationId));
				}
				purchaseStateChanged(packageName, request.getLong("NONCE"), orders);
				responseCode(packageName, requestId, RESULT_OK);
			}
			else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String notificationId : request.getStringArray("NOTIFY_IDS"))
					mNotifications.remove(notificationId);
				responseCode(packageName, requestId, RESULT_OK);
			}
			else if ("RESTORE_TRANSACTIONS".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String productId : sPaid)
					orders.put(order(packageName, productId, sNextId++, null));
				if (orders.length() > 0)
					purchaseStateChanged(packageName, request.getLong("NONCE"), orders);
				responseCode(packageName, requestId, RESULT_OK);
			}
		}
		catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return response;
	}

	private JSONObject order(String packageName, String productId, long id, String developerPayload) throws JSONException
	{
		JSONObject order = new JSONObject();
		order.put("orderId", "order-" + id);
		order.put("packageName", packageName);
		order.put("productId", productId);
		order.put("purchaseTime", System.currentTimeMillis());
		order.put("purchaseState", 0);
		if (developerPayload != null)
			order.put("developerPayload", developerPayload);
		return order;
	}

	private void purchaseStateChanged(String packageName, long nonce, JSONArray orders) throws JSONException
	{
		JSONObject data = new JSONObject();
		data.put("nonce", nonce);
		data.put("orders", orders);
		// The market signs inapp_signed_data and sends its Base64 signature in inapp_signature;
		// this stub sends an empty one.
		broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
			.putExtra("inapp_signed_data", data.toString())
			.putExtra("inapp_signature", ""));
	}

	private void responseCode(String packageName, long requestId, int responseCode)
	{
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
			.putExtra("request_id", requestId)
			.putExtra("response_code", responseCode));
	}

	// the market answers after the request returns
	private void broadcast(final Intent intent)
	{
		mHandler.post(new Runnable() {
			public void run()
			{
				sendBroadcast(intent);
			}
		});
	}
}
