package com.telvator.bfglib;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/*!
 * bfgStrings is a class for accessing string collections from a JSON file
 * of string data.
 * <p>
 * bfgStrings objects are a collection of multiple string files.
 * <p>
 * A bfgStrings file is simple JSON text with a particular set of rules.  First of all, the root level
 * of a bfgstrings file is a collection of dictionaries where the keys are strings
 * <br><code>{
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;"key1": {<I>dictionary1</I>},
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;"key2": {<I>dictionary2</I>},
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;"key3": {<I>dictionary3</I>}
 * <br>}</code>
 * <p>
 * Each of those dictionaries is a collection of language translations for a string
 * <br><code>"<I>dictionary</I>": { "de":"A german word", "en":"An english word", "jp":"A japanese word", ... }</code>
 * The key"s" for these dictionaries differentiate the languages for the string.
 * <p>
 * Beyond the structure of the file, an advanced facility is a simple replacement for
 * [space] with a space, so that leading and trailing blanks can be kept in a string.
 */
public class bfgStrings
{
	/**
	 * Returned in place of a missing string, e.g. "<string 'bfgsplash/x' not found>".
	 */
	private static final String kStringNotFoundFormat = "<string '%s' not found>";
	private static final String VAR_PCT_OFF = "VAR_PCT_OFF";
  
  private static final String TAG = "bfgStrings";
  
	/**
	 * Maps a registered file name (text before the first '.') to that file's table of string key,
	 * then language code, then text.
	 */
	private static Hashtable<String, Object> stringTables = null;

	/*!
	 * Free all of the string collections
	 */
	public static void destroy()
	{
		if (stringTables != null)
		{
			releaseStringFiles();
			stringTables = null;
		}
	}

	
	/*!
	 * String lookup key for a user's storefront and language.  This version will
	 * internally derive the current language being used for the user if it is possible
	 * <p>
	 * <B>Note: The language for the user is a method of the bfgUtils class.
	 */
	public static String stringFromKey(String key)
	{
		String result;

		if (stringTables == null)
		{
			result = String.format(kStringNotFoundFormat, key);
		}
		else
		{
		    String  language = bfgUtils.userPreferredLanguage();
		    
			// The two-argument form returns the not-found text, not null, for an unknown file or
			// key. So the English retry runs only when the key exists but lacks the language and
			// the mapped language, or when the key is malformed.
			result = stringFromKey(key, language);
            if (result == null)
            {
                // Fall back to English
                result = stringFromKey(key, "en");
            }
            if (result == null)
            {
                result = String.format(kStringNotFoundFormat, key);
            }
		}
		return result;
	}

	/*!
	 * String lookup key for a user's storefront and language.  This version will
	 * internally search the string tables using the 'language' parameter
	 * 
	 * @param key			The key to search for the localized string
	 * @param language		The language requested
	 * 
	 * @return The localized string, or nil if the requested string and specific language combination didn't match
	 */
	public static String stringFromKey(String key, String language)
	{
		String result;

		if (stringTables == null)
		{
			result = String.format(kStringNotFoundFormat, key);
		}
		else
		{
			// The key must be exactly "file/stringkey", e.g. "bfgsplash/newsletter_emailtitle".
			// Any other part count returns null, and split drops a trailing empty part, so
			// "bfgsplash/" also returns null.
			String[] keyComponents = key.split("[/]");
			if ((keyComponents.length > 2) || (keyComponents.length < 2))
			{
		        result = null;
	    	}
			else
			{
				Hashtable<String, Object> keydict = (Hashtable<String, Object>)stringTables.get(keyComponents[0]);
				if (keydict == null)
				{
					result = String.format(kStringNotFoundFormat, key);
				}
				else
				{
					Hashtable<String, Object> langdict = (Hashtable<String, Object>)keydict.get(keyComponents[1]);
					if (langdict == null)
					{
						result = String.format(kStringNotFoundFormat, key);
	    			}
					else
					{
						// The cast assumes text values; a number in the file throws
						// ClassCastException here.
						result = (String)langdict.get(language);

						if (result == null)
						{
						    // Fall back to the mapped language for the device.
						    String  mappedLanguage = bfgUtils.lookupMappedLanguage();
						    if (mappedLanguage != null)
						    {
						        result = (String)langdict.get(mappedLanguage);
						    }
						}
					}
				}
			}
		}
		return result;
	}

  /*!
     * Filename to load a localization strings file from.
     * 
     * @return TRUE	The localization file was loaded
     * @return FALSE	No file was loaded, or there was an error loading the file
     */
  public static boolean loadStringFile( String filename ) {
    boolean result = false;
    byte[] data = null;
    
    String  stringFilePath;
    String  pStringFile = null;

    try {         
      // Tries the bundle path first, then the bare name as given.
      stringFilePath = bfgUtils.fullPathFromBundle(filename);
      
      if( null != stringFilePath ) {
        data = bfgUtils.dataWithContentsOfFile(stringFilePath);
      }
      
      if( null == data ) {
        // This might be a load from the assets of an android lib application
        data = bfgUtils.dataWithContentsOfFile(filename);
      }
      
      if( null != data ) {
        // Convert the byte array into a string
        pStringFile = new String(data, "UTF-8");
      
        // The file is registered under the name before its first '.', not under the resolved path.
        result = loadStringFile(filename, pStringFile);
      }

    } catch (Exception e) {
      Log.d(TAG, "loadStringFile: Exception encountered loading file from assets folder: " + filename);  
    }
  
    return result;
  }

