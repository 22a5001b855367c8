/*
 * Loads weekly deals once, when the object is constructed, from the "weekly_specials" setting or
 * else a default JSON file. Deals whose URL came out null are dropped, so getActiveDeal only ever
 * returns deals that carry a URL.
 */
package com.telvator.bfglib;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgpromodashboardWeeklyDealManager {
	Vector<bfgpromodashboardWeeklyDeal> deals;
	
	public bfgpromodashboardWeeklyDealManager()
	{
		loadDeals();
	}
	
	private boolean loadDeals() {
		deals = new Vector<bfgpromodashboardWeeklyDeal>();

		Hashtable<String, Object> dict = (Hashtable<String, Object>)bfgSettings.get("weekly_specials");
		if( dict == null )
		{
			dict = bfgIconManager.sharedInstance().loadJSONUseDefaultOnException(bfgpromodashboardWeeklyDeal.BFG_DEFAULT_SPECIAL_FILENAME);
		}
		
		// Each top-level key names one deal and is passed in as that deal's fallback symbolic
		// name.
		if( dict != null && dict.size() > 0 )
		{
			bfgpromodashboardWeeklyDeal special = null;
			Set<String> setKeys = dict.keySet();
			Iterator<String> iterator = setKeys.iterator();
			while( iterator.hasNext() )
			{
				String strKey = iterator.next();
				Object value = dict.get(strKey);
				special = new bfgpromodashboardWeeklyDeal().initFromDictionary((Hashtable<String, Object>)value, strKey);
				if( special.url != null )
					deals.add(special);
			}
		}
		
		return (deals.size() > 0);
	}
	
	/**
	 * Returns the first dated deal whose start and end strictly surround the current time;
	 * Hashtable order is unspecified, so among overlapping deals the one chosen is not fixed.
	 * Deals named "default" are never date-matched; when nothing matches, the last one seen is
	 * returned, or null if there is none.
	 */
	public bfgpromodashboardWeeklyDeal getActiveDeal()
	{
		Date today = new Date();
		bfgpromodashboardWeeklyDeal deal = null, defaultdeal = null;
		Iterator<bfgpromodashboardWeeklyDeal> dealIterator = deals.iterator();
		while( dealIterator.hasNext() )
		{
			deal = dealIterator.next();
			if( deal.symbolicname.compareTo("default") == 0 )
			{
				defaultdeal = deal;
			}
			else if( deal.start == null ||
				deal.end == null )
			{	
				continue;
			}
			else
			{
				Date start = deal.start;
				Date end = deal.end;
			
				if( today.compareTo(start) > 0 && today.compareTo(end) < 0 )
				{
					return deal;
				}
			}
		}
		
		return defaultdeal;
	}
}
