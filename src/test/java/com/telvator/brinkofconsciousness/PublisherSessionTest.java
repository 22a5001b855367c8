/*
 * Tests the publisher library around the game: first-start server calls, the branding screen, web
 * pages, and the newsletter and tell-a-friend mails. started() pops the intents the activity
 * started until one matches, and engineGot() searches the MagicEngine log. indexOf() finds a
 * server request by prefix to check call order, and passBranding() steps through the branding
 * screen. The rating and reporting tests reuse started(), engineGot() and passBranding(). Every
 * test sets up the game through RunningGame, and tearDown() ends it.
 */
package com.telvator.brinkofconsciousness;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgWebBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** Publisher session, branding, web pages, newsletter, tell a friend. */
@RunWith(RobolectricTestRunner.class)
public class PublisherSessionTest
{
	@After
	public void tearDown()
	{
		RunningGame.finish();
	}

	/** The next intent the activity started for the class (or with the action) named. */
	static Intent started(Activity activity, String name)
	{
		// Each intent is removed as it is read, so non-matching ones are lost and a later call
		// sees only intents started afterwards. An intent matches on its action or on its
		// component's class name, and null is returned once the queue is empty.
		for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
			if (name.equals(i.getAction()) || (i.getComponent() != null && i.getComponent().getClassName().equals(name)))
				return i;
		return null;
	}

