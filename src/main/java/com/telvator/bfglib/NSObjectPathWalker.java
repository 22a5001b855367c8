package com.telvator.bfglib;

import java.util.Hashtable;

/*!
 * NSObjectPathWalker:  Walks a dictionary (as read from a JSON file) along a path of
 * keys separated by "/", e.g. "480" or "480/images".
 */
public class NSObjectPathWalker
{
	private Hashtable<String, Object> mDictionary;

	public static NSObjectPathWalker initWithDictionary(Hashtable<String, Object> dictionary)
	{
		NSObjectPathWalker walker = new NSObjectPathWalker();
		walker.mDictionary = dictionary;
		return walker;
	}

	/*!
	 * Returns the object the path leads to, or null when a step of the path is missing.
	 */
	public Object objectFromPath(String path)
	{
		// A null dictionary, or a step into a value that is not a table, gives null.
		Object current = mDictionary;
		// split takes the separator as a regular expression and drops trailing empty parts.
		String[] components = path.split(bfgConsts.kPathSeparator);
		for (int i = 0; i < components.length; i++)
		{
			if (!(current instanceof Hashtable<?, ?>))
			{
				return null;
			}
			current = ((Hashtable<?, ?>)current).get(components[i]);
		}
		return current;
	}
}
