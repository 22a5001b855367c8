/*
 * Receives Amazon in-app purchasing callbacks and hands each response to an AsyncTask, whose
 * doInBackground runs off the callback thread. The tasks get the current user from the shared
 * bfgPurchase instance. Each user has a SharedPreferences file, named by user id, that holds the
 * last purchase-updates offset. When a user id arrives, it becomes the current user, and updates
 * are requested from the saved offset, or from the beginning if none is saved. Each successful
 * updates page saves its offset and requests the next page while more remain. Item data and
 * purchase results are forwarded to bfgPurchase.
 */
package com.telvator.purchase.amazon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.telvator.bfglib.bfgPurchase;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

public class bfgPurchasingObserver extends BasePurchasingObserver {
	//region Data Members

	private static final String TAG = "bfgPurchasingObserver";
	/**
	 * Key under which the last purchase-updates offset is saved in the user's preferences file.
	 */
	private static final String OFFSET = "offset";
	private final Activity mActivity;

	//endregion

	//region Constructor

	public bfgPurchasingObserver(final Activity activity) {
		super(activity);
		mActivity = activity;
	}

	//endregion

	//region BasePurchasingObserver Implemented Methods

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {

	}

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		// Each callback builds a new task because an AsyncTask instance can be executed only once.
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

	//endregion

	//region Helper Methods

	private void printReceipt(final Receipt receipt) {
	}

