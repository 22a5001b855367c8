package com.telvator.bfglib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class bfgSplash
{
	// Placeholders replaced in the newsletter email text
    static final String VAR_GAME_ID = "VAR_GAME_ID";
    /**
     * Placeholder tokens in the newsletter text. displayNewsletter replaces the same literal
     * values, so both must change together.
     */
    static final String VAR_UDID = "VAR_UDID";

	
	/*!
	 * Access to the bfgSplash resource file
	 */
	public static ZipLoaderVM resources()
	{
		// Loaded once and cached. If the zip fails to load, z_resources stays null, and each call
		// retries both the zip and the default settings file.
		if (z_resources == null)
		{
    	    String bundleFile = "bfgsplash_resources.zip";
            String name = bfgUtils.fullPathFromBundle(bundleFile);

            z_resources = ZipLoaderVM.initFromZipFile(name);
            if (z_resources != null)
            {
                // Load the bfgsplash string files
                bfgStrings.loadStringFile("bfgsplash.bfgstrings", z_resources);
            }
            else
            {
                // Couldn't load the bfgsplash resources
                Log.d(TAG, "Failed to load bfgSplash resources");
            }
		    
		    // Preload the default settings
		    bfgSettings.loadDefaultFile("bfg_default_settings.json");
		}
		return z_resources;
	}
	private static ZipLoaderVM z_resources;

	private final static String TAG = "bfgSplash";
	
	/*! 
	 * Set whether a user has successfully sent the newsletter email for further use in the application
	 */
	public static void setNewsletterSent(boolean sentState)
	{
		// Written at once because set() alone does not persist.
		bfgSettings.set(bfgSettings.BFGSETTING_NEWSLETTER_SENT, Boolean.valueOf(sentState));
		bfgSettings.write();
	}
	
	
	/*!
	 * Returns whether a user has sent the newsletter to BFG at any time in the past.
	 */
	public static boolean getNewsletterSent()
	{
		return bfgSettings.getBoolean(bfgSettings.BFGSETTING_NEWSLETTER_SENT, false);
	}
	
	
	/*!
	 * Display the newsletter email chooser.
	 */
	public static void displayNewsletter(Activity baseController)
	{
		bfgReporting.sharedInstance().logDataIncrement(28);
		
        String  caption;
        // Loads the bfgsplash string file first; otherwise the lookups below return "<string '...'
        // not found>".
        bfgSplash.resources();
        
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String to, text;
        
        caption = bfgStrings.stringFromKey("bfgsplash/newsletter_emailtitle");
        to = bfgStrings.stringFromKey("bfgsplash/newsletter_emailaddress");
        String bfgAppName = bfgUtils.lastPartOfBundleIdentifier();
        text = bfgStrings.stringFromKey("bfgsplash/newsletter_emailtext").replace("VAR_GAME_ID", bfgAppName);
        text = text.replace("VAR_UDID", bfgUtils.bfgUDID());
        
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, caption);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        // Request code 1001 comes back to baseController's onActivityResult.
        baseController.startActivityForResult( Intent.createChooser(emailIntent, "Send mail..."), 1001);
        
        bfgReporting.sharedInstance().logEvent("iSplash_email_shown");
        // Marked as sent when the chooser opens; the chooser's result is not checked here.
        setNewsletterSent(true);
	}
}
