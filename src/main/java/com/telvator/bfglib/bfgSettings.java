package com.telvator.bfglib;

import android.content.Context;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/*!
 *  bfgSettings:  Class to manage settings and persisting values in an application.
 * 
 * 
 */
public class bfgSettings
{
	private static final String TAG = "bfgSettings";
	
	/**
	 * The single instance behind every static accessor. Before initialize() or after destroy() it
	 * is null, so getters return their defaults and set(), write() and loadDefaultFile() do
	 * nothing.
	 */
	private static bfgSettings sharedInstance = null;
	/**
	 * Holds values as parsed from JSON or preferences: strings, numbers, booleans, Vector and
	 * Hashtable. Hashtable accepts no null keys or values, which is why set() removes a key
	 * instead of storing null.
	 */
	private Hashtable<String, Object> settings = null;
	
	// Static Constants
	/** Notification posted when a setting value is set */
	public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED";

	// Argument names for bfgSettings.set()
	/** Key to store the Amazon IAP user id */
	public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";
	/** Flag to mark customer as subscribed to the BFG newsletter */
    public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";
    
	// Keys for settings.json
    /** Key to store the Apple application id */
    public static final String BFG_SETTING_APPLE_APP_ID = "app_id";
    /**
     * Key to store the application starting package version.  This consists of the 
     * version of the package upon first install.
     */
    public static final String BFG_SETTING_STARTUP_PACKAGE_VER = "package_version";
    /** Key to store the MID */
    public static final String BFG_SETTING_MID = "MID";
    /** Key to store the iap default product id for purchasing */
    public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";
    /** Key to store a unique id for the current session of play */
    public static final String BFG_SETTING_SESSION_ID = "session_id";
    /** Key prefix to store an accumulated time spent in play */
    public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";
    /** Setting that stores the system time when a user started the current session of play */
    public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";
	/** Key to store the BFG server domain to access */
	public static final String BFG_SETTING_SERVER = "server_domain";
	/** Key to store ad url */
    public static final String BFG_SETTING_AD_URL = "ad_url";
    /** Key to store game icon url */
    public static final String BFG_SETTING_ICON_URL = "icon_url";
    /** Key to store game rating url */
    public static final String BFG_SETTING_RATING_URL = "rating_url";
    /** Key to store the review url for the BFG store */
    public static final String BFG_SETTING_REVIEW_URL = "review_url";
    /** Key to store the store that this application is for */
    public static final String BFG_SETTING_APP_STORE = "app_store";
    /**
     * Key to store the notification prompts setting.
     */
    public final static String BFG_SETTING_NOTIFICATION_PROMPTS = "prompts";
    /**
     * Key to store the setting of browser weekly specials capability.
     */
    public final static String BFG_SETTING_WEEKLY_SPECIALS = "weekly_specials";
    /**
     * Clear text BFGUDID.
     */
    public final static String BFG_SETTING_BFGUDID = "bfgUDID";
	
	
	/* PromoDashboard Settings Keys */
    /** String key for dashboard show after this many runs */
    public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";
    /** String key for dashboard active status */
    public static final String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";
    /** String key for dashboard skin status */
    public static final String BFGPROMODASHBOARD_SETTING_SKINNED = "dashboard_skinned";
    /** String key for dashboard timeout status */
    public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT = "dashboard_timeout";
    /** String key bfgPromoDashboard size value */
    public static final String BFGPROMODASHBOARD_SETTING_DISPLAY_TYPE = "dashboard_display_type";
   
	
	/*! 
	 * NSNotification receiver for the ("bfg_app_pause", "bfg_app_stop") notifications.
	 * Causes the pending settings to be persisted.
	 */
	public void notificationResignation(NSNotification notification)
	{
		// Saves the whole table on pause or stop, so values set since the last write() survive the
		// process being killed.
		write();
	}
    
	/*!
	 * Call once at startup application
	 */
	public static void initialize()
	{
		// Repeated calls do nothing, so the table loaded the first time is kept.
		if (sharedInstance == null)
		{
			sharedInstance = new bfgSettings();
			if (sharedInstance != null)
			{
				// The empty table must exist before loadFromPrefs(), which passes it to
				// readFromPrefs and replaces it with the result.
				sharedInstance.settings = new Hashtable<String, Object>();
				sharedInstance.loadFromPrefs();
				
				// The receiver is named by a string, so renaming notificationResignation breaks
				// both registrations without a compile error.
				NSNotificationCenter.defaultCenter().addObserver(sharedInstance, "notificationResignation", "bfg_app_pause", null);
				NSNotificationCenter.defaultCenter().addObserver(sharedInstance, "notificationResignation", "bfg_app_stop", null); 
			}
		}
	}
  
