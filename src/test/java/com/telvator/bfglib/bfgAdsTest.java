/*
 * Drives banner ads end to end on a game started by RunningGame. It turns them on, shows an ad
 * from the default package, replaces the ads with a downloaded zip served from the test web root,
 * and then turns them off. The test registers its own two methods with NSNotificationCenter by
 * name, so tap actions and ads-updated events set fields it later waits on. Banners are found by
 * walking the activity's view tree, and opened store links by draining the started-activity queue.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.telvator.brinkofconsciousness.BFGInterface;
import com.telvator.brinkofconsciousness.MagicEngineActivity;
import com.telvator.brinkofconsciousness.RunningGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine's banner ads: BFGInterface._dgTurnBannerBFG on a running game. */
@RunWith(RobolectricTestRunner.class)
public class bfgAdsTest
{
	private MagicEngineActivity mActivity;
	/**
	 * Set from the handlers below, which NSNotificationCenter reaches by the method names given to
	 * addObserver.
	 */
	public Object mTapAction;
	public boolean mAdsUpdated;

	public void tapAction(NSNotification notification)
	{
		mTapAction = notification.getObject();
	}

	public void adsUpdated(NSNotification notification)
	{
		mAdsUpdated = true;
	}

	@After
	public void tearDown()
	{
		RunningGame.finish();
	}

	/**
	 * Depth-first search of the view tree; returns the first bfgadsView found, or null when no
	 * banner is attached.
	 */
	private static bfgadsView banner(View view)
	{
		if (view instanceof bfgadsView)
			return (bfgadsView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				bfgadsView found = banner(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The URLs of the activities started since the last call. */
	private List<String> openedUrls()
	{
		List<String> urls = new ArrayList<String>();
		// Drains every queued started activity, so each call reports only the starts since the
		// previous call; intents without data are skipped.
		for (Intent intent; (intent = shadowOf(mActivity).getNextStartedActivity()) != null; )
			if (intent.getData() != null)
				urls.add(intent.getDataString());
		return urls;
	}

	private bfgadsView shownBanner() throws Exception
	{
		// the controller's timer starts after 5 s and ticks each second
		RunningGame.waitFor(() -> banner(mActivity.getWindow().getDecorView()) != null);
		RunningGame.waitFor(() -> banner(mActivity.getWindow().getDecorView()) != null);
		return banner(mActivity.getWindow().getDecorView());
	}

	@Test
	public void bannersShowInTurnAndTapsOpenTheStoreOrPostTheAction() throws Exception
	{
		mActivity = RunningGame.start();
		NSNotificationCenter.defaultCenter().addObserver(this, "tapAction", bfgAdsConsts.BFGADS_NOTIFICATION_TAPACTION, null);
		NSNotificationCenter.defaultCenter().addObserver(this, "adsUpdated", bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED, null);

		BFGInterface._dgTurnBannerBFG(true);

		// no package downloaded yet: an ad of the default package
		bfgadsView view = shownBanner();
		assertNotNull(view);
		assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
		String storeUrl = view.getmyAd().getappstoreUrl();
		// Called once to empty the queue before the click, so the assertion below sees only what
		// the tap opened.
		openedUrls();
		view.performClick();
		assertEquals(Arrays.asList(storeUrl), openedUrls());

		// a downloaded package replaces the ads
		bfgPackagesTest.put("ads/banner.php", bfgPackagesTest.zip("ads.json", bfgPackagesTest.adsJson("shop.png", "action:open_shop"), "shop.webp", bfgPackagesTest.WEBP));
		bfgPackageManager.sharedInstance().addPackage(RunningGame.server.url() + "/ads/banner.php?id=1", bfgAdManager.sharedInstance());
		assertTrue(RunningGame.waitFor(() -> mAdsUpdated));

		bfgAdsController controller = BFGInterface.sharedInstance().GetBigFishAdController();
		// Hiding removes the banner at once; showing again lets the next banner come from the
		// downloaded package.
		controller.hideAds();
		assertNull(banner(mActivity.getWindow().getDecorView()));
		controller.showAds();

		view = shownBanner();
		assertEquals("com.bfg.ad1", view.getmyAd().getbundleIdentifier());
		// The width of 2 comes from the WebP in the package, although the ads file names a .png.
		assertEquals(2, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		view.performClick();
		assertEquals("open_shop", mTapAction);
		assertTrue(openedUrls().isEmpty());

		// after its display length the ad animates off, then the next one comes (not the one out of date)
		final bfgadsView first = view;
		assertTrue(RunningGame.waitFor(() -> first.getParent() == null));
		assertEquals("com.bfg.ad1", shownBanner().getmyAd().getbundleIdentifier());

		BFGInterface._dgTurnBannerBFG(false);
		RunningGame.idle();
		assertNull(banner(mActivity.getWindow().getDecorView()));
		// Turning banners off must also drop the controller's timer, not only the view.
		assertNull(controller.getfireTimer());
	}
}
