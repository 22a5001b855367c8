/*
 * Serves as the single package consumer for ad content, stored under a ".ads" subdirectory of the
 * base package path. When the package is updated, it posts BFG_NOTIFICATION_ADS_UPDATED through
 * the shared notification center if one exists. getActiveFiles reads ads.json and returns that
 * name plus every image value found under each ad's images table.
 */
package com.telvator.bfglib;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgAdManager extends bfgPackageConsumer
{
	private static bfgAdManager z_sharedInstance = null; // singleton

	public static final String BFG_NOTIFICATION_ADS_UPDATED = "BFG_NOTIFICATION_ADS_UPDATED";
	public static final String BFGADS_FILENAME_RULES_JSON = "ads.json";

	
	public static void initialize()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgAdManager();
	}

	
	/**
	 * Clears the instance unconditionally; a later initialize creates a fresh one.
	 */
	public static void destroy()
	{
		z_sharedInstance = null;
	}


	public static bfgAdManager sharedInstance()
	{
		return z_sharedInstance;
	}


	@Override
	public String getPackagePath()
	{
		String result = null;
		// A null base path yields null rather than a relative ".ads" path.
		String basepath = super.getPackagePath();
		if (basepath != null)
		{
			File adsdir = new File(basepath, ".ads");
			result = adsdir.toString();
		}
		return result;
	} //getPackagePath
	
	
	@Override
	public void updated()
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null)
		{
			// A zero delay means observers run on this thread before updated returns.
			nc.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_ADS_UPDATED, null), 0L);
		}
	} //updated
	
	
	@Override
	public Vector<String> getActiveFiles()
	{
		Vector<String> activeFiles = null;

		Hashtable<String,Object> adFiles = loadJSONUseDefaultOnException(BFGADS_FILENAME_RULES_JSON);

		if (adFiles != null)
		{
			activeFiles = new Vector<String>();
			activeFiles.add(BFGADS_FILENAME_RULES_JSON);

			// Expects a top-level "ads" table whose values are tables that each hold an "images"
			// table; a missing key leaves a null whose keySet call throws. For
			// {"ads":{"a":{"images":{"small":"a1.png"}}}} the result is ["ads.json", "a1.png"].
			Hashtable<String,Object> adsList = (Hashtable<String,Object>)adFiles.get("ads");
			Set<String> setKeys = adsList.keySet();
	        String strKey;
	        for (Iterator<String> i = setKeys.iterator(); i.hasNext();)
	        {
	        	strKey = i.next();
	        	Hashtable<String,Object> images = (Hashtable<String,Object>)((Hashtable<String,Object>)adsList.get(strKey)).get("images");
				Set<String> setImageKeys = images.keySet();
		        String strImageKey;
		        for (Iterator<String> imageIterator = setImageKeys.iterator(); imageIterator.hasNext();)
		        {
		        	strImageKey = imageIterator.next();
		        	Object objImageValue = images.get(strImageKey);
		        	// Values are added through toString, in hashtable order, and an image shared
		        	// by several ads appears once per ad.
		        	activeFiles.add(objImageValue.toString());
		        }
	        }
		}
		return activeFiles;
	} //getActiveFiles
	
	
} //bfgAdManager