	/*!
	 * Call once at application shutdown
	 */
	public static void destroy()
	{
	    if (sharedInstance != null)
	    {
	        // Deregister before dropping the instance so later pause or stop notifications no
	        // longer reach it. destroy() does not write, so changes made since the last write()
	        // are not saved here.
	        NSNotificationCenter.defaultCenter().removeObserver(sharedInstance);
	        sharedInstance = null;
	    }
	}
	
	
	/*! 
	 * Get the shared bfgSettings instance.  The instance should be used for all the the settings
	 * calls.
	 */
	private static bfgSettings getSharedInstance()
	{
		// Null before initialize() and after destroy(); every caller checks for it.
		return sharedInstance;
	}
	
	
	/*!
	 * Loads a file with default settings.  If values already exist, they are not overwritten.  Only
	 * values that do not exist are inserted into the dictionary.
	 */
	public static void loadDefaultFile(String filepath)
	{
		bfgSettings settings = bfgSettings.getSharedInstance();
		if (settings != null)
		{
			// Defaults only fill keys that are missing, so calling this again is harmless.
			settings.loadDefaults(filepath);
		}
	}
	
	
	/*! 
	 * Persist all setting values to disk.
	 */
	public static void write()
	{
		bfgSettings settings = bfgSettings.getSharedInstance();
		if (settings != null)
		{
			settings.saveToPrefs();
		}
	}
	
	
	/*! 
	 * Set a setting value with a specified key.  If an existing key already exists, it will be
	 * replaced by the value parameter.  If the value is nil, the existing item for the key will
	 * be removed.
	 */
	public static void set(String key, Object value)
	{
		bfgSettings settings = getSharedInstance();
		if (settings != null)
		{
			// A null value removes the key, because Hashtable cannot store null.
			if (value != null)
			{
				settings.settings.put(key, value);
			}
			else
			{
				settings.settings.remove(key);
			}
			
			// Observers always get "key". "value" appears only when one was stored, so a missing
			// "value" means the key was removed.
			Hashtable<String, Object> dictionary = new Hashtable<String, Object>();
			dictionary.put("key", key);
			if (value != null)
			{
				dictionary.put("value", value);
			}
			
			// Notify observers of the changed setting
			NSNotification msg = NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, dictionary);
			// Observers are told of the change, but nothing is persisted until write() runs.
			if (NSNotificationCenter.defaultCenter() != null)
			{
				NSNotificationCenter.defaultCenter().postNotification(msg, 0);
			}
		}
	}
	
	
	/*! 
	 * Generic method to get the setting for a key.  This always returns an object that can be
	 * cast to the expected return type.  This will return null if the key does not exist.
	 */
	public static Object get(String key)
	{
		bfgSettings settings = getSharedInstance();
		Object result = null;
		if (settings != null)
		{
			// A null key throws NullPointerException from Hashtable.get.
			result = settings.settings.get(key);
		}
		return result;
	}

	
	/*! 
	 * Generic method to get the setting for a key with a default.  This always returns an object that can
	 * be cast to the expected return type.
	 */
	public static Object get(String key, Object withDefault)
	{
		bfgSettings settings = getSharedInstance();
		Object result = null;
		if (settings != null)
		{
			result = settings.settings.get(key);
		}
		if (result != null)
		{
			return result;
		}
		else
		{
			return withDefault;
		}
	}
	
	
	/**
	 * A numeric string is parsed; any Number is truncated, so 3.9 gives 3. A string that is not an
	 * integer throws NumberFormatException. The default is used only for a missing key or a value
	 * of another type.
	 */
	public static int getInteger(String key, int withDefault)
	{
		int iResult = withDefault;
		Object pResult = get(key);

		if (pResult instanceof String)
		{
			iResult = Integer.valueOf((String)pResult);
		}
		else if (pResult instanceof Number)
		{
			iResult = ((Number)pResult).intValue();
		}
		return iResult;
	}
	
    /**
     * Same rules as getInteger, widened to long: "42" gives 42, and 7.8 gives 7.
     */
    public static long getLong(String key, long withDefault)
    {
        long lResult = withDefault;
        Object pResult = get(key);

        if (pResult instanceof String)
        {
            lResult = Long.valueOf((String)pResult);
        }
        else if (pResult instanceof Number)
        {
            lResult = ((Number)pResult).longValue();
        }
        return lResult;
    }
	
	/*! 
	 * Generic method to get the setting for a key.  This always returns an object that can be
     * cast to the expected return type.  This will return the withDefault parameter if the key does not exist.
	 */
	public static String getString(String key, String withDefault)
	{
		String strResult = withDefault;
		Object pResult = get(key);
		
		// Any stored value is converted with toString(), so Boolean.TRUE gives "true" and a Vector
		// gives its list text.
		if (pResult != null)
		{
			strResult = pResult.toString();
		}
		

		return strResult;
	}

	/*!
	 * Return a bool value inside this dictionary
	 * 
	 * If the involved setting value is not a <B>bool</B>, the default value is returned.
	 */
	public static boolean getBoolean(String key, boolean withDefault)
	{
		bfgSettings settings = bfgSettings.getSharedInstance();
		if (settings != null)
		{
			return bfgUtils.readBooleanFromDictionary(settings.settings, key, withDefault);
		}
		else
		{
			return withDefault;
		}
	}
	
	
	/*!
	 * Return a double value inside this dictionary
	 * 
	 * If the involved setting value is neither a number nor a numeric string, the default value is returned.
	 */
	public static double getDouble(String key, double withDefault)
	{
		double dResult = withDefault;
		Object pResult = get(key);

		// A string that does not parse as a double throws NumberFormatException instead of
		// returning the default.
		if (pResult instanceof String)
		{
			// Magic here to handle the implicit conversion of result "1" to double.
			dResult = Double.valueOf((String)pResult);
		}
		else if (pResult instanceof Number)
		{
			dResult = ((Number)pResult).doubleValue();
		}
		return dResult;
	}
	
	
	/*!
	 * Return an array of String values for a key
	 * 
	 * If the involved setting value is not an <B>array</B>, the default value is returned.
	 * 
	 * Note:  This method specifically returns an array of <B>String</B> objects.
	 */
	public static Vector<String> getStringVector(String key, Vector<String> withDefault)
	{
		Vector<String> result = withDefault;
		Object pResult = get(key);

		// Only the container type is checked, not its elements, so a vector of tables also passes
		// through here.
		if (pResult instanceof Vector<?>)
		{
			result = (Vector<String>)pResult;
		}

		return result;
	}
	
	
	/*!
	 * Return an array of Hashtable values for a key
	 * 
	 * If the involved setting value is not an <B>array</B>, the default value is returned.
	 * 
	 * Note:  This method specifically returns an array of <B>Hashtable</B> objects.
	 */
	public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> withDefault)
	{
		Vector<Hashtable<String, Object>> result = withDefault;
		Object pResult = get(key);

		if (pResult instanceof Vector<?>)
		{
			Vector<Object> vctObjects = (Vector<Object>)pResult;
			// An empty vector returns the default, and only the first element decides the type.
			if (vctObjects.size() > 0)
			{
				Object obj = vctObjects.elementAt(0);
				if (obj instanceof Hashtable<?, ?>)
				{
					result = (Vector<Hashtable<String, Object>>)pResult;
				}
			}
		}

		return result;
	}

	
	/* ---------------------------------------------------------------------
	 * ---------------------------------------------------------------------
	 * Private:  Settings loading and persisting to preferences.
	 * 
	 * ---------------------------------------------------------------------
	 * ---------------------------------------------------------------------
	 */
	private void loadDefaults(String initfile)
	{
		String s = bfgUtils.fullPathFromBundle(initfile);
		byte[] data = null;

		try
		{
			data = bfgUtils.dataWithContentsOfFile(s);
			if (data != null)
			{
        		// A null table argument makes readFromJSON build a new one, or return null if the
        		// text parses as neither object nor array.
        		Hashtable<String, Object> defaults = bfgSettings.readFromJSON(new String(data, "UTF-8"), null);
        		if (defaults != null)
        		{
        			// With no table yet, the defaults table itself becomes the settings table.
        			if (settings == null)
        			{
        				settings = defaults;
        			}
        			else
        			{
					    // Run through the defaults and see which values are included in the settings.
					    // If not already present, then include the default in the settings file.
	    		        Set<String> setKeys = defaults.keySet();
	    		        Iterator<String> itValues = setKeys.iterator();
	    		        while (itValues.hasNext() == true)
	    		        {
	    		            String  strKey = itValues.next();
	    		            Object  objValue = defaults.get(strKey);
	    		            
	    		            // Values already present, including those read from preferences, take
	    		            // precedence. A nested table is not merged; the whole existing value
	    		            // is kept.
	    		            if (settings.get(strKey) == null)
	    		            {
	    		                settings.put(strKey, objValue);
	    		            }
	    		        }
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	
	private void loadFromPrefs()
	{
		Context context = bfgManager.getBaseContext();
		// The current table is passed in, and the returned table replaces it.
		settings = bfgUtils.readFromPrefs(context, BFGLIB_PREFERENCES, settings);
	}

	private void saveToPrefs()
	{
		Context context = bfgManager.getBaseContext();
		// Writes the whole table, not only the keys changed since the last write.
		bfgUtils.writeToPrefs(context, BFGLIB_PREFERENCES, settings);
	}
	
	/**
	 * Preferences name the saved values live under. Changing it leaves previously saved settings
	 * unread.
	 */
	private static final String BFGLIB_PREFERENCES = "bfglib_settings";
	
	/* ---------------------------------------------------------------------
	 * ---------------------------------------------------------------------
	 * Public:  JSON File loading and saving.
	 * 
	 * ---------------------------------------------------------------------
	 * ---------------------------------------------------------------------
	 */
	private static Hashtable<String, Object> parseJSONObject(JSONObject jsonRoot, Hashtable<String, Object> inTable)
	{
		// When inTable is given, parsed keys are merged into it and overwrite equal keys;
		// otherwise a new table is built.
		Hashtable<String, Object>   retVal = inTable;
		JSONArray				    jsonArray;
		
		if (retVal == null)
		{
			retVal = new Hashtable<String, Object>();
		}
	
		try
		{
	        Iterator<String> itValues = jsonRoot.keys();
	        while (itValues.hasNext() == true)
	        {
	            Object  objValue = itValues.next();
	            if (objValue instanceof String)
	            {
	                String              strKey = (String)objValue;
	                
	                objValue = jsonRoot.get(strKey);
	                if (objValue instanceof JSONArray)
	                {
	                	Object						objUnknown;
	                	int							iCount;
	                	
		                jsonArray = (JSONArray)objValue;
		                // An array can contain an array of strings or an array of objects.
		                // Inspect the first item in the array to determine which
		                // Array 'type' to return.  If the array is empty then
		                // an empty array is stored.
	                	iCount = jsonArray.length();
		                Vector<Object>  arrayObjects = new Vector<Object>();
		                // The first element decides the element type. ["a", 1] becomes ["a", "1"].
		                // If the first element is a number, boolean, null or nested array, an
		                // empty vector is stored.
		                if (iCount > 0)
		                {
		                	objUnknown = jsonArray.get(0);
		                	if (objUnknown instanceof String)
		                	{
		                		for (int i = 0; i < iCount; i++)
		                		{
		                			arrayObjects.add(jsonArray.get(i).toString());
		                		}
		                	}
		                	else if (objUnknown instanceof JSONObject)
		                	{
		                		// Every element is cast to JSONObject. A later non-object element
		                		// throws, and the outer catch stops parsing the rest of this
		                		// object's keys.
		                		for (int i = 0; i < iCount; i++)
		                		{
		                			objValue = jsonArray.get(i);
				                	arrayObjects.add(bfgSettings.parseJSONObject((JSONObject)objValue, null));
		                		}
		                	}
		                }
	                    retVal.put(strKey, arrayObjects);
	                }
	                else if (objValue instanceof JSONObject)
	                {
	                    // Nested objects become Hashtables, so writeJSONObject can turn them back
	                    // into objects.
	                    objValue = bfgSettings.parseJSONObject((JSONObject)objValue, null);
	                    if (objValue != null)
	                    {
	                        if (objValue instanceof Hashtable)
	                        {
	                            retVal.put(strKey, objValue);
	                        }
	                    }
	                }
	                else
	                {
	                    // Scalars are stored as org.json returns them: String, Boolean, Integer,
	                    // Long or Double. A JSON null is stored as JSONObject.NULL, not dropped.
	                    retVal.put(strKey, objValue);
	                }
	            }
	        }
		}
		catch (Exception e)
		{
		}
		// After an exception, the keys parsed so far are returned.
		return retVal;
	}

	
	public static Hashtable<String, Object> readFromJSON(String strJson, Hashtable<String, Object> inTable)
	{
		// Returns inTable unchanged for null text or text that parses as neither an object nor an
		// array.
		Hashtable<String, Object>   retVal = inTable;
		JSONObject						jsonRoot = null;
		
		if (strJson != null)
		{
			try
			{
				jsonRoot = new JSONObject(strJson);
				// jsonRoot stays null only if the object constructor threw, and only then is the
				// array form tried.
				retVal = bfgSettings.parseJSONObject(jsonRoot, retVal);
			}
			catch (Exception e)
			{
			}
			
			// It there was an exception trying to create a JSONObject
			// then try creating a JSONArray and use a fabricated object
			// instance for the array.
			if (jsonRoot == null)
			{
				try
				{
					JSONArray		jsonArray = new JSONArray(strJson);
					jsonRoot = new JSONObject();
					// A top-level array is stored under "unnamed-array". For example, ["a","b"]
					// yields {"unnamed-array": ["a","b"]}.
					jsonRoot.put("unnamed-array", jsonArray);
					retVal = bfgSettings.parseJSONObject(jsonRoot, retVal);
				}
				catch (Exception e)
				{
				}
			}
		}
		return retVal;
	}

	
	/**
	 * Mirrors parseJSONObject. A vector whose first element is neither String nor Hashtable is
	 * left out of the output, and an empty vector is written as [].
	 */
	private static JSONObject writeJSONObject(Hashtable<String, Object> table)
	{
		JSONObject				jsonRoot;
		
		jsonRoot = new JSONObject();
		try
		{
	        Set<String> setKeys = table.keySet();
	        Iterator<String> itValues = setKeys.iterator();
	        while (itValues.hasNext() == true)
	        {
	            String			strKey = itValues.next();
	            Object			objValue = table.get(strKey);
	            
	            if (objValue instanceof Hashtable)
	            {
	                JSONObject          objJson;
	                
	                objJson = bfgSettings.writeJSONObject((Hashtable<String, Object>)objValue);
	                jsonRoot.put(strKey, objJson);
	            }
	            else if (objValue instanceof Vector<?>)
	            {
	            	Vector<Object>		arrayUnknown;
	            	Object				objUnknown;
	            	
	            	arrayUnknown = (Vector<Object>)objValue;
	            	if (arrayUnknown.size() > 0)
	            	{
	            		objUnknown = arrayUnknown.elementAt(0);
	            		if (objUnknown instanceof String)
	            		{
	            			Vector<String>      arrayStrings = (Vector<String>)objValue;
	            			JSONArray			jsonArray = new JSONArray();
	            			
	            			for (int i=0; i<arrayStrings.size(); i++)
	            			{
	            				objValue = arrayStrings.elementAt(i);
	            				jsonArray.put(objValue);
	            			}
	            			jsonRoot.put(strKey, jsonArray);
	            		}
	            		else if (objUnknown instanceof Hashtable)
	            		{
	            			Vector<Hashtable<String, Object>>	arrayTables = (Vector<Hashtable<String, Object>>)objValue;
	            			JSONArray							jsonArray = new JSONArray();
	            			
	            			for (int i=0; i<arrayTables.size(); i++)
	            			{
	            				Hashtable<String, Object>			objTable;
	            				JSONObject							objJson;
	            				
	            				objTable = arrayTables.elementAt(i);
	            				objJson = bfgSettings.writeJSONObject(objTable);
	            				jsonArray.put(objJson);
	            			}
	            			jsonRoot.put(strKey, jsonArray);
	            		}
	            	}
	            	else
	            	{
	            		// Both a string and dictionary vector are empty, so we need to use some additional
	            		// logic to store the array, but empty array.  For this simple case, use a JSONArray
	            		// because it doesn't matter for an empty case.
	        			JSONArray jsonArray = new JSONArray();
	        			jsonRoot.put(strKey, jsonArray);
	            	}
	            }
	            else 
	            {
	                // Other values go in as-is. A NaN or infinite double makes put throw, which
	                // stops writing the remaining keys.
	                jsonRoot.put(strKey, objValue);
	            }
	        }
		}
		catch (Exception e)
		{
		}
		return jsonRoot;
	}
	
	
	/*!
	 * Write the contents of the dictionary to a JSON string.
	 * 
	 * @param table			The bfgSettings table to be writte to JSON.
	 * 
	 * @return Return a String with JSON text.
	 */
	public static String writeToJSON(Hashtable<String, Object> table)
	{
		JSONObject				jsonRoot;
		
		jsonRoot = bfgSettings.writeJSONObject(table);
		// Compact JSON with no indentation.
		return jsonRoot.toString();
	}
	
}
