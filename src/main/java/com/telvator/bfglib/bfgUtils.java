package com.telvator.bfglib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONObject;

/*!
 * bfgUtils:  Helpers shared by the whole library: the bundle (the application's assets),
 * images from zip resources and packages, URL keywords, persisting tables in preferences,
 * screen, application and file utilities.
 */
public class bfgUtils
{
	private static bfgUtils z_sharedInstance = null;

	/** Library version sent to the server through VAR_BFG_VER (formatted with VAR_BFG_VER_FMT) */
	private static final int kBFGLibVersion = 0x04010000;
	/** Date format of the dates in the data files (ads, weekly deals, icons) */
	private static final String kDateFormat = "yyyy-MM-dd HH:mm:ss";
	/** Branding table names, indexed by the screen resolution type */
	private static final String kResolutionNames[] = { "480", "600", "720", "800" };
	/** File name formats for ZipLoaderVM.findDeviceAppropriateName (basename, extension), in order of priority */
	private static final String kDeviceAppropriateFormats[] = { "%s.%s" };

	private SimpleDateFormat mDateFormatter;

	/*!
	 * Call once at startup application
	 */
	public static void initialize()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgUtils();
			// Locale.US keeps digits and field text the same under every device locale. The
			// formatter is shared, and a SimpleDateFormat must not be used from two threads at
			// once.
			z_sharedInstance.mDateFormatter = new SimpleDateFormat(kDateFormat, Locale.US);
		}
	}

	/*!
	 * Call once at application shutdown
	 */
	public static void destroy()
	{
		z_sharedInstance = null;
	}

	public static bfgUtils sharedInstance()
	{
		// null before initialize and after destroy.
		return z_sharedInstance;
	}

	/* ---------------------------------------------------------------------
	 * Bundle:  the application's assets
	 * ---------------------------------------------------------------------
	 */

	/*!
	 * Path of a bundle file, as AssetManager.open takes it.
	 */
	public static String fullPathFromBundle(String filename)
	{
		// Asset paths are relative to the assets root and pass through unchanged.
		return filename;
	}

	/*!
	 * Contents of a bundle file, or null when it can't be read.
	 */
	public static byte[] dataWithContentsOfFile(String path)
	{
		byte[] data = null;
		Context context = bfgManager.getBaseContext();
		if (context != null && path != null)
		{
			try
			{
				// A missing asset throws IOException here and gives null.
				InputStream is = context.getAssets().open(path);
				try
				{
					data = dataFromInputStream(is);
				}
				finally
				{
					is.close();
				}
			}
			catch (IOException e)
			{
				data = null;
			}
		}
		return data;
	}

	/*!
	 * A JSON bundle file as a table, or null.
	 */
	public static Hashtable<String, Object> loadJsonFile(String filename)
	{
		Hashtable<String, Object> result = null;
		byte[] data = dataWithContentsOfFile(fullPathFromBundle(filename));
		if (data != null)
		{
			try
			{
				// Read as UTF-8. Text that fails to parse gives null.
				result = bfgSettings.readFromJSON(new String(data, "UTF-8"), null);
			}
			catch (Exception e)
			{
				result = null;
			}
		}
		return result;
	}

	/* ---------------------------------------------------------------------
	 * Images
	 * ---------------------------------------------------------------------
	 */
	public static Bitmap loadImageFromZipFile(ZipLoaderVM zipFile, String filename)
	{
		if (zipFile == null || filename == null)
		{
			return null;
		}
		return zipFile.fileAsImage(filename);
	}

	/*!
	 * Loads an image of a package:  the file in packagePath, or its .webp twin, wins over
	 * the copy in the zip file.
	 */
	public static Bitmap loadImageFromZipFile(ZipLoaderVM zipFile, String filename, float scale, String packagePath)
	{
		// For "btn.png" the lookup order is packagePath/btn.png, then packagePath/btn.webp, then
		// btn.png in the zip. Scaling applies to whichever source wins.
		Bitmap bitmap = null;
		if (packagePath != null && filename != null)
		{
			bitmap = loadImageFromPath(packagePath + "/" + filename);
			if (bitmap == null)
			{
				String webpPath = packagePath + "/" + changeExtension(filename, "webp");
				if (new File(webpPath).exists())
				{
					bitmap = bfgWebp.decodeWebPFromFile(webpPath);
				}
			}
		}
		if (bitmap == null)
		{
			bitmap = loadImageFromZipFile(zipFile, filename);
		}
		if (bitmap != null && scale != 1.0f)
		{
			// Sides are rounded: 101 x 51 at scale 0.5 gives 51 x 26. Scale 1 keeps the bitmap as
			// it is.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		}
		return bitmap;
	}

	/*!
	 * Loads a nine-patch image (a .9.png as aapt compiles it, its stretch and padding marks in
	 * the npTc chunk) from a zip file as a drawable.
	 */
	public static Drawable loadNinePatchFromZip(ZipLoaderVM zipFile, String filename)
	{
		Bitmap bitmap = loadImageFromZipFile(zipFile, filename);
		Context context = bfgManager.getBaseContext();
		if (bitmap == null || context == null)
		{
			return null;
		}
		byte[] chunk = bitmap.getNinePatchChunk();
		// A bitmap without a valid chunk, such as a .png not compiled by aapt, is drawn as a plain
		// unstretched drawable.
		if (chunk != null && NinePatch.isNinePatchChunk(chunk))
		{
			// Padding comes from this empty rect, not from the image's padding marks.
			return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public static Bitmap loadImageFromPath(String path)
	{
		// A missing file gives null without decoding. BitmapFactory also gives null for a file it
		// can't decode.
		if (path == null || !new File(path).exists())
		{
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	public static String[] deviceAppropriateFormats()
	{
		// The array itself is returned, so callers must not change it.
		return kDeviceAppropriateFormats;
	}

	/* ---------------------------------------------------------------------
	 * URLs
	 * ---------------------------------------------------------------------
	 */

	/*!
	 * Fills the VAR_* keywords of a bfglib URL.
	 */
	public static String replaceURLKeywords(String url)
	{
		if (url == null)
		{
			return null;
		}
		String server = bfgSettings.getString(bfgSettings.BFG_SETTING_SERVER, null);
		// An unset or empty server setting falls back to the built-in scheme and domain.
		if (server == null || server.length() == 0)
		{
			server = bfgConsts.BFGCONST_SERVERSCHEME + ":" + bfgConsts.BFGCONST_SERVERDOMAIN;
		}
		String result = url;
		result = result.replace(bfgConsts.VAR_SERVER, server);
		// Device, user and app values are URL-encoded. The server and the resolution name go in as
		// they are.
		result = result.replace(bfgConsts.VAR_UDID, Uri.encode(bfgUDID()));
		result = result.replace(bfgConsts.VAR_BFG_VER, String.format(bfgConsts.VAR_BFG_VER_FMT, kBFGLibVersion));
		result = result.replace(bfgConsts.VAR_LANGUAGE, Uri.encode(userPreferredLanguage()));
		result = result.replace(bfgConsts.VAR_BUNDLE_ID, Uri.encode(getAppIdentifier()));
		result = result.replace(bfgConsts.VAR_RESOLUTION, kResolutionNames[screenResolutionType()]);
		result = result.replace(bfgConsts.VAR_APP_STORE, Uri.encode(bfgSettings.getString(bfgSettings.BFG_SETTING_APP_STORE, bfgConsts.DEFAULT_APPSTORE)));
		result = result.replace(bfgConsts.VAR_BFG_USEWEBP, "1");
		// The time and install date are worked out only when the URL asks for them.
		if (result.indexOf(bfgConsts.VAR_TIMESTAMP_PST) != -1)
		{
			SimpleDateFormat pst = new SimpleDateFormat(kDateFormat, Locale.US);
			// Uses Pacific time whatever the device zone. Uri.encode turns the space into %20 and
			// each colon into %3A.
			pst.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
			result = result.replace(bfgConsts.VAR_TIMESTAMP_PST, Uri.encode(pst.format(new Date())));
		}
		if (result.indexOf(bfgConsts.VAR_FIRST_TIME) != -1)
		{
			result = result.replace(bfgConsts.VAR_FIRST_TIME, Uri.encode(firstInstallTime()));
		}
		result = result.replace(bfgConsts.VAR_GAME_TITLE, Uri.encode(getAppDisplayName()));
		return result;
	}

	/*!
	 * Fills the link-share keywords of a URL;  uiType is where the link was followed from.
	 */
	public static String replace_U1LINK_Keywords(String url, String uiType)
	{
		if (url == null)
		{
			return null;
		}
		String result = url;
		// uiType must not be null, since Uri.encode passes null through and String.replace rejects
		// it.
		result = result.replace(bfgConsts.BFG_U1LINK_BUNDLEIDSUFFIX, Uri.encode(lastPartOfBundleIdentifier()));
		result = result.replace(bfgConsts.BFG_U1LINK_UDID, Uri.encode(bfgUDID()));
		result = result.replace(bfgConsts.BFG_U1LINK_SOURCE_TYPE, Uri.encode(uiType));
		return result;
	}

	/* ---------------------------------------------------------------------
	 * Persistence:  tables in SharedPreferences
	 * ---------------------------------------------------------------------
	 */

	/*!
	 * Reads the preferences 'name' into table (a new table when null).  Strings, numbers and
	 * booleans are kept as typed preferences;  tables and arrays as their JSON text.
	 * Returns null when table is null and nothing is stored.
	 */
	public static Hashtable<String, Object> readFromPrefs(Context context, String name, Hashtable<String, Object> table)
	{
		// Without a context, table comes back unchanged, which may be null.
		if (context == null)
		{
			return table;
		}
		Map<String, ?> prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
		if (table == null)
		{
			// Returns null only when no table was passed and nothing is stored.
			if (prefs.isEmpty())
			{
				return null;
			}
			table = new Hashtable<String, Object>();
		}
		for (Map.Entry<String, ?> entry : prefs.entrySet())
		{
			Object value = entry.getValue();
			if (value instanceof String)
			{
				String text = (String)value;
				// Strings starting with "{" or "[" are tried as JSON, the form writeToPrefs uses
				// for tables and arrays. Text that fails to parse stays a string.
				if (text.startsWith("{") || text.startsWith("["))
				{
					Hashtable<String, Object> parsed = bfgSettings.readFromJSON(text, null);
					if (parsed != null)
					{
						// An array comes back wrapped under BFG_ANONYMOUS_ARRAY_KEYNAME and is
						// unwrapped here.
						value = text.startsWith("[") ? parsed.get(bfgConsts.BFG_ANONYMOUS_ARRAY_KEYNAME) : parsed;
					}
				}
			}
			// Hashtable takes no null values.
			if (value != null)
			{
				// Stored values override entries of the passed table. Its other entries are kept.
				table.put(entry.getKey(), value);
			}
		}
		return table;
	}

	/*!
	 * Replaces the preferences 'name' with the contents of table (a Hashtable).
	 */
	public static void writeToPrefs(Context context, String name, Object table)
	{
		if (context == null || !(table instanceof Hashtable))
		{
			return;
		}
		Hashtable<String, Object> values = (Hashtable<String, Object>)table;
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		// Cleared first so keys no longer in the table leave the preferences too. The editor
		// applies the clear before the puts of the same commit.
		editor.clear();
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Boolean)
			{
				editor.putBoolean(key, (Boolean)value);
			}
			else if (value instanceof Integer)
			{
				editor.putInt(key, (Integer)value);
			}
			else if (value instanceof Long)
			{
				editor.putLong(key, (Long)value);
			}
			else if (value instanceof Number)
			{
				// Any other number, such as a Double, is stored as a float and reads back as a
				// Float: 1234567.89 becomes about 1234567.9.
				editor.putFloat(key, ((Number)value).floatValue());
			}
			else if (value instanceof Hashtable)
			{
				editor.putString(key, bfgSettings.writeToJSON((Hashtable<String, Object>)value));
			}
			else if (value instanceof Vector)
			{
				// A list is wrapped to reuse writeToJSON, then only the array text is kept, so it
				// starts with "[" for readFromPrefs. A list that fails to convert leaves its key
				// out.
				Hashtable<String, Object> wrapper = new Hashtable<String, Object>();
				wrapper.put(bfgConsts.BFG_ANONYMOUS_ARRAY_KEYNAME, value);
				try
				{
					editor.putString(key, new JSONObject(bfgSettings.writeToJSON(wrapper)).getJSONArray(bfgConsts.BFG_ANONYMOUS_ARRAY_KEYNAME).toString());
				}
				catch (Exception e)
				{
				}
			}
			else if (value != null)
			{
				// Anything else is stored as its toString text and reads back as a String.
				editor.putString(key, value.toString());
			}
		}
		// commit writes synchronously, before this returns.
		editor.commit();
	}

	/* ---------------------------------------------------------------------
	 * Screen
	 * ---------------------------------------------------------------------
	 */

	/*!
	 * Index of the size tables:  0 for screens whose smaller side is under 600 pixels ("480"),
	 * 1 under 720 ("600"), 2 under 800 ("720"), 3 from 800 up ("800").
	 */
	public int getScreenResolutionType()
	{
		return screenResolutionType();
	}

	private static int screenResolutionType()
	{
		// No context gives 0.
		int type = 0;
		Context context = bfgManager.getBaseContext();
		if (context != null)
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Uses the smaller side in pixels, so rotation doesn't change the type: 1280 x 800
			// gives 3, and 854 x 480 gives 0.
			int size = Math.min(metrics.widthPixels, metrics.heightPixels);
			if (size >= 800)
				type = 3;
			else if (size >= 720)
				type = 2;
			else if (size >= 600)
				type = 1;
		}
		return type;
	}

	public boolean isLandscape()
	{
		return getDeviceOrientation() == Configuration.ORIENTATION_LANDSCAPE;
	}

	/*!
	 * The device orientation (Configuration.ORIENTATION_*).
	 */
	public static int getDeviceOrientation()
	{
		Context context = bfgManager.getBaseContext();
		if (context == null)
		{
			return Configuration.ORIENTATION_UNDEFINED;
		}
		return context.getResources().getConfiguration().orientation;
	}

	public static boolean hasMinimumResolution(int resolutionType)
	{
		// e.g. hasMinimumResolution(2) holds on screens whose smaller side is 720 pixels or more.
		return screenResolutionType() >= resolutionType;
	}

	/* ---------------------------------------------------------------------
	 * Application and user
	 * ---------------------------------------------------------------------
	 */
	private static PackageInfo packageInfo()
	{
		Context context = bfgManager.getBaseContext();
		try
		{
			// Any failure here, including a missing context, gives null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String getAppVersion()
	{
		PackageInfo info = packageInfo();
		// Empty rather than null when unknown.
		return (info != null && info.versionName != null) ? info.versionName : "";
	}

	public static String getAppIdentifier()
	{
		Context context = bfgManager.getBaseContext();
		return context != null ? context.getPackageName() : "";
	}

	public static String getAppDisplayName()
	{
		Context context = bfgManager.getBaseContext();
		return context != null ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : "";
	}

	public static String lastPartOfBundleIdentifier()
	{
		String identifier = getAppIdentifier();
		// "a.b.game" gives "game". An identifier without a dot is returned whole.
		return identifier.substring(identifier.lastIndexOf('.') + 1);
	}

	public static String bfgUDID()
	{
		// Empty until updateBFGUDID has stored one.
		return bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, "");
	}

	private static String firstInstallTime()
	{
		PackageInfo info = packageInfo();
		SimpleDateFormat formatter = new SimpleDateFormat(kDateFormat, Locale.US);
		// Without package info the epoch is formatted. The local zone is used here, not Pacific
		// time.
		return formatter.format(new Date(info != null ? info.firstInstallTime : 0));
	}

	/*!
	 * The user's language, as the string tables key it ("en", "de", "fr", ...).
	 */
	public static String userPreferredLanguage()
	{
		// The raw Locale code, which can be an old one such as "iw". lookupMappedLanguage gives
		// the current code.
		return Locale.getDefault().getLanguage();
	}

	/*!
	 * The user's language under its current ISO 639 code, where Java still reports an old one.
	 */
	public static String lookupMappedLanguage()
	{
		String language = userPreferredLanguage();
		if (language.equals("iw"))
			return "he";
		if (language.equals("in"))
			return "id";
		if (language.equals("ji"))
			return "yi";
		return language;
	}

	/*!
	 * MD5 of the string's UTF-8 bytes, as lower case hex.
	 */
	public static String calculateMD5(String text)
	{
		try
		{
			// Any failure, including a null text, gives null.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
			{
				// & 0xff makes negative bytes print as two hex digits (-1 as "ff"), so the result
				// is always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/*!
	 * The local time now, in the library's date format.
	 */
	public static String standardizedLocalTime()
	{
		return new SimpleDateFormat(kDateFormat, Locale.US).format(new Date());
	}

	/*!
	 * Formatter for the dates of the data files, in the current time zone.
	 */
	public SimpleDateFormat getDateFormatterCurrentZone()
	{
		// Resets the zone of the shared formatter on each call, undoing any zone a caller set.
		mDateFormatter.setTimeZone(TimeZone.getDefault());
		return mDateFormatter;
	}

	/* ---------------------------------------------------------------------
	 * Dictionaries
	 * ---------------------------------------------------------------------
	 */
	public static Number readNumberFromDictionary(Hashtable<String, Object> dictionary, String key)
	{
		Object value = (dictionary != null) ? dictionary.get(key) : null;
		if (value instanceof Number)
		{
			return (Number)value;
		}
		if (value instanceof String)
		{
			try
			{
				// Numeric strings parse as Double: "42" gives 42.0, and "3.9" gives 3.9, or 3
				// through readIntFromDictionary. Other text gives null.
				return Double.valueOf((String)value);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return null;
	}

	public static int readIntFromDictionary(Hashtable<String, Object> dictionary, String key, int withDefault)
	{
		Number value = readNumberFromDictionary(dictionary, key);
		return (value != null) ? value.intValue() : withDefault;
	}

	public static boolean readBooleanFromDictionary(Hashtable<String, Object> dictionary, String key, boolean withDefault)
	{
		Object value = (dictionary != null) ? dictionary.get(key) : null;
		if (value instanceof Boolean)
		{
			return (Boolean)value;
		}
		if (value instanceof Number)
		{
			// Only the int part counts, so 0.5 reads as false.
			return ((Number)value).intValue() != 0;
		}
		if (value instanceof String)
		{
			return stringToBoolean((String)value, withDefault);
		}
		return withDefault;
	}

	/*!
	 * The value of key as an Integer, or null when missing or not a number.
	 */
	public static Integer getValueForKeyAsInt(Hashtable<String, Object> dictionary, String key)
	{
		Number value = readNumberFromDictionary(dictionary, key);
		return (value != null) ? Integer.valueOf(value.intValue()) : null;
	}

	/*!
	 * "true"/"yes"/"1" and "false"/"no"/"0" (any case);  anything else gives withDefault.
	 */
	public static boolean stringToBoolean(String value, boolean withDefault)
	{
		if (value != null)
		{
			// Trimmed first, so " Yes " is true.
			String text = value.trim();
			if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1"))
				return true;
			if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no") || text.equals("0"))
				return false;
		}
		return withDefault;
	}

	/* ---------------------------------------------------------------------
	 * Files
	 * ---------------------------------------------------------------------
	 */

	/*!
	 * The application's cache folder on external storage, or null when the storage is not available.
	 */
	public static String getExternalCachePath()
	{
		Context context = bfgManager.getBaseContext();
		File dir = (context != null) ? context.getExternalCacheDir() : null;
		// Also null when there is no context.
		return (dir != null) ? dir.getAbsolutePath() : null;
	}

	public static byte[] dataFromInputStream(InputStream is) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1)
		{
			os.write(buffer, 0, count);
		}
		return os.toByteArray();
	}

	public static byte[] dataWithContentsOfExternalFile(String path)
	{
		try
		{
			FileInputStream is = new FileInputStream(path);
			try
			{
				return dataFromInputStream(is);
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static boolean writeDataToExternalFile(byte[] data, String path)
	{
		try
		{
			// Creates or truncates the file. The parent folder must exist.
			FileOutputStream os = new FileOutputStream(path);
			try
			{
				os.write(data);
			}
			finally
			{
				os.close();
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static boolean deleteFile(String path)
	{
		return new File(path).delete();
	}

	public static boolean deleteDirectory(File dir)
	{
		// listFiles gives null for a plain file or an unreadable folder, and then only dir.delete
		// runs. The result reports only dir itself, whose delete fails while anything inside
		// remains.
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		return dir.delete();
	}

	public static String lastPathComponent(String path)
	{
		// "a/b.png" gives "b.png". No slash gives the whole path, and a trailing slash gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String stringByDeletingLastPathComponent(String path)
	{
		int i = path.lastIndexOf('/');
		// "a/b" gives "a", "/a" gives "/", and "a" gives "".
		return (i > 0) ? path.substring(0, i) : ((i == 0) ? "/" : "");
	}

	public static String changeExtension(String filename, String extension)
	{
		int dot = filename.lastIndexOf('.');
		int slash = filename.lastIndexOf('/');
		// Only a dot after the last slash starts an extension: "icon.png" gives "icon.webp", and
		// "dir.v2/file" gives "dir.v2/file.webp".
		String basename = (dot > slash) ? filename.substring(0, dot) : filename;
		return basename + "." + extension;
	}
}