	/*!
	 * Load a localization strings file from a zip resource collection.
	 * 
	 * @return TRUE	The localization file was loaded
	 * @return FALSE	No file was loaded, or there was an error loading the file
	 */
	public static boolean loadStringFile(String name, ZipLoaderVM z_resources)
	{
		boolean result = false;

    if( null != z_resources ) {
      String  pStringFile;
  
      pStringFile = z_resources.fileAsText(name);
      if (pStringFile != null)
      {
        result = loadStringFile(name, pStringFile);
      }
      else
      {
        Log.d(TAG, "loadStringFile: Failed to load string file from ZipLoaderVM");
      }
    }

    return result;
	}

	/*!
	 * String representation of the string file.  The file is registered under the
	 * part of the name before the first '.'.
	 * 
	 * @return TRUE	The localization file was loaded
	 * @return FALSE	No file was loaded, or there was an error loading the file
	 */
	public static boolean loadStringFile(String name, String pStringFile)
	{
		boolean result = true;
		// "bfgsplash.bfgstrings" is registered as "bfgsplash"; a name with no '.' is used whole.
		String[] namepieces = name.split("[.]");
		String registeredname = namepieces[0];
		Hashtable<String, Object> newtable = bfgSettings.readFromJSON(pStringFile, null);
		
		// Runs before the null check because replaceConstSymbols returns null for null input.
		newtable = replaceConstSymbols(newtable);

		if (newtable != null)
		{
			if (stringTables == null)
			{
				// Created lazily outside any lock; only the insert below is synchronized.
				stringTables = new Hashtable<String, Object>(100);
			}

			synchronized (stringTables)
			{
				// The first file registered under a name wins. Loading it again keeps the old
				// table until releaseStringFile removes it.
				if (stringTables.get(registeredname) == null)
				{
					stringTables.put(registeredname, newtable);
				}
			}
		}
		else
		{
			result = false;
		}

		return result;
	}
	
	/**
	 * Replaces every "[space]" with a space, so "[space]Buy" becomes " Buy". Every top-level value
	 * must be a table of strings, or a ClassCastException is thrown.
	 */
	private static Hashtable<String, Object> replaceConstSymbols(Hashtable<String, Object> table)
	{
	    if (table == null)
	    {
	        return null;
	    }
	    // Construct a mutable table that we can edit
	    Hashtable<String, Object>	mutable_table = new Hashtable<String, Object>(table);
	    // Process each key, and check for the symbolic value.
        Set<String> keys = mutable_table.keySet();
        Iterator<String> iterStrings = keys.iterator();
        
        while( iterStrings.hasNext() ){
          Hashtable<String, Object> curString = (Hashtable<String, Object>)mutable_table.get( iterStrings.next() );

          Set<String> langkeys = curString.keySet();
          Iterator<String> iterLangs = langkeys.iterator();
          while( iterLangs.hasNext() ){
            String curKey = iterLangs.next();
            String objValue = (String) curString.get(curKey);
            
            if (objValue.indexOf("[space]") != -1)
            {
                String              langString = objValue;
                
                langString = langString.replace("[space]", " ");
                
                // Replacing the value of an existing key is not a structural change, so the
                // iterator over curString stays valid.
                curString.put(curKey, langString);
            }
          }
        }
  	    return mutable_table;
	}
	
	/*!
	 * Release all the string files that were loaded in.
	 * You should use this call for memory minded applications when the string files
	 * will no longer by utilized.
	 */
	public static void releaseStringFiles()
	{
		if (stringTables != null)
		{
			synchronized (stringTables)
			{
				// The map object is kept, so later lookups return the not-found text rather than
				// going through the null-table path.
				stringTables.clear();
			}
		}
	}
	
	/*!
	 * Release a particular string file by the name it was registered with.
	 * This name is the part of the file name before the first '.'.
	 * <p>
	 * You should use this call for memory minded applications when a particular 
	 * set of string files will no longer by utilized.
	 * 
	 * @param name	String file name to release.
	 */
	public static void releaseStringFile(String name)
	{
		if (stringTables != null)
		{
			synchronized (stringTables)
			{
				if (stringTables.get(name) != null)
				{
					stringTables.remove(name);
				}
			}
		}
	}
	
	
			
	/*!
	 * Localizes specific strings to use in bfgSplash dashboard.
	 */
	public static String getPercentOffLocalized(int savings)
	{
	    // 0 and values above 100 give "", 100 gives the sale_icon_100 text, and every other value,
	    // including a negative one, fills sale_icon_x.
	    String		amountString = "";
        DecimalFormat df = new DecimalFormat("#.#");
		
		if (savings == 0)
		{
			amountString = "";
		}
		else if (savings < 100)
		{
			String		language = bfgUtils.userPreferredLanguage();
			amountString = stringFromKey("bfgpromodashboard/sale_icon_x");

	        if( language.toLowerCase().contains("zh") ) {
	        	// Chinese shows the fraction of the price paid, in tenths: 30 off gives "7", and
	        	// 25 off gives "7.5".
	        	amountString = amountString.replace(VAR_PCT_OFF, df.format((100.0f - (float)savings)/10).replace("^0", ""));
	        } else {
                // Only the first placeholder is replaced: 30 gives "30". The token has no regex
                // metacharacters, so replaceFirst matches it literally.
                amountString = amountString.replaceFirst(VAR_PCT_OFF, String.valueOf(savings));
	        }
		}
		else if (savings == 100)
		{
			amountString = stringFromKey("bfgpromodashboard/sale_icon_100");
		}
		return amountString;
	}

}
