package com.telvator.bfglib;

import java.util.UUID;

/*!
 * bfgUDIDManager:  Keeps the clear-text BFGUDID of this installation (made on the first run and
 * kept in the settings across runs), checks it with the UDID server and then posts
 * BFUDID_NOTIFICATION_UPDATED.
 */
public class bfgUDIDManager implements bfgURLConnectionListener
{
	public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";

	private static bfgUDIDManager z_sharedInstance = null;
	private bfgURLConnection mConnection;

	public static synchronized bfgUDIDManager sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgUDIDManager();
		}
		return z_sharedInstance;
	}

	public static void destroy()
	{
		if (z_sharedInstance != null)
		{
			// Cancelled so a pending check can't post after destroy.
			if (z_sharedInstance.mConnection != null)
			{
				z_sharedInstance.mConnection.cancelConnection();
				z_sharedInstance.mConnection = null;
			}
			z_sharedInstance = null;
		}
	}

	/*!
	 * Makes the BFGUDID if this installation has none yet, then checks it with the UDID server.
	 */
	public void updateBFGUDID()
	{
		if (bfgSettings.get(bfgSettings.BFG_SETTING_BFGUDID) == null)
		{
			// Written at once so the id stays the same across runs even if the check below never
			// finishes. The server URL carries it through VAR_UDID.
			bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, UUID.randomUUID().toString());
			bfgSettings.write();
		}

		mConnection = new bfgURLConnection(bfgUtils.replaceURLKeywords(bfgConsts.BFGCONST_UDID_SERVER), this);
		mConnection.start();
	}

	public void connection(bfgURLConnectionInterface connection, int responseCode) {}

	public void connection(bfgURLConnectionInterface connection, byte[] data) {}

	public void connection(bfgURLConnectionInterface connection, String error) {}

	/**
	 * Only a finished check posts the notification. The response data and errors are ignored.
	 */
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null)
		{
			nc.postNotification(NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, null), 0);
		}
	}
}
