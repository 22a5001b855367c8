/*
 * Checks when the rating prompt appears and what its buttons and the main-menu rating do.
 * conditionsMet() writes settings that satisfy every condition, and each case in the tests then
 * breaks exactly one of them. rateApp() calls the engine entry point, waits until the call has
 * been counted and returns the prompt dialog if one is showing. Results are read back through
 * PublisherSessionTest's started() for intents and engineGot() for engine log lines. Each test
 * starts the game through RunningGame, and tearDown() ends it.
 */
package com.telvator.brinkofconsciousness;

import static com.telvator.brinkofconsciousness.PublisherSessionTest.engineGot;
import static com.telvator.brinkofconsciousness.PublisherSessionTest.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Hashtable;

/** The rating prompt (_bfgRateApp) and the main-menu rating (_bfgRateAppMainMenu). */
@RunWith(RobolectricTestRunner.class)
public class PublisherRatingTest
{
	/**
	 * One day in milliseconds, 86,400,000. It is a long, so arithmetic with currentTimeMillis()
	 * stays in long.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final String REVIEW = "market://details?id=com.telvator.doriangraygoogfull";

	@After
	public void tearDown()
	{
		RunningGame.finish();
	}

	/** Every condition of bfgrating.json met (3 days, 5 uses, 0 events, 1 day after "later"). */
	static void conditionsMet()
	{
		bfgSettings.set(bfgRating.kbfgRatingCurrentVersion, bfgUtils.getAppVersion());
		// The first use is set four days back, one day past the three-day condition; the "too
		// early" case moves it to one day back.
		bfgSettings.set(bfgRating.kbfgRatingFirstUseDate, System.currentTimeMillis() - 4 * DAY);
		bfgSettings.set(bfgRating.kbfgRatingUseCount, 5);
		bfgSettings.set(bfgRating.kbfgRatingDeclinedToRate, false);
		bfgSettings.set(bfgRating.kbfgRatingRatedCurrentVersion, false);
		// Zero means no reminder was ever asked for. The "reminded today" case stores a date in
		// seconds, currentTimeMillis() / 1000.
		bfgSettings.set(bfgRating.kbfgRatingReminderRequestDate, 0);
	}

	/** The engine's _bfgRateApp call, run until its significant event is counted; the prompt shown or null. */
	static Dialog rateApp(boolean canPrompt) throws Exception
	{
		// The count is read before the call so that the wait can tell when this call has been
		// processed.
		int before = bfgSettings.getInteger(bfgRating.kbfgRatingSignificantEventCount, 0);
		BFGInterface._bfgRateApp(canPrompt);
		// The wait also ends when the use count is back at 1, which is what the version-change
		// case expects after the counters restart.
		assertTrue(RunningGame.waitFor(() -> bfgSettings.getInteger(bfgRating.kbfgRatingSignificantEventCount, 0) > before
			|| bfgSettings.getInteger(bfgRating.kbfgRatingUseCount, 0) == 1));
		// The sleep lets background work post to the main looper. idleFor then advances the looper
		// clock by one second, so delayed posts run too.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Shown dialogs include earlier ones, so the prompt is singled out as the dialog holding a
		// view with id 0x9002, the button clicked below.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(0x9002) != null).findFirst().orElse(null);
	}

	@Test
	public void ratingThePromptTellsTheEngine() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		conditionsMet();

		Dialog prompt = rateApp(true);
		assertNotNull(prompt);
		prompt.findViewById(0x9002).performClick();	// "Rate It Now"
		RunningGame.idle();

		// started() pops intents until it finds one with ACTION_VIEW, and the URI it carries must
		// be the review page.
		assertEquals(REVIEW, started(game, Intent.ACTION_VIEW).getDataString());
		assertTrue(RunningGame.waitFor(() -> engineGot("109217")));
	}

	@Test
	public void promptOnlyWhenEveryConditionIsMet() throws Exception
	{
		RunningGame.start();

		// Each block restores every condition first, so the null result can only come from the one
		// setting changed after it.
		conditionsMet();
		bfgSettings.set(bfgRating.kbfgRatingFirstUseDate, System.currentTimeMillis() - DAY);
		assertNull("too early", rateApp(true));

		conditionsMet();
		bfgSettings.set(bfgRating.kbfgRatingUseCount, 3);
		assertNull("too few uses", rateApp(true));

		conditionsMet();
		bfgSettings.set(bfgRating.kbfgRatingDeclinedToRate, true);
		assertNull("declined", rateApp(true));

		conditionsMet();
		bfgSettings.set(bfgRating.kbfgRatingRatedCurrentVersion, true);
		assertNull("rated", rateApp(true));

		conditionsMet();
		bfgSettings.set(bfgRating.kbfgRatingReminderRequestDate, System.currentTimeMillis() / 1000);
		assertNull("reminded today", rateApp(true));

		conditionsMet();
		// The stored version now differs from getAppVersion(), so the rating counters start over
		// instead of prompting.
		bfgSettings.set(bfgRating.kbfgRatingCurrentVersion, "0.1-old");
		assertNull("new version starts over", rateApp(true));
		assertEquals(1, bfgSettings.getInteger(bfgRating.kbfgRatingUseCount, 0));

		conditionsMet();
		assertNull("game may not prompt now", rateApp(false));

		conditionsMet();
		RunningGame.setOnline(false);
		assertNull("offline", rateApp(true));

		RunningGame.setOnline(true);
		conditionsMet();
		Dialog prompt = rateApp(true);
		assertNotNull(prompt);
		// Declining has to set the declined flag and must not send the engine the text it gets
		// after a rating.
		prompt.findViewById(0x9003).performClick();	// "No, Thanks"
		RunningGame.idle();
		assertTrue(bfgSettings.getBoolean(bfgRating.kbfgRatingDeclinedToRate, false));
		assertFalse(engineGot("109217"));
	}

	@Test
	public void promptWithoutRatingSettings() throws Exception
	{
		RunningGame.start();
		// Replacing mRatingsSettings with an empty table shows that the prompt still appears when
		// no rating settings are loaded.
		ReflectionHelpers.setField(bfgRating.sharedInstance(), "mRatingsSettings", new Hashtable<String, Object>());
		conditionsMet();
		assertNotNull(rateApp(true));
	}

	@Test
	public void mainMenuRatingOpensTheReviewPageOrTheNoConnectionMessage() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();

		// While online, the main-menu rating opens the review page directly and marks the current
		// version as rated, with no conditions checked.
		BFGInterface._bfgRateAppMainMenu();
		assertEquals(REVIEW, started(game, Intent.ACTION_VIEW).getDataString());
		assertTrue(bfgSettings.getBoolean(bfgRating.kbfgRatingRatedCurrentVersion, false));

		RunningGame.setOnline(false);
		BFGInterface._bfgRateAppMainMenu();
		// While offline, the same call opens MessageActivity instead of the review page.
		assertNotNull(started(game, MessageActivity.class.getName()));
	}
}
