package com.telvator.bfglib;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/*!
 * bfgReporting:  Collects the events and numbered data points of a reporting session and sends
 * the closed session to the stats server.
 *
 * Data points are kept by their number: logData() sets a value, logDataIncrement() counts,
 * logDataAppend() adds to a list and logDataAppendUnique() adds to a list only once.
 */
public class bfgReporting implements bfgURLConnectionListener
{
	private static bfgReporting z_sharedInstance = null;

	/**
	 * Empty until beginLogSession reads the session id.
	 */
	private String mSessionId = "";
	private Vector<Hashtable<String, Object>> mEvents;
	private Hashtable<String, Object> mData;

	public static void initialize()
	{
		bfgReporting.sharedInstance();
	}

	public static void destroy()
	{
		z_sharedInstance = null;
	}

	public static synchronized bfgReporting sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgReporting();
			// Both containers exist from creation on. They are only replaced, never set to null.
			z_sharedInstance.mEvents = new Vector<Hashtable<String, Object>>();
			z_sharedInstance.mData = new Hashtable<String, Object>();
		}
		return z_sharedInstance;
	}

	/*!
	 * Starts the session of the current game session id.
	 */
	public synchronized void beginLogSession()
	{
		// Read once here, so a later change of the setting reaches only the next session.
		mSessionId = bfgSettings.getString(bfgSettings.BFG_SETTING_SESSION_ID, "");
	}

	/*!
	 * Closes the session and posts what it collected to the stats server.
	 */
	public synchronized void endLogSession()
	{
		Hashtable<String, Object> session = new Hashtable<String, Object>();
		session.put("session_id", mSessionId);
		session.put("events", mEvents);
		session.put("data", mData);
		String payload = bfgSettings.writeToJSON(session);

		// The JSON goes in after keyword replacement, so text in the payload that looks like a
		// keyword stays as it is.
		String body = bfgUtils.replaceURLKeywords(bfgConsts.BFGCONST_STATS_POST_BODY).replace(bfgConsts.VAR_PAYLOAD, payload);
		bfgURLConnection connection = new bfgURLConnection(bfgUtils.replaceURLKeywords(bfgConsts.BFGCONST_STATS_SERVER), this);
		connection.setHTTPBody(body);
		connection.start();

		// The collected data is dropped here whatever the server answers, since the listener
		// callbacks below ignore the result. The session id carries over.
		mEvents = new Vector<Hashtable<String, Object>>();
		mData = new Hashtable<String, Object>();
	}

	public void logEvent(String name)
	{
		logEvent(name, null);
	}

	public synchronized void logEvent(String name, Hashtable<String, String> parameters)
	{
		Hashtable<String, Object> event = new Hashtable<String, Object>();
		event.put("name", name);
		// Milliseconds since the epoch.
		event.put("time", new Date().getTime());
		if (parameters != null)
		{
			// A copy, so later changes to the caller's table don't alter the event.
			event.put("parameters", new Hashtable<String, Object>(parameters));
		}
		mEvents.add(event);
	}

	public synchronized void logData(int id, String value)
	{
		// Data is keyed by the id as a decimal string, e.g. 12 as "12". All four kinds share these
		// keys, so a value, count or list under one id replaces another kind.
		mData.put(String.valueOf(id), value);
	}

	public synchronized void logDataIncrement(int id)
	{
		Object count = mData.get(String.valueOf(id));
		// A missing count gives 1 and 4 gives 5. A value of another kind restarts the count at 1.
		mData.put(String.valueOf(id), (count instanceof Integer) ? (Integer)count + 1 : 1);
	}

	public void logDataAppend(int id, String value)
	{
		appendData(id, value, false);
	}

	public void logDataAppendUnique(int id, String value)
	{
		appendData(id, value, true);
	}

	private synchronized void appendData(int id, String value, boolean unique)
	{
		Object list = mData.get(String.valueOf(id));
		// A missing value, or one of another kind, is replaced by a new empty list.
		if (!(list instanceof Vector<?>))
		{
			list = new Vector<String>();
			mData.put(String.valueOf(id), list);
		}
		if (!unique || !((Vector<String>)list).contains(value))
		{
			((Vector<String>)list).add(value);
		}
	}

	public void connection(bfgURLConnectionInterface connection, int responseCode) {}

	public void connection(bfgURLConnectionInterface connection, byte[] data) {}

	public void connection(bfgURLConnectionInterface connection, String error) {}

	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {}
}
