/*
 * Gives the game named report calls, each forwarding one event to the shared bfgReporting instance
 * with either no parameters or a one-entry table. All calls that take a level name use the key
 * "level", so only the event name tells a start, finish or skip apart.
 */
package com.telvator.bfglib;

import java.util.Hashtable;

/*!
 * bfgGameReporting:  The game's own reports.  Each call logs an event of bfgReporting named after
 * the call (e.g. logLevelStart("cave") logs "LevelStart" with {"level": "cave"}).
 */
public class bfgGameReporting
{
	private static bfgGameReporting z_sharedInstance = null;

	/**
	 * Synchronized so that threads calling it together on first use still get one shared instance.
	 */
	public static synchronized bfgGameReporting sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgGameReporting();
		}
		return z_sharedInstance;
	}

	/**
	 * Hashtable rejects nulls, so a null value such as a null level name throws
	 * NullPointerException before anything is logged.
	 */
	private void logEvent(String name, String key, String value)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put(key, value);
		bfgReporting.sharedInstance().logEvent(name, parameters);
	}

	public void logGameCompleted()
	{
		bfgReporting.sharedInstance().logEvent("GameCompleted");
	}

	public void logPurchaseSuccessful()
	{
		bfgReporting.sharedInstance().logEvent("PurchaseSuccessful");
	}

	/**
	 * Same event name as the no-argument overload, which sends no parameters; this one adds the
	 * "productId" entry.
	 */
	public void logPurchaseSuccessful(String productId)
	{
		logEvent("PurchaseSuccessful", "productId", productId);
	}

	public void logPurchaseMainMenuShown()
	{
		bfgReporting.sharedInstance().logEvent("PurchaseMainMenuShown");
	}

	public void logPurchasePayWallShown(String where)
	{
		logEvent("PurchasePayWallShown", "where", where);
	}

	public void logRateMainMenuCanceled()
	{
		bfgReporting.sharedInstance().logEvent("RateMainMenuCanceled");
	}

	public void logTellAFriendTapped()
	{
		bfgReporting.sharedInstance().logEvent("TellAFriendTapped");
	}

	public void logOptionsShown()
	{
		bfgReporting.sharedInstance().logEvent("OptionsShown");
	}

	public void logMainMenuShown()
	{
		bfgReporting.sharedInstance().logEvent("MainMenuShown");
	}

	public void logMiniGameStart(String levelName)
	{
		logEvent("MiniGameStart", "level", levelName);
	}

	public void logMiniGameFinished(String levelName)
	{
		logEvent("MiniGameFinished", "level", levelName);
	}

	public void logMiniGameSkipped(String levelName)
	{
		logEvent("MiniGameSkipped", "level", levelName);
	}

	public void logLevelStart(String levelName)
	{
		logEvent("LevelStart", "level", levelName);
	}

	public void logLevelFinished(String levelName)
	{
		logEvent("LevelFinished", "level", levelName);
	}
}
