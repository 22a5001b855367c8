/*
 * Checks the promo dashboard screens on a simulated device: the weekly deal shown on resume, the
 * more-games screen with its served promo image, the choice of the active deal by date, and the
 * icon package that replaces the default icons. Settings are seeded through preferences or
 * bfgSettings before the game is launched. The activities the game starts are then fished out of
 * the shadow application's queue and built with Robolectric. The observer methods store posted
 * notifications in fields that the tests check afterwards.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvator.brinkofconsciousness.BFGInterface;
import com.telvator.brinkofconsciousness.RunningGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class bfgpromodashboardTest
{
	/**
	 * One day in milliseconds, used as an offset from now for deal start and end dates.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * Each of these is set by its observer method below once the notification is posted; null
	 * means it has not been posted yet.
	 */
	private NSNotification mClosed;
	private NSNotification mIconsUpdated;

	@After
	public void tearDown()
	{
		RunningGame.finish();
	}

	/**
	 * Named as a string in the addObserver call, so renaming it breaks the registration; it must
	 * stay public and take one NSNotification.
	 */
	public void moreGamesClosed(NSNotification notification)
	{
		mClosed = notification;
	}

	public void iconsUpdated(NSNotification notification)
	{
		mIconsUpdated = notification;
	}

	// The activity the game started last of the given class (others started meanwhile are skipped).
	private static Intent started(Class<?> cls)
	{
		// Every intent before the match is consumed, so a later call sees only activities started
		// after it.
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		return null;
	}

	private static String date(long offset)
	{
		// Formats now plus the offset in local time; for example, an offset of -DAY gives
		// yesterday at the current clock time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + offset));
	}

	private static String deal(String name, long from, long to, int savings, String url)
	{
		// Builds one JSON member keyed by name; passing from equal to to (such as 0, 0) leaves out
		// start and end, which is how an undated default deal is written. For example,
		// deal("spring", -DAY, DAY, 25, url) runs from yesterday to tomorrow with savings 25.
		return "\"" + name + "\": {\"title\": {\"en\": \"" + name + "\"}, \"description\": {\"en\": \"" + name + " deal\"}, \"savings\": " + savings
			+ (from == to ? "" : ", \"start\": \"" + date(from) + "\", \"end\": \"" + date(to) + "\"")
			+ ", \"icon\": \"placeholder.png\", \"appstore_url\": {\"phone\": \"" + url + "\", \"tablet\": \"" + url + "\"}}";
	}

	// Resume with dashboard_active shows the dashboard; its weekly deal (from the weekly_specials
	// setting) shows title and savings, and a tap opens the deal's store page.
	@Test
	public void dashboardOnResumeOpensWeeklyDealStorePage() throws Exception
	{
		// device supplies the context before launch, so preferences can be seeded first.
		Context context = RunningGame.device();
		// commit writes synchronously, so the settings are in place when launch reads them.
		context.getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE).edit()
			.putString("dashboard_active", "1")
			.putString("weekly_specials", "{" + deal("spring", -DAY, DAY, 25, "market://details?id=spring") + "}")
			.commit();
		RunningGame.launch();

		Intent shown = started(bfgpromodashboardViewController.class);
		assertNotNull("dashboard shown on resume", shown);
		// setup runs create, start and resume; idle then lets posted UI work finish before any
		// views are read.
		Activity dashboard = Robolectric.buildActivity(bfgpromodashboardViewController.class, shown).setup().get();
		RunningGame.idle();
		assertEquals("spring", ((TextView)dashboard.findViewById(4102)).getText().toString());
		// The deal's savings of 25 appears as "25% OFF".
		assertEquals("25% OFF", ((TextView)((ViewGroup)dashboard.findViewById(4104)).getChildAt(0)).getText().toString());
		Configuration config = new Configuration(dashboard.getResources().getConfiguration());
		// Each orientation is applied twice in a row, so a repeated change to the same orientation
		// is covered, and the layout ends in landscape.
		for (int orientation : new int[] {Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_LANDSCAPE}) {
			config.orientation = orientation;
			dashboard.onConfigurationChanged(config);
		}
		// After these relayouts the main title view must still sit inside its wrapper.
		assertEquals(bfgpromodashboardViewController.MAINTITLEWRAPPER_ID, ((View)dashboard.findViewById(bfgpromodashboardViewController.MAINTITLEVIEW_ID).getParent()).getId());

		// Tapping the deal icon starts ACTION_VIEW on the deal's store URL; phone and tablet URLs
		// are equal here.
		dashboard.findViewById(bfgpromodashboardWeeklyView.ICON_ID).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=spring", store.getDataString());
	}

	// More games from the engine: the promo image served by promo.php is cached and shown; a tap
	// on it offers the cross-sell mail; the close button posts MOREGAMES_CLOSED.
	@Test
	public void moreGamesShowsServedPromoMailsAndCloses() throws Exception
	{
		RunningGame.device();
		// The test server's web root is given the promo images and a canned promo.php reply.
		File img = new File(RunningGame.webRoot, "img");
		img.mkdirs();
		File png = new File("src/main/zips/bfgbranding_resources/branding.png");
		Files.copy(png.toPath(), new File(img, "promo-p.png").toPath());
		Files.copy(png.toPath(), new File(img, "promo-l.png").toPath());
		new File(RunningGame.webRoot, "3").mkdirs();
		// basepath joined with each image name forms the image URLs; both orientations point to
		// copies of the branding PNG.
		Files.write(new File(RunningGame.webRoot, "3/promo.php").toPath(), ("{\"status\": \"OK\", \"basepath\": \"" + RunningGame.server.url()
			+ "/img/\", \"image\": \"promo-p.png\", \"image-landscape\": \"promo-l.png\", \"pic_time\": 7}").getBytes("UTF-8"));
		RunningGame.launch();

		BFGInterface._bfgShowMoreGames();
		Intent shown = started(bfgpromodashboardMoreGamesViewController.class);
		assertNotNull("more games shown", shown);
		Activity moreGames = Robolectric.buildActivity(bfgpromodashboardMoreGamesViewController.class, shown).setup().get();
		// The promo image is downloaded in the background and cached under its served name.
		final File cached = new File(bfgUtils.getExternalCachePath(), "promo-p.png");
		assertTrue("promo image cached", RunningGame.waitFor(() -> cached.isFile()));
		final ImageButton promo = (ImageButton)moreGames.findViewById(bfgpromodashboardMoreGamesView.PROMOBUTTON_ID);
		// The served image is the branding PNG, so its width tells it apart from whatever the
		// button showed before the download.
		final int servedWidth = android.graphics.BitmapFactory.decodeFile(png.getPath()).getWidth();
		assertTrue("served promo shown", RunningGame.waitFor(() ->
			((BitmapDrawable)promo.getDrawable()).getBitmap().getWidth() == servedWidth));

		promo.performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The tap starts a chooser, and the mail intent is carried inside it as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("moregames@gamehost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Registering just before the click means mClosed can only be set by this close.
		NSNotificationCenter.defaultCenter().addObserver(this, "moreGamesClosed", bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED, null);
		moreGames.findViewById(bfgpromodashboardViewController.CLOSEBUTTON_ID).performClick();
		RunningGame.idle();
		assertNotNull("closed notification posted", mClosed);
		// Closing also finishes the activity.
		assertTrue(moreGames.isFinishing());
	}

	// The active deal: a dated deal whose range holds today, else the default deal; without the
	// weekly_specials setting the icon package's weeklyspecial.json is used.
	@Test
	public void weeklyDealChoice() throws Exception
	{
		RunningGame.start();
		// With neither a weekly_specials setting nor an icon package, the deal comes out titled
		// "More Games".
		assertEquals("More Games", new bfgpromodashboardWeeklyDealManager().getActiveDeal().title);

		// from equal to to makes this the undated default deal.
		String def = deal("default", 0, 0, 0, "market://details?id=default");
		// readFromJSON parses the text into a table; of the past, current and future deals, only
		// "now" has a range that holds today.
		bfgSettings.set("weekly_specials", bfgSettings.readFromJSON("{" + def + ", " + deal("old", -3 * DAY, -DAY, 50, "market://old") + ", "
			+ deal("now", -DAY, DAY, 30, "market://now") + ", " + deal("later", DAY, 3 * DAY, 40, "market://later") + "}", null));
		assertEquals("now", new bfgpromodashboardWeeklyDealManager().getActiveDeal().symbolicname);

		// With only a past dated deal left, the default deal is chosen.
		bfgSettings.set("weekly_specials", bfgSettings.readFromJSON("{" + def + ", " + deal("old", -3 * DAY, -DAY, 50, "market://old") + "}", null));
		assertEquals("default", new bfgpromodashboardWeeklyDealManager().getActiveDeal().symbolicname);
	}

	// The icon package named by the startup settings lands in .icons: its game icons and weekly
	// deal (with their images) replace the default package's, files no longer named are dropped.
	@Test
	public void iconPackageUpdatesIconsAndWeeklyDeal() throws Exception
	{
		Context context = RunningGame.device();
		byte[] png = Files.readAllBytes(new File("src/main/zips/bfgbranding_resources/branding.png").toPath());
		// The startup reply names the icon package URL; package.php serves a zip of icons.json,
		// weeklyspecial.json and both images.
		bfgPackagesTest.put("3/startup.php", ("{\"icon_url\": \"" + RunningGame.server.url() + "/icons/package.php\"}").getBytes("UTF-8"));
		bfgPackagesTest.put("icons/package.php", bfgPackagesTest.zip(
			"icons.json", "[{\"identifier\": \"com.other.game\", \"name\": \"Other\", \"icon\": \"game.png\", \"appstore_url\": \"market://other\"}]",
			"weeklyspecial.json", "{" + deal("default", 0, 0, 0, "market://deal").replace("placeholder.png", "deal.png") + "}",
			"game.png", png, "deal.png", png));
		// A stale file is placed in the hidden icons folder before launch; the update must remove
		// it.
		File folder = new File(context.getExternalCacheDir(), bfgPackageConsumer.kIconsHiddenFolder);
		folder.mkdirs();
		Files.write(new File(folder, "old.png").toPath(), png);
		// The center is reset and the observer added before launch, so the icons-updated
		// notification from startup cannot be missed.
		NSNotificationCenter.initialize();
		NSNotificationCenter.defaultCenter().addObserver(this, "iconsUpdated", bfgIconManager.BFG_NOTIFICATION_ICONS_UPDATED, null);
		RunningGame.launch();

		// Download and unpacking run in the background; the notification marks the end of both.
		assertTrue(RunningGame.waitFor(() -> mIconsUpdated != null));
		// The icon manager now loads from the updated folder.
		assertEquals(folder.getAbsolutePath(), bfgIconManager.sharedInstance().getPackagePath());
		assertTrue(new File(folder, "deal.png").exists());
		assertTrue(!new File(folder, "old.png").exists());
		assertNotNull(bfgIconManager.sharedInstance().loadImage("game.png"));
		// The active deal now comes from the package's weeklyspecial.json, whose default deal
		// carries the package URL.
		assertEquals("market://deal", new bfgpromodashboardWeeklyDealManager().getActiveDeal().url);
	}
}