	static boolean engineGot(String text)
	{
		// Scans every log line under the MagicEngine tag and matches on any substring.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MagicEngine"))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	static int indexOf(String prefix)
	{
		// Returns the position of the first request in arrival order, or -1 if none matches, so
		// that two positions can be compared for order.
		for (int i = 0; i < RunningGame.server.requests.size(); i++)
			if (RunningGame.server.requests.get(i).startsWith(prefix))
				return i;
		return -1;
	}

	@Test
	public void firstStartChecksUdidThenStoresStartupSettingsAndShowsPrompts() throws Exception
	{
		// device() runs alone here so that startup.php is in webRoot before launch() makes the
		// game ask for it.
		RunningGame.device();
		new File(RunningGame.webRoot, "3").mkdir();
		Files.write(new File(RunningGame.webRoot, "3/startup.php").toPath(),
			"{\"prompts\": [\"Welcome to the game!\"], \"app_id\": \"42\"}".getBytes("UTF-8"));
		MagicEngineActivity game = RunningGame.launch();

		// The prompt text from startup.php has to appear as the message of an AlertDialog.
		assertTrue(RunningGame.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
			&& "Welcome to the game!".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))));
		assertEquals("42", bfgSettings.getString("app_id", null));
		String udid = bfgSettings.getString("bfgUDID", "");
		assertFalse(udid.isEmpty());
		// The trailing "&" ends the udid value in the prefix, so a longer id does not match. The
		// startup request must come after this check.
		int check = indexOf("GET /udid_check.php?bfgudid=" + udid + "&");
		assertTrue(check >= 0);
		assertTrue(indexOf("GET /3/startup.php?") > check);
		assertTrue(RunningGame.server.requests.get(indexOf("GET /3/startup.php?")).contains("bfgudid=" + udid));

		// kept for the next runs
		assertEquals(udid, game.getSharedPreferences("bfglib_settings", 0).getString("bfgUDID", null));
	}

	/** The branding the cold start opened, shown over the paused game and skipped by a tap. */
	static void passBranding(MagicEngineActivity game)
	{
		// The branding is built from the intent the game started. The game is paused first, as it
		// would be behind a new activity.
		Intent intent = started(game, bfgBrandingViewController.class.getName());
		assertNotNull(intent);
		RunningGame.controller.pause();
		ActivityController<bfgBrandingViewController> branding = Robolectric.buildActivity(bfgBrandingViewController.class, intent).setup();
		ViewGroup content = (ViewGroup) branding.get().findViewById(android.R.id.content);
		// The skip target is the last child of the content view, and it must be a Button.
		View tap = content.getChildAt(content.getChildCount() - 1);
		assertTrue(tap instanceof Button);
		tap.performClick();
		RunningGame.idle();
		assertTrue(branding.get().isFinishing());
		// The branding is torn down before the game resumes, and that resume is what lets the
		// engine start in coldStartShowsBrandingThenStartsTheEngine.
		branding.pause().stop().destroy();
		RunningGame.controller.resume();
	}

	@Test
	public void coldStartShowsBrandingThenStartsTheEngine() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		// The engine must not be initialized while the branding is still in front.
		assertFalse(engineGot("nativeNeedInitialize"));

		passBranding(game);
		assertTrue(RunningGame.waitFor(() -> engineGot("nativeNeedInitialize")));
		assertTrue(engineGot("nativeNeedResume"));
	}

	@Test
	public void brandingWithoutItsZipJustFinishes() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		// The wrapped context serves the system assets, which lack the branding zip. The finally
		// block resets the base context so that later code does not see this wrapper.
		bfgManager.setBaseContext(new ContextWrapper(game) { @Override public AssetManager getAssets() { return Resources.getSystem().getAssets(); } });
		try {
			// Only onCreate is run; missing assets must make the activity finish at once.
			assertTrue(Robolectric.buildActivity(bfgBrandingViewController.class).create().get().isFinishing());
		}
		finally {
			bfgManager.setBaseContext(null);
		}
	}

	@Test
	public void removingAnObserverOfAnUnusedNameDoesNothing() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		// The test passes if no exception is thrown.
		NSNotificationCenter.defaultCenter().removeObserver(game, "never_posted", null);
	}

	@Test
	public void webPagesOpenOnlineAndShowNoConnectionOffline() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();

		BFGInterface._bfgShowSupport();
		Intent intent = started(game, bfgWebBrowser.class.getName());
		assertNotNull(intent);
		// With the Choreographer paused, frame callbacks never run, so the pulsing animation
		// cannot keep the looper busy.
		ShadowChoreographer.setPaused(true);	// the page never loads here: its "Loading" text would pulse on
		bfgWebBrowser browser = Robolectric.buildActivity(bfgWebBrowser.class, intent).setup().get();
		// The browser's WebView, found by id 5001, must have loaded the support page with the rn
		// and style parameters.
		assertEquals("http://www.com.support.example/help/index.html?rn=1801&style=mobile",
			shadowOf((WebView) browser.findViewById(5001)).getLastLoadedUrl());

		// Offline, the privacy page opens MessageActivity and no browser.
		RunningGame.setOnline(false);
		BFGInterface._bfgShowPrivacy();
		assertNotNull(started(game, MessageActivity.class.getName()));
		assertNull(started(game, bfgWebBrowser.class.getName()));
	}

	@Test
	public void newsletterMailCarriesUdidAndGameIdAndIsMarkedSent() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		assertFalse(BFGInterface._bfgIsNewsletterSent());

		BFGInterface._bfgDisplayNewsletter();
		// The mail is wrapped in a chooser intent, and the actual send intent is its EXTRA_INTENT.
		Intent mail = started(game, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("newsletter@gamehost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The body carries the game id and the stored UDID on separate lines, and the sent flag
		// must now be true.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Game: doriangraygoogfull\nID: " + bfgSettings.getString("bfgUDID", "?")));
		assertTrue(BFGInterface._bfgIsNewsletterSent());
		// The engine is notified after the mail is started.
		assertTrue(RunningGame.waitFor(() -> engineGot("109200")));
	}

	@Test
	public void tellAFriendMailCarriesTheGameLink() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();

		BFGInterface._bfgTellAFriend();
		Intent mail = started(game, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject is built from the app_name string resource.
		String name = game.getString(com.telvator.doriangraygoogfull.R.string.app_name);
		assertEquals("Check out " + name + "!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is Spanned, and its first URLSpan must point at the game_url setting.
		Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(bfgSettings.getString("game_url", null), links[0].getURL());
	}
}
