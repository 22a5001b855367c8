/*
 * Fills one weekly deal from a parsed settings dictionary, taking localized strings for the user's
 * language and a store URL chosen by screen class; initFromDictionary returns this so it can be
 * chained onto the constructor.
 */
package com.telvator.bfglib;

import android.util.Log;

import java.util.Date;
import java.util.Hashtable;

public class bfgpromodashboardWeeklyDeal {
	private static final String TAG = "bfgpromodashboardWeeklyDeal";
	
	public static final String BFG_DEFAULT_SPECIAL_FILENAME = "weeklyspecial.json";
	
	public String		symbolicname;
	public String 		title;
	public String		description;
	public int			savings;
	public String		icon;
	public String		url;
	public String gametitle = null;
	public Date			start;
	public Date			end;
	
	public bfgpromodashboardWeeklyDeal initFromDictionary(Hashtable<String, Object> initdict, String name)
	{
		Hashtable<String, Object> tempdict;
		String language = bfgUtils.userPreferredLanguage();
		
		// Localized maps are keyed by language code; the symbolic name has no English fallback and
		// uses the outer dictionary key instead.
		tempdict = (Hashtable<String, Object>)initdict.get("bundleIdentifier");
		if( tempdict != null )
			symbolicname = (String)tempdict.get(language);
		if( symbolicname == null )
			symbolicname = name;
	
		tempdict = (Hashtable<String, Object>)initdict.get("title");
		if( tempdict != null )
		{
			title = (String)tempdict.get(language);
			// Titles, like descriptions below, fall back to the "en" entry when the user's
			// language is missing.
			if( title == null )
				title = (String)tempdict.get("en");
		}
		
		try
		{
			// A missing or unparseable date leaves the field null, which keeps the deal out of
			// date matching.
			Object obj = initdict.get("start");
			if (obj != null)
				start = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(obj.toString());
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception occurred parsing start date for current weekly deal");
		}
		
		try
		{
			Object obj = initdict.get("end");
			if (obj != null)
				end = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(obj.toString());
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception occurred parsing end date for current weekly deal");
		}
	
		// Absent savings default to 0.
		savings = bfgUtils.readIntFromDictionary(initdict, "savings", 0);
	
		tempdict = (Hashtable<String, Object>)initdict.get("description");
		if( tempdict != null )
		{
			description = (String)tempdict.get(language);
			if( description == null )
				description = (String)tempdict.get("en");
		}
	
		// When hasMinimumResolution(1) passes, the "tablet" URL is read, otherwise the "phone"
		// one; a missing entry leaves url null.
		String s = "phone";
		if (bfgUtils.hasMinimumResolution(1))
			s = "tablet";
		Hashtable<String, Object> urldict = (Hashtable<String, Object>)initdict.get("appstore_url");
		if( urldict != null )
			url = (String)urldict.get(s);
		gametitle = (String)initdict.get("gametitle");
		icon = (String)initdict.get("icon");
		
		return this;
	}
}
