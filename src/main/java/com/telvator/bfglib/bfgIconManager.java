package com.telvator.bfglib;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Package consumer for the game icons. Its files sit in the kIconsHiddenFolder subfolder of the
 * base package path.
 */
public class bfgIconManager extends bfgPackageConsumer
{
	private static bfgIconManager z_sharedInstance = null; // singleton

	public static final String BFG_NOTIFICATION_ICONS_UPDATED = "BFG_NOTIFICATION_ICONS_UPDATED";
	public static final String BFGICONS_FILENAME_JSON = "icons.json";


	public static void initialize()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgIconManager();
	}


	public static void destroy()
	{
		z_sharedInstance = null;
	}


	/**
	 * null before initialize and after destroy.
	 */
	public static bfgIconManager sharedInstance()
	{
		return z_sharedInstance;
	}


	@Override
	public String getPackagePath()
	{
		// null when the base package path is null.
		String result = null;
		String basepath = super.getPackagePath();
		if (basepath != null)
		{
			File iconsdir = new File(basepath, kIconsHiddenFolder);
			result = iconsdir.toString();
		}
		return result;
	} //getPackagePath


	@Override
	public void updated()
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null)
		{
			nc.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_ICONS_UPDATED, null), 0L);
		}
	} //updated


	/**
	 * The files the package must keep are icons.json with each game's "icon", then the weekly
	 * special file with each special's "icon". Gives null when neither file loads. Duplicates are
	 * kept.
	 */
	@Override
	public Vector<String> getActiveFiles()
	{
		Vector<String> activeFiles = null;

		// game icons
		Hashtable<String,Object> iconFiles = loadJSONUseDefaultIfKeyNonexistentOrEmpty(BFGICONS_FILENAME_JSON, "unnamed-array");
		if (iconFiles != null)
		{
			activeFiles = new Vector<String>();
			activeFiles.add(BFGICONS_FILENAME_JSON);

			Object objGames = iconFiles.get("unnamed-array");
			if (objGames instanceof Vector)
			{
				// Every array element must be a table, or the cast fails on get.
				Vector<Hashtable<String,Object>> games = (Vector<Hashtable<String,Object>>)objGames;
				for (int i = 0; i < games.size(); i++)
				{
					Object icon = games.get(i).get("icon");
					if (icon != null)
						activeFiles.add(icon.toString());
				}
			}
		}

		// weekly special icons
		Hashtable<String,Object> specialFiles = loadJSONUseDefaultOnException(bfgpromodashboardWeeklyDeal.BFG_DEFAULT_SPECIAL_FILENAME);
		if (specialFiles != null)
		{
			if (activeFiles == null)
				activeFiles = new Vector<String>();
			activeFiles.add(bfgpromodashboardWeeklyDeal.BFG_DEFAULT_SPECIAL_FILENAME);

			Set<String> setKeys = specialFiles.keySet();
			for (Iterator<String> i = setKeys.iterator(); i.hasNext();)
			{
				Object special = specialFiles.get(i.next());
				// Only top-level entries that are tables can name an icon; others are skipped.
				if (special instanceof Hashtable)
				{
					Object icon = ((Hashtable<String,Object>)special).get("icon");
					if (icon != null)
						activeFiles.add(icon.toString());
				}
			}
		}
		return activeFiles;
	} //getActiveFiles


} //bfgIconManager
