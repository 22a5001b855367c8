/*
 * Runs the engine's buy and restore calls against a MarketBillingService bound as Google Play's
 * billing service. launchWithMarket registers that service for the client's bind intent and
 * launches the game. The local waitFor then runs each BillingService the app starts, idling the
 * looper between them, since the test runner does not run started services by itself. Tests check
 * engine log lines, stored purchase keys, dialog text, the active-purchase flag and, after a paid
 * buy, the PurchaseDatabase rows.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;

import com.android.vending.billing.MarketBillingService;
import com.telvator.brinkofconsciousness.BFGInterface;
import com.telvator.brinkofconsciousness.RunningGame;
import com.telvator.purchase.google.BillingService;
import com.telvator.purchase.google.PurchaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Buying and restoring the full game on Google Play, as the engine asks for it. */
@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseGoogleTest
{
	static final String PRODUCT = "com.telvator.doriangraygoogfull.ceunlock";
	/**
	 * Increases across tests, so each started BillingService gets a new start id.
	 */
	static int sStartId;

	@After
	public void tearDown()
	{
		RunningGame.finish();
		MarketBillingService.reset();
	}

	/** The device with Google Play: its billing service is reached by the client's bind intent. */
	static void launchWithMarket() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		RunningGame.device();
		MarketBillingService market = Robolectric.setupService(MarketBillingService.class);
		// Binding to the com.android.vending package's billing intent now returns this service's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent(MarketBillingService.BIND).setPackage("com.android.vending"),
			new ComponentName("com.android.vending", MarketBillingService.class.getName()), market.onBind(null));
		RunningGame.launch();
		settle();
	}

	/** Runs the looper, and as Android does, the BillingService the receiver starts for each broadcast. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// RunningGame.waitFor polls this lambda, so each poll first runs any queued BillingService
		// starts, then tests the condition.
		return RunningGame.waitFor(() -> {
			Intent intent;
			// Only BillingService starts are run; other started services are taken from the queue
			// without being run.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BillingService.class.getName()))
					Robolectric.buildService(BillingService.class, intent).create().startCommand(0, ++sStartId);
				RunningGame.idle();
			}
			return condition.getAsBoolean();
		});
	}

	static void settle() throws InterruptedException
	{
		// Peeks rather than takes, so settle ends once no started service is queued.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
	}

	static boolean engineGot(String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MagicEngine"))
			if (item.msg.equals(text))
				return true;
		return false;
	}

	static boolean logged(String tag, String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	static bfgPurchaseGoogle store()
	{
		return (bfgPurchaseGoogle) bfgPurchase.sharedInstance();
	}

	@Test
	public void buyUnpaidEndsCancelledAndNothingIsBought() throws Exception
	{
		launchWithMarket();

		// Offline, the buy stops at a dialog and no purchase is marked active.
		RunningGame.setOnline(false);
		BFGInterface._bfgAppPurchase();
		RunningGame.idle();
		assertEquals("No connection to Internet.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(store().isPurchaseActive(PRODUCT));

		RunningGame.setOnline(true);
		BFGInterface._bfgAppPurchase();
		RunningGame.idle();
		// Online, the purchase is active until the market's answer is handled; with the product
		// unpaid, it ends as a dismissed dialog.
		assertTrue(store().isPurchaseActive(PRODUCT));
		assertTrue(waitFor(() -> logged("bfgPurchase", "'dismissed purchase dialog' logged for product '" + PRODUCT + "'")));
		assertFalse(store().isPurchaseActive(PRODUCT));
		assertFalse(BFGInterface._bfgIsAppPurchased());
		assertFalse(engineGot("nativeInsertEvent 109197"));
		// The Google key name has no user id suffix, unlike the Amazon one.
		assertEquals("", bfgSettings.getString("PURCHASEKEY-" + PRODUCT, ""));
	}

	@Test
	public void buyPaidStoresTheKeyTellsTheEngineAndReports() throws Exception
	{
		launchWithMarket();
		MarketBillingService.setPaid(PRODUCT);

		BFGInterface._bfgAppPurchase();
		assertTrue(waitFor(() -> engineGot("nativeInsertEvent 109197")));
		assertTrue(BFGInterface._bfgIsAppPurchased());
		assertEquals(bfgUtils.calculateMD5(PRODUCT), bfgSettings.getString("PURCHASEKEY-" + PRODUCT, ""));
		assertFalse(store().isPurchaseActive(PRODUCT));
		assertTrue(waitFor(() -> RunningGame.server.requests.stream().anyMatch(r -> r.contains("iap_notification.php") && r.contains(PRODUCT))));

		// A new PurchaseDatabase opens the same file, so the row written by the buy is visible
		// here.
		Cursor items = new PurchaseDatabase(RuntimeEnvironment.getApplication()).queryAllPurchasedItems();
		assertTrue(items.moveToFirst());
		assertEquals(PRODUCT, items.getString(items.getColumnIndexOrThrow("_id")));
		items.close();
	}

	@Test
	public void restoreBringsBackTheBoughtItem() throws Exception
	{
		launchWithMarket();
		assertFalse(BFGInterface._bfgIsAppPurchased());
		MarketBillingService.setPaid(PRODUCT);

		BFGInterface._iosRestoreCompletedTransactions();
		assertTrue(waitFor(() -> engineGot("nativeInsertEvent 109162")));
		// No buy happened, so the purchase comes only from restoring the paid product.
		assertTrue(BFGInterface._bfgIsAppPurchased());
		assertTrue(logged("restore", "Restore succeeded"));
	}

	@Test
	public void billingUnsupportedFailsRestoreAndPurchase() throws Exception
	{
		// Set before launch, so the restore attempted during launch already fails.
		MarketBillingService.setBillingSupported(false);
		launchWithMarket();
		assertTrue(logged("restore", "Restore failed"));

		BFGInterface._bfgAppPurchase();
		assertTrue(waitFor(() -> engineGot("nativeInsertEvent 109198")));
		assertFalse(store().isPurchaseActive(PRODUCT));
		assertFalse(BFGInterface._bfgIsAppPurchased());
	}
}
