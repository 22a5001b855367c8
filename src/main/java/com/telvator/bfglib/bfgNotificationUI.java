package com.telvator.bfglib;

import android.app.AlertDialog;

import java.util.Vector;

/*!
 * bfgNotificationUI:  Shows the notification prompts that the startup settings stored in the
 * "prompts" setting, each as a plain alert, once the startup settings are updated.
 */
public class bfgNotificationUI
{
	private static bfgNotificationUI z_sharedInstance = null;

	public static void initialize()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgNotificationUI();
			// The handler is named by a string, so renaming notification_startup_settings_updated
			// needs this string changed too.
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated",
					bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null);
		}
	}

	public static void destroy()
	{
		if (z_sharedInstance != null)
		{
			// Unregistered before the instance is dropped, so it gets no further notifications.
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}
	}

	public void notification_startup_settings_updated(NSNotification notification)
	{
		Vector<String> prompts = bfgSettings.getStringVector(bfgSettings.BFG_SETTING_NOTIFICATION_PROMPTS, null);
		if (prompts != null)
		{
			// Shows one dialog per prompt, all at once. The OK button only dismisses.
			for (int i = 0; i < prompts.size(); i++)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(bfgManager.getParentViewController());
				builder.setMessage(prompts.elementAt(i));
				builder.setPositiveButton(bfgStrings.stringFromKey("bfgpromodashboard/ok"), null);
				builder.show();
			}
		}
	}
}
