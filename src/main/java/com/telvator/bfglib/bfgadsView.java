/*
 * An ImageButton that shows one ad and handles taps on it. createFromAd builds a bfgadsViewBFG
 * only when the ad type is "bfg" and that type is listed in the allowed_ad_types setting;
 * otherwise it returns null. initWithAd stores the controller, orientation and ad and logs
 * reporting data. onClick either posts an "action:" URL as a notification or hands the store URL
 * to bfgManager.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import java.net.URI;
import java.util.Vector;

// ---------------------------------------------------------------------------------
public class bfgadsView extends ImageButton implements View.OnClickListener
{
	// ---------------------------------------------------------------------------------
	private final static String TAG = "bfgadsView";
	
	private bfgAdsController myAdController;
	public final bfgAdsController getmyAdController()
	{
		return this.myAdController;
	}
	public final void setmyAdController(bfgAdsController newMyAdController)
	{
		this.myAdController = newMyAdController;
	}
	
 	private bfgad myAd;	
	public final bfgad getmyAd()
	{
		return this.myAd;
	}
	public final void setmyAd(bfgad newMyAd)
	{
		this.myAd = newMyAd;
	}
	
	private int myAdOrientation;
	public final int getmyAdOrientation()
	{
		return this.myAdOrientation;
	}
	public final void setmyAdOrientation(int newMyAdOrientation)
	{
		this.myAdOrientation = newMyAdOrientation;
	}
	
	// ---------------------------------------------------------------------------------
    private static boolean stringInVector(Vector<String> v, String s)
    {
        boolean ret = false;
        int i = 0;
        // Exact string match by linear scan; a null vector or a null string gives false.
        if(v != null && s != null)
        {
	        for(; i < v.size(); ++i)
	        {
	            if(v.get(i).compareTo(s) == 0)
	            {
	                ret = true;
	                break;
	            }
	        }
        }
        return ret;
    }
    
	// ---------------------------------------------------------------------------------
	public bfgadsView(Context context) 
	{
		super(context);
	}
	
	// ---------------------------------------------------------------------------------
	public static bfgadsView createFromAd(bfgad ad, bfgAdsController controller, int orientation)
	{
	    bfgadsViewBFG adview = null;
	    
	    Vector<String> allowedVector = (Vector<String>) bfgSettings.get("allowed_ad_types", null);
	    
	    if(allowedVector == null)
	    {
	        // A missing setting becomes an empty list, so no type matches and createFromAd returns
	        // null.
	        allowedVector = new Vector<String>();
	    }
	    else if(allowedVector.size() == 0)
	    {
	    }
	    
		// Example: with allowed_ad_types ["bfg"] and an ad of type "bfg", a bfgadsViewBFG is built
		// on the controller's ad parent. Any other type, or "bfg" missing from the list, returns
		// null, which callers must check.
		if ( ad.getadtype().compareTo("bfg") == 0 && bfgadsView.stringInVector(allowedVector, ad.getadtype()))
	    {
	        adview = new bfgadsViewBFG(controller.getadParent());
	        adview.initWithAd(ad, controller, orientation);
	    }
		
	    return adview;
	}
	
	// ************************************************************************************
	public void initWithAd(bfgad ad, bfgAdsController controller, int orientation) 
	{
		this.myAdController    = controller;
	    
		// Calculate the current orientation as we will need this when it falls to the device to display the proper ad
		if(orientation == 0)
		{
			// An orientation of 0 means none was given, so the current device orientation is used
			// instead.
			this.myAdOrientation = bfgUtils.getDeviceOrientation();
		}
		else
		{
			this.myAdOrientation = orientation;
		}
		
		this.myAd = ad;
		
		// reporting
		bfgReporting.sharedInstance().logDataAppendUnique(30, ad.getbundleIdentifier());
		bfgReporting.sharedInstance().logDataIncrement(31);
	}

    private void adjustAdForView()
    {
    }	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		this.adjustAdForView();
	}
	@Override
	public void onClick(View v)
	{
		URI url = null;
		// Tapping an ad that has no store URL does nothing: no logging and no navigation.
		if (this.myAd.getappstoreUrl() != null)
        {
			// present launch url
			bfgReporting.sharedInstance().logEvent("adBanner_tapped");
			bfgReporting.sharedInstance().logDataAppend(32, this.myAd.getbundleIdentifier());
			
			bfgManager.sharedInstance().setSessionEndEvent("ad");
			
			try
			{
				// If URI can't parse the string, url stays null, and the raw string still goes to
				// navigateToURL below.
				url = new URI(this.myAd.getappstoreUrl());
			}			
			catch (Exception e)
			{
			}
			// "action:" urls are posted as a notification instead of being opened
			if (url != null && "action".equals(url.getScheme()))
	        {
	            // Example: "action:showMore" has scheme "action", so it is posted with "showMore"
	            // attached instead of navigating.
	            NSNotification msg = NSNotification.notificationWithName("BFGADS_NOTIFICATION_TAPACTION",url.getSchemeSpecificPart());
	            NSNotificationCenter.defaultCenter().postNotification(msg, 0);
	        }
	        else
	        {
				bfgManager.sharedInstance().navigateToURL(this.myAd.getappstoreUrl(), false);
	        }
        }
	}
	public boolean isLoaded()
	{
		// Always true; the view has no loading state of its own.
		return true;
	}
}
