/*
 * Keeps the ad rotation settings and the ads read from ads.json, and picks which ad to show next.
 * update swaps in empty collections and reads the rules. loadRules turns each ad entry into a
 * bfgad keyed by its rule name. createWeightList then expands those ads into a list of names for
 * weighted random picks, so it must run after loadRules. chooseAd reads weightlist and lastad, and
 * destroy tears down every ad and drops the collections.
 */
package com.telvator.bfglib;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

// ------------------------------------------------------------------------
// bfgadPackage
//
// contains all settings and banner information for a set of ads
// ------------------------------------------------------------------------


public class bfgadPackage
{	
	// ---------------------------------------------------------------------------------
	private final static String TAG = "bfgadPackage";

	
	
    /**
     * Key in ads of the ad last returned by chooseAd, or null after an empty pick; chooseAd uses
     * it to avoid the same ad twice in a row.
     */
    private String lastad;
	public String getlastad()
	{
		return this.lastad;
	}
	public void setlastad(String newLastad)
	{
		this.lastad = newLastad;
	}
    /**
     * Ads keyed by their name under "ads" in the rules; update rebuilds it from empty, while a
     * direct loadRules call adds or replaces entries.
     */
    private Hashtable<String, bfgad> ads;
	public Hashtable<String, bfgad> getads()
	{
		return this.ads;
	}
	public void setads(Hashtable<String, bfgad> newAds)
	{
		this.ads = newAds;
	}
    private int displayLength;
	public int getdisplayLength()
	{
		return this.displayLength;
	}
	public void setdisplayLength(int newDisplayLength)
	{
		this.displayLength = newDisplayLength;
	}
    private int timeBetweenAds;
	public int gettimeBetweenAds()
	{
		return this.timeBetweenAds;
	}
	public void settimeBetweenAds(int newTimeBetweenAds)
	{
		this.timeBetweenAds = newTimeBetweenAds;
	}
    /**
     * Read from the rules with a default of 1 and written into each ad entry's dictionary before
     * the bfgad is built, so every ad gets the package-wide value.
     */
    private int transitionTime;

    /**
     * Each eligible ad name repeated once per unit of weight, so a uniform random index into it
     * gives a weighted pick.
     */
    private Vector<String> weightlist;	
    private Vector<String> tags;
    
    private Random random = new Random();

	// ---------------------------------------------------------------------------------
	public bfgadPackage()
	{
		// Registers update as the handler for the ads-updated notification, then loads once right
		// away so a new package is usable without waiting for that notification.
		NSNotificationCenter.defaultCenter().addObserver(this,"update","BFG_NOTIFICATION_ADS_UPDATED",null);
		this.update(null);
	}
	public void destroy()
	{
		this.lastad = null;
        if (this.ads != null)
        {
	        List<bfgad> listAds = Collections.list(this.ads.elements());
	        
	        for (int i = 0; i < listAds.size();i++)
	        {
	        	bfgad ad = listAds.get(i);            
	            ad.destroy();
	        }
            this.ads.clear();
            this.ads = null;
        }
        if (this.tags != null)
        {
        	this.tags.clear();
            this.tags = null;
        }
        if (this.weightlist != null)
        {
        	this.weightlist.clear();
            this.weightlist = null;
        }
        this.random = null;
	}	

