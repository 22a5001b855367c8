/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing):
 * only the members bfgPurchaseAmazon and bfgPurchasingObserver call. It answers
 * each request later, on the main thread, through the registered observer, as
 * the SDK does: the user id, item data for the requested SKUs, purchases and
 * purchase updates. It is UNPAID: a purchase FAILS and purchase updates hold no
 * receipt. Only a test's own call of setPaid(sku) makes a SKU paid: its
 * first purchase is then SUCCESSFUL with a receipt, later ones ALREADY_ENTITLED,
 * and purchase updates return its receipt (one receipt per answer, with the next
 * offset and whether more follow).
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager
{
	/** The user signed in to the stand-in's store. */
	public static final String USER_ID = "standin-user";

	private static final List<String> sPaid = new ArrayList<String>();
	private static final Set<String> sBought = new HashSet<String>();
	private static BasePurchasingObserver sObserver;
	private static int sNextRequestId = 1;

	private PurchasingManager()
	{
	}

	/** A test's own call: the SKU is paid from now on. */
	public static synchronized void setPaid(String sku)
	{
		if (!sPaid.contains(sku))
			sPaid.add(sku);
	}

	/** Back to the start: nothing paid, no observer. */
	public static synchronized void reset()
	{
		sPaid.clear();
		sBought.clear();
		sObserver = null;
	}

	public static synchronized void registerObserver(final BasePurchasingObserver observer)
	{
		sObserver = observer;
		answer(new Runnable() {
			public void run()
			{
				// The SDK passes false outside its test environment; this stub always reports
				// sandbox mode.
				observer.onSdkAvailable(true);
			}
		});
	}

	public static synchronized String initiateGetUserIdRequest()
	{
		final BasePurchasingObserver observer = sObserver;
		answer(new Runnable() {
			public void run()
			{
				observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return nextRequestId();
	}

	public static synchronized String initiateItemDataRequest(Set<String> skus)
	{
		final BasePurchasingObserver observer = sObserver;
		final Map<String, Item> itemData = new HashMap<String, Item>();
		for (String sku : skus)
			itemData.put(sku, new Item(sku, Item.ItemType.ENTITLED, "$0.99", sku, sku));
		answer(new Runnable() {
			public void run()
			{
				observer.onItemDataResponse(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL,
					new HashSet<String>(), itemData));
			}
		});
		return nextRequestId();
	}

	public static synchronized String initiatePurchaseRequest(String sku)
	{
		final BasePurchasingObserver observer = sObserver;
		final String requestId = nextRequestId();
		final PurchaseResponse response = !sPaid.contains(sku)
			? new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null)
			: sBought.add(sku)
			? new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, Item.ItemType.ENTITLED, null))
			: new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null);
		answer(new Runnable() {
			public void run()
			{
				observer.onPurchaseResponse(response);
			}
		});
		return requestId;
	}

	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset)
	{
		final BasePurchasingObserver observer = sObserver;
		int index = Integer.parseInt(offset.toString());
		Set<Receipt> receipts = new HashSet<Receipt>();
		if (index < sPaid.size())
			receipts.add(new Receipt(sPaid.get(index++), Item.ItemType.ENTITLED, null));
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(USER_ID,
			PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts,
			Offset.fromString(Integer.toString(index)), index < sPaid.size());
		answer(new Runnable() {
			public void run()
			{
				observer.onPurchaseUpdatesResponse(response);
			}
		});
		return nextRequestId();
	}

	private static String nextRequestId()
	{
		return "request-" + (sNextRequestId++);
	}

	private static void answer(Runnable callback)
	{
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