	/**
	 * Opens the preferences file named after the user id held by bfgPurchase, in private mode (0),
	 * so each user's offset is kept in a separate file.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser()
	{
		final String userId = bfgPurchase.sharedInstance().getCurrentUser();
		final SharedPreferences settings = mActivity.getSharedPreferences(userId, 0);
		return settings;
	}

	private Editor getSharedPreferencesEditor()
	{
		return getSharedPreferencesForCurrentUser().edit();
	}

	//endregion

	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void>
	{
		@Override
		protected Void doInBackground(ItemDataResponse... params) {

			final ItemDataResponse itemDataResponse = params[0];
			switch (itemDataResponse.getItemDataRequestStatus())
			{
				// Unavailable SKUs are only logged; with no break, this case falls into SUCCESSFUL
				// so the available items are still reported.
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					for (final String s : itemDataResponse.getUnavailableSkus())
					{
						Log.v(TAG, "Unavailable SKU:" + s);
					}

				case SUCCESSFUL:
					final Map<String, Item> itemData = itemDataResponse.getItemData();
					for (final String key : itemData.keySet())
					{
						final Item item = itemData.get(key);
						// bfgPurchase gets one call per returned item.
						bfgPurchase.sharedInstance().onProductInfoRetrieved(item);
						Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", item.getTitle(), item.getItemType(), item.getSku(), item.getPrice(), item.getDescription()));
					}
					break;

				case FAILED:
					break;
			}

			return null;
		}
	}

	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(final GetUserIdResponse... params) {
			final GetUserIdResponse getUserIdResponse = params[0];

			// Only a successful request changes the current user; the returned flag decides in
			// onPostExecute whether a purchase-updates request follows.
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
			{
				final String userId = getUserIdResponse.getUserId();
				bfgPurchase.sharedInstance().setCurrentUser(userId);

				return true;
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);

			if (result)
			{
				final String userId = bfgPurchase.sharedInstance().getCurrentUser();
				final SharedPreferences settings = mActivity.getSharedPreferences(userId, 0);
				// With no saved offset, updates start at Offset.BEGINNING, so a user seen for the
				// first time is synced from the start.
				final String savedOffsetString = settings.getString(OFFSET, Offset.BEGINNING.toString());
				final Offset offset = Offset.fromString(savedOffsetString);
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}

		}
	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
		@Override
		protected Boolean doInBackground(final PurchaseResponse... params) {
			final PurchaseResponse purchaseResponse = params[0];
			final String currentUser = bfgPurchase.sharedInstance().getCurrentUser();

			// A purchase for a user other than the stored one switches the current user and starts
			// a purchase-updates sync from that user's saved offset, before the purchase itself is
			// reported.
			if (!purchaseResponse.getUserId().equals(currentUser))
			{
				bfgPurchase.sharedInstance().setCurrentUser(purchaseResponse.getUserId());
				final String currentUser2 = bfgPurchase.sharedInstance().getCurrentUser();
				final SharedPreferences sharedPrefs = mActivity.getSharedPreferences(currentUser2, 0);
				String strOffset = sharedPrefs.getString(OFFSET, Offset.BEGINNING.toString());
				Offset offset = Offset.fromString(strOffset);
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}


			// bfgPurchase hears of every response whatever its status; the returned flag is true
			// only for SUCCESSFUL and ALREADY_ENTITLED.
			bfgPurchase.sharedInstance().onPurchaseTaskComplete(purchaseResponse);

			switch (purchaseResponse.getPurchaseRequestStatus()) {
				case SUCCESSFUL:
					printReceipt(purchaseResponse.getReceipt());
					return true;

				case ALREADY_ENTITLED:
					return true;

				case INVALID_SKU:
					break;

				case FAILED:
					break;
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);

			if (result)
			{

			}

		}
	}

	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(final PurchaseUpdatesResponse... params) {

			final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			// Retrieve the SharedPreferences editor for this user
			final Editor editor = getSharedPreferencesEditor();
			// The editor is obtained before this check, so it writes to the file of the user who
			// was current when the task started.
			final String currentUser = bfgPurchase.sharedInstance().getCurrentUser();

			// A response for any other user is dropped: bfgPurchase is not told and no offset is
			// saved.
			if (!purchaseUpdatesResponse.getUserId().equals(currentUser))
			{
				return false;
			}


			bfgPurchase.sharedInstance().onPurchaseUpdatesTaskComplete(purchaseUpdatesResponse);

			switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:
					// This keeps the periods with the latest start date. For start dates 1, 3, 2,
					// 3 in that order: 1 is set, 3 clears the list and replaces it, 2 is skipped,
					// and the second 3 is added, leaving two periods.
					SubscriptionPeriod currentPeriod = null;
					final LinkedList<SubscriptionPeriod> currentSubscriptions = new LinkedList<SubscriptionPeriod>();

					for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
						switch (receipt.getItemType()) {
							case ENTITLED:
								break;

							case SUBSCRIPTION:
								// Subscriptions require some extra tracking.
								// The following code calculates the latest subscription
								// period for a given subscription item.

								final SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
								final Date startDate = subscriptionPeriod.getStartDate();

								// If there is no current/latest subscription, or
								//    the start date for this subscription comes after
								//    the current latest subscription
								// Erase the contents of the current subscriptions and set the current subscription period.
								if ((currentPeriod == null) || (startDate.after(currentPeriod
										.getStartDate()))) {
									currentSubscriptions.clear();
									currentPeriod = subscriptionPeriod;
									currentSubscriptions.add(currentPeriod);
								} else {
									if (startDate.equals(currentPeriod.getStartDate())) {
										currentSubscriptions.add(receipt.getSubscriptionPeriod());
									}
								}
								break;

						}
						printReceipt(receipt);
					}

					// The offset is committed before any follow-up request, so a later sync
					// resumes after the receipts already handled.
					final Offset offset = purchaseUpdatesResponse.getOffset();
					editor.putString(OFFSET, offset.toString());
					editor.commit();

					// Pages are fetched one at a time; each reply comes back through
					// onPurchaseUpdatesResponse and runs this task again.
					if (purchaseUpdatesResponse.isMore()) {
						Log.v(TAG, "Initiating Another Purchase Updates with offset: " + offset.toString());
						PurchasingManager.initiatePurchaseUpdatesRequest(offset);
					}
					return true;

				case FAILED:
					break;
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);

			if (result)
			{

			}

		}
	}
}