	// ---------------------------------------------------------------------------------
	/*
	 * Reloads the ad rules from ads.json,
	 * completely overwrites any ad information
	 */
	// ---------------------------------------------------------------------------------
	public void update(NSNotification notification)
	{
		Hashtable<String, Object> rules;
		// make a new list from scratch		
        this.tags = new Vector<String>();
        this.ads = new Hashtable<String, bfgad>();
        this.weightlist = new Vector<String>();
        rules = bfgAdManager.sharedInstance().loadJSONUseDefaultOnException("ads.json");
        // A null rules load leaves no ads and an empty weight list, so chooseAd returns null until
        // a later update succeeds.
        if (rules != null)
        {
	        this.loadRules(rules);
	        this.createWeightList();
        }
	}
	//--------------------------------------------------------------------------------------------------------------------
	/*
	 * this can be used to merge values from a rules dictionary
	 */
	public void loadRules(Hashtable<String, Object> rules)
	{
		// Missing keys fall back to 5, 1 and 1.
		this.displayLength = bfgUtils.readIntFromDictionary(rules,"display_length", 5);
		this.timeBetweenAds = bfgUtils.readIntFromDictionary(rules,"time_between_ads", 1);
		this.transitionTime = bfgUtils.readIntFromDictionary(rules,"transition_time", 1);
		Hashtable<String, Object> adList = (Hashtable<String, Object>)rules.get("ads");
		if (adList != null && adList.size() > 0)
        {
			Set<String> setKeys = adList.keySet();
			Iterator<String> iterator = setKeys.iterator();
	        while (iterator.hasNext()) 
	        {
		        String strKey = iterator.next();
		        Object objValue = adList.get(strKey);
		        if (objValue instanceof Hashtable<?,?>)
		        {
		        	// get obj as HashTable
		        	Hashtable<String, Object> theAd = (Hashtable<String, Object>)objValue;

		        	// This writes into the caller's rules dictionary itself, adding the package
		        	// transition time to each ad entry before initWithDictionary reads it.
		        	theAd.put("transition_time", this.transitionTime);
		            // add an ad object to the array
		            bfgad newad = new bfgad();
		            newad.initWithDictionary(theAd);		            
		            this.ads.put(strKey, newad);
		        }
	        }
        }
	}

	public void createWeightList()
	{
	    bfgad currentad;
	    Date date = new Date();
	    String name;
	    
	    // create weight list
	    this.weightlist = new Vector<String>();
	    
	    // add ads by weight
	    List<String> adnames = Collections.list(this.ads.keys());

	    // Only ads whose begin date is not after now and whose end date is not before now get
	    // entries; both bounds are inclusive and null means open. Ads of type "apple" are also
	    // left out. The date is taken once per build, so an ad that expires later stays in the
	    // list until it is rebuilt.
	    for (int index = 0; index < adnames.size(); index++)
	    {
	        currentad = this.ads.get(adnames.get(index));
	        
	        // make sure the ad is in the proper date range to be shown
            if ((currentad.getbeginDate() == null || currentad.getbeginDate().compareTo(date) <= 0) &&
                (currentad.getendDate() == null || currentad.getendDate().compareTo(date) >= 0) &&
                (currentad.getadtype().compareTo("apple") != 0))
            {
                // Weight 0 or less adds nothing, so such an ad is never chosen. Example: A with
                // weight 2 and B with weight 1 give [A, A, B], in Hashtable key order, so A is
                // picked two times in three.
                for (int counter = 0; counter < currentad.getweight(); counter++)
                {
                    name = adnames.get(index);
                    this.weightlist.add(name);
                }
            }
	    }
	}

	public bfgad chooseAd()
	{
		bfgad ad = null;
	    String chosenname;
	    // select the banner to show
	    if (this.weightlist == null || this.weightlist.size() == 0)
	    {
            this.lastad = null;
	    }
	    else
	    {
            chosenname = this.weightlist.elementAt(this.random.nextInt(this.weightlist.size()));
            
            // make sure we don't show the last banner, unless it is the only one available
            if (this.weightlist.size() != 1)
            {
	            // The redraw loop only runs when some entry differs from lastad, which ensures it
	            // ends. Example: in [A, A, B] with lastad A, A fills 2 of 3 slots, so draws repeat
	            // until B comes up. In [A, A] the count equals the size, so A is allowed again. A
	            // lastad not in the list counts 0, so the first draw stands.
	            if (this.lastad != null && Collections.frequency(this.weightlist, this.lastad) < this.weightlist.size())
	            {
	                while (chosenname.compareTo(this.lastad) == 0)
	                {
	                    chosenname = this.weightlist.elementAt(this.random.nextInt(this.weightlist.size()));
	                }
	            }
            }
            this.lastad = chosenname;
            ad = this.ads.get(chosenname);
	    }
	    return ad;
	}
}
