/*
 * Runs in-app billing requests against the market's billing service. Each request is a
 * BillingRequest subclass. runRequest runs it at once when mService is bound; otherwise it binds
 * and queues the request in mPendingRequests until onServiceConnected drains the queue. run
 * returns the market's request id, which is kept in mSentRequests until handleCommand receives the
 * matching response code. A notify broadcast triggers GetPurchaseInformation, and the resulting
 * purchase state is parsed, reported order by order to ResponseHandler and its notification ids
 * confirmed.
 */
package com.telvator.purchase.google;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;
import com.telvator.bfglib.bfgPurchaseConsts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Client of the market's in-app billing service (version 2). Requests are sent
 * through IMarketBillingService once bound; the market answers with broadcasts
 * that BillingReceiver hands back to this service.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	// broadcasts from the market, passed on by BillingReceiver
	static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// extras of those broadcasts
	static final String NOTIFICATION_ID = "notification_id";
	static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	static final String INAPP_REQUEST_ID = "request_id";
	static final String INAPP_RESPONSE_CODE = "response_code";

	private static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String MARKET_PACKAGE = "com.android.vending";

	// keys of the request and response bundles
	private static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	private static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	private static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	private static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	private static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	private static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	private static final String BILLING_REQUEST_NONCE = "NONCE";
	private static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	private static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * Returned by run when nothing will come back to match; runIfConnected keeps only ids of 0 or
	 * more.
	 */
	private static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/**
	 * Supplies the nonce for each GET_PURCHASE_INFORMATION and RESTORE_TRANSACTIONS request.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	// shared by the app's instance and the instances Android starts for the receiver
	private static IMarketBillingService mService;
	/**
	 * First in, first out: requests made while unbound wait here for runPendingRequests.
	 */
	private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the market's request id; checkResponseCode removes the entry, so each response code
	 * is delivered once.
	 */
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	abstract class BillingRequest {
		/**
		 * The startId of the onStartCommand that caused this request, or -1 for requests the app
		 * makes directly; runPendingRequests uses it to stop the service.
		 */
		private final int mStartId;
		protected long mRequestId;

		public BillingRequest(int startId) {
			mStartId = startId;
		}

		public int getStartId() {
			return mStartId;
		}

		/** Runs the request now if bound, else binds and runs it once connected. */
		public boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		/**
		 * On RemoteException mService is cleared and false is returned. runRequest then rebinds
		 * and queues this request, and runPendingRequests leaves it at the head of the queue.
		 */
		public boolean runIfConnected() {
			if (mService != null) {
				try {
					mRequestId = run();
					if (mRequestId >= 0) {
						mSentRequests.put(mRequestId, this);
					}
					return true;
				} catch (RemoteException e) {
					Log.w(TAG, "remote billing service crashed");
					mService = null;
				}
			}
			return false;
		}

		protected abstract long run() throws RemoteException;

		/**
		 * No-op by default; RequestPurchase and RestoreTransactions override it to pass the code
		 * to ResponseHandler.
		 */
		protected void responseCodeReceived(ResponseCode responseCode) {
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(BILLING_REQUEST_METHOD, method);
			request.putInt(BILLING_REQUEST_API_VERSION, 1);
			request.putString(BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		/** Sends the request; a refusal ends it with the market's response code. */
		protected Bundle send(Bundle request) throws RemoteException {
			Bundle response = mService.sendBillingRequest(request);
			// A missing RESPONSE_CODE key reads as 0 through getInt before it is converted.
			ResponseCode responseCode = ResponseCode.valueOf(response.getInt(BILLING_RESPONSE_RESPONSE_CODE));
			Log.i(TAG, request.getString(BILLING_REQUEST_METHOD) + " received " + responseCode);
			// On a refusal the hook receives the code and the caller gets null, which the
			// subclasses that use send turn into BILLING_RESPONSE_INVALID_REQUEST_ID.
			if (responseCode != ResponseCode.RESULT_OK) {
				responseCodeReceived(responseCode);
				return null;
			}
			return response;
		}
	}

	class CheckBillingSupported extends BillingRequest {
		public CheckBillingSupported() {
			super(-1);
		}

		@Override
		protected long run() throws RemoteException {
			// Calls sendBillingRequest directly instead of send, so a refusal reaches
			// ResponseHandler only as false and never reaches responseCodeReceived. The -1 return
			// keeps it out of mSentRequests.
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			int responseCode = response.getInt(BILLING_RESPONSE_RESPONSE_CODE);
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK.ordinal());
			return BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			super(-1);
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = send(request);
			if (response == null) {
				return BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			// The market's checkout PendingIntent is handed to
			// ResponseHandler.buyPageIntentResponse; without one the purchase ends with -1 and is
			// not tracked.
			PendingIntent pendingIntent = response.getParcelable(BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				Log.e(TAG, "no checkout page for " + mProductId);
				return BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;

		public ConfirmNotifications(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = send(request);
			return (response == null) ? BILLING_RESPONSE_INVALID_REQUEST_ID
					: response.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		final String[] mNotifyIds;

		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(BILLING_REQUEST_NONCE, RANDOM.nextLong());
			request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = send(request);
			return (response == null) ? BILLING_RESPONSE_INVALID_REQUEST_ID
					: response.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		public RestoreTransactions() {
			super(-1);
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(BILLING_REQUEST_NONCE, RANDOM.nextLong());
			Bundle response = send(request);
			return (response == null) ? BILLING_RESPONSE_INVALID_REQUEST_ID
					: response.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	public BillingService() {
		super();
	}

	/**
	 * Lets an instance created with new, rather than started by Android, reach getPackageName and
	 * bindService through the given context. attachBaseContext throws if a base context is already
	 * set, so this can be called only once.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		// START_NOT_STICKY: after the process is killed, the system does not recreate the service
		// unless a new start arrives.
		return START_NOT_STICKY;
	}

	/** Works through a market broadcast passed on by BillingReceiver. */
	public void handleCommand(Intent intent, int startId) {
		// A null intent or an unknown action falls through to stopSelf.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_NOTIFY.equals(action)) {
			String notifyId = intent.getStringExtra(NOTIFICATION_ID);
			// Each notify broadcast fetches information for its one notification id.
			new GetPurchaseInformation(startId, new String[] { notifyId }).runRequest();
		} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			// stopSelf for this start is left to purchaseStateChanged or the confirmation it
			// queues.
			purchaseStateChanged(startId, intent.getStringExtra(INAPP_SIGNED_DATA));
		} else if (ACTION_RESPONSE_CODE.equals(action)) {
			// A missing request id reads as -1 and matches nothing; a missing code reads as
			// RESULT_ERROR.
			long requestId = intent.getLongExtra(INAPP_REQUEST_ID, -1);
			int responseCodeIndex = intent.getIntExtra(INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
			checkResponseCode(requestId, ResponseCode.valueOf(responseCodeIndex));
			stopSelf(startId);
		} else {
			stopSelf(startId);
		}
	}

	private boolean bindToMarketBillingService() {
		Intent intent = new Intent(MARKET_BILLING_SERVICE_ACTION);
		intent.setPackage(MARKET_PACKAGE);
		// BIND_AUTO_CREATE starts the market service if needed. Success only means the bind is
		// under way; onServiceConnected follows later.
		if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
			return true;
		}
		Log.e(TAG, "could not bind to the market billing service");
		return false;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/**
	 * The market's purchase state report: a JSON object whose "orders" each
	 * give a product's state; orders with a notification id are confirmed.
	 */
	private void purchaseStateChanged(int startId, String signedData) {
		ArrayList<String> notifyList = new ArrayList<String>();
		try {
			JSONObject jObject = new JSONObject(signedData);
			// A missing orders array counts as zero orders, which ends in stopSelf below.
			JSONArray jOrders = jObject.optJSONArray("orders");
			int numOrders = (jOrders != null) ? jOrders.length() : 0;
			for (int i = 0; i < numOrders; i++) {
				JSONObject jOrder = jOrders.getJSONObject(i);
				// A missing purchaseState, productId or purchaseTime throws and ends the loop.
				// Orders already reported stay reported, and the ids gathered so far are still
				// confirmed.
				PurchaseState purchaseState = PurchaseState.valueOf(jOrder.getInt("purchaseState"));
				String productId = jOrder.getString("productId");
				long purchaseTime = jOrder.getLong("purchaseTime");
				String orderId = jOrder.optString("orderId", "");
				String developerPayload = jOrder.has("developerPayload") ? jOrder.getString("developerPayload") : null;
				if (jOrder.has("notificationId")) {
					notifyList.add(jOrder.getString("notificationId"));
				}
				ResponseHandler.purchaseResponse(this, purchaseState, productId, orderId, purchaseTime, developerPayload);
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase state data", e);
		}

		if (notifyList.isEmpty()) {
			stopSelf(startId);
		} else {
			new ConfirmNotifications(startId, notifyList.toArray(new String[notifyList.size()])).runRequest();
		}
	}

	private void checkResponseCode(long requestId, ResponseCode responseCode) {
		// remove both finds and forgets the request; an unknown or -1 id is ignored.
		BillingRequest request = mSentRequests.remove(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
	}

	/** Runs the pending requests; those that cannot run wait for the next connection. */
	private void runPendingRequests() {
		// Example: if the queue holds GetPurchaseInformation with start 3, RequestPurchase with -1
		// and ConfirmNotifications with 5, and all three run, stopSelf(5) is called. That stops
		// the service only if 5 is its latest start id. If the second one fails, the method
		// returns before stopSelf and the rest wait.
		int maxStartId = -1;
		BillingRequest request;
		while ((request = mPendingRequests.peek()) != null) {
			if (!request.runIfConnected()) {
				return;
			}
			mPendingRequests.remove();
			if (maxStartId < request.getStartId()) {
				maxStartId = request.getStartId();
			}
		}
		// Requests the app makes directly all carry -1, so draining only those stops nothing.
		if (maxStartId >= 0) {
			stopSelf(maxStartId);
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// Stored in the static field, so every instance, including those started for broadcasts,
		// sends through this binding.
		mService = IMarketBillingService.Stub.asInterface(service);
		runPendingRequests();
	}

	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "billing service disconnected");
		// With mService null, the next request binds again and is queued.
		mService = null;
	}

	public void unbind() {
		try {
			mService = null;
			// Queued requests are dropped without running, while entries in mSentRequests are
			// kept.
			mPendingRequests.clear();
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// not bound
		}
	}
}
