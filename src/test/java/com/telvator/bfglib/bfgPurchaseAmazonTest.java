/*
 * Runs the engine's buy and restore calls with the app_store setting forced to amazon before
 * launch. Setup waits until the user's update offset is stored as 0; tests then mark products paid
 * on PurchasingManager and wait for engine log lines, stored purchase keys, a server notification
 * or the offset. Keys are stored per product and user, as PURCHASEKEY-product-user holding the
 * product's MD5.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;

import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.telvator.brinkofconsciousness.BFGInterface;
import com.telvator.brinkofconsciousness.RunningGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Buying and restoring on the Amazon Appstore (app_store "amazon"), as the engine asks for it. */
@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseAmazonTest
{
	static final String PRODUCT = "com.telvator.doriangraygoogfull.ceunlock";
	static final String USER = PurchasingManager.USER_ID;

	Context mContext;

	@Before
	public void launchOnAmazon() throws Exception
	{
		mContext = RunningGame.device();
		// Written before launch, and the assertion after launch checks the store it picked; commit
		// writes synchronously.
		mContext.getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE).edit().putString("app_store", "amazon").commit();
		RunningGame.launch();
		assertEquals("amazon", bfgPurchase.sharedInstance().getAppstoreName());
		// The offset lives in a preferences file named after the user id; waiting for 0 lets each
		// test start after the user has been stored.
		assertTrue(RunningGame.waitFor(() -> "0".equals(userOffset())));
	}

	@After
	public void tearDown()
	{
		RunningGame.finish();
		PurchasingManager.reset();
	}

	String userOffset()
	{
		return mContext.getSharedPreferences(USER, 0).getString("offset", null);
	}

	/**
	 * Compares whole messages, so a logged event number must match exactly.
	 */
	static boolean engineGot(String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MagicEngine"))
			if (item.msg.equals(text))
				return true;
		return false;
	}

	@Test
	public void theUserIdIsStoredAndItsUpdatesOffsetKept()
	{
		assertEquals(USER, bfgPurchase.sharedInstance().getCurrentUser());
		assertEquals(USER, bfgSettings.getString("iap_amzn_user_id", ""));
		assertEquals("0", userOffset());
	}

	@Test
	public void buyUnpaidFails() throws Exception
	{
		BFGInterface._bfgAppPurchase();
		assertTrue(RunningGame.waitFor(() -> engineGot("nativeInsertEvent 109198")));
		assertFalse(BFGInterface._bfgIsAppPurchased());
		assertFalse(engineGot("nativeInsertEvent 109197"));
	}

	@Test
	public void buyPaidStoresTheKeyForTheUserAndReports() throws Exception
	{
		assertTrue(bfgPurchase.sharedInstance().acquireProductInformation(PRODUCT));
		assertTrue(RunningGame.waitFor(() -> bfgPurchase.sharedInstance().productInformation() != null));
		assertEquals("$0.99", bfgPurchase.sharedInstance().productInformation(PRODUCT).get("price"));
		PurchasingManager.setPaid(PRODUCT);

		BFGInterface._bfgAppPurchase();
		assertTrue(RunningGame.waitFor(() -> engineGot("nativeInsertEvent 109197")));
		assertTrue(BFGInterface._bfgIsAppPurchased());
		// The stored key is the product's MD5, saved under a name that includes the user id.
		assertEquals(bfgUtils.calculateMD5(PRODUCT), bfgSettings.getString("PURCHASEKEY-" + PRODUCT + "-" + USER, ""));
		assertTrue(RunningGame.waitFor(() -> RunningGame.server.requests.stream().anyMatch(r -> r.contains("iap_notification.php") && r.contains(PRODUCT))));

		// bought before (its key lost): the store answers already entitled, and the purchase is restored
		bfgSettings.set("PURCHASEKEY-" + PRODUCT + "-" + USER, "");
		BFGInterface._bfgAppPurchase();
		assertTrue(RunningGame.waitFor(() -> engineGot("nativeInsertEvent 109162")));
		assertEquals(bfgUtils.calculateMD5(PRODUCT), bfgSettings.getString("PURCHASEKEY-" + PRODUCT + "-" + USER, ""));
	}

	@Test
	public void restoreGoesThroughTheUpdatesPageByPage() throws Exception
	{
		PurchasingManager.setPaid("com.telvator.other");
		PurchasingManager.setPaid(PRODUCT);

		BFGInterface._iosRestoreCompletedTransactions();
		assertTrue(RunningGame.waitFor(() -> engineGot("nativeInsertEvent 109162")));
		assertTrue(BFGInterface._bfgIsAppPurchased());
		// Two paid products give an offset of 2 once every update page is read; the other product
		// is still not reported as purchased.
		assertTrue(RunningGame.waitFor(() -> "2".equals(userOffset())));
		assertFalse(bfgPurchase.sharedInstance().isPurchased("com.telvator.other"));
	}
}
