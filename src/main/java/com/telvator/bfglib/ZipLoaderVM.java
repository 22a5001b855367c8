/*
 * Indexes a zip archive from the app assets and serves its entries as byte arrays, text, JSON
 * tables or bitmaps. initFromZipFile streams through the archive once, recording each entry name
 * and uncompressed size but no data. fileAddress reopens the asset, scans to the requested entry,
 * reads it into a buffer of the recorded size and caches it, so later calls return the same array.
 * Each lookup first passes through findDeviceAppropriateName, which may swap the requested name
 * for a variant present in the index.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipLoaderVM
{
	private String zipFilename;
	private Hashtable<String, CachedZipFile> filenames;
	private int entryCount;


	/**
	 * Returns null when the base context is missing, when the asset cannot be opened, or when
	 * listing the entries throws.
	 */
	static public ZipLoaderVM initFromZipFile(String filename)
	{
		ZipInputStream zis = null;
		ZipLoaderVM self = null;

		try
		{
			Context context = bfgManager.getBaseContext();
			if (context == null)
			{
				return self;
			}
			AssetManager assets = context.getAssets();
			InputStream is = assets.open(filename);

			zis = new ZipInputStream(new BufferedInputStream(is));
			self = new ZipLoaderVM();
		}
		catch (Exception eX)
		{
			return null;
		}
		try
		{
			self.zipFilename = filename;
			self.filenames = new Hashtable<String, CachedZipFile>();
			self.entryCount = 0;
			try
			{
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null)
				{
					zis.closeEntry(); // reads a trailing data descriptor, so the size is known
					// The long size is narrowed to int by CachedZipFile and later used as the
					// buffer length.
					CachedZipFile czfc = self.new CachedZipFile(ze.getSize());
					// When two entries share a name, the later record replaces the earlier one,
					// yet entryCount counts both.
					self.filenames.put(ze.getName(), czfc);
					self.entryCount++;
				}
			}
			finally
			{
				zis.close();
			}
		}
		catch (Exception eX2)
		{
			self = null;
		}
		return self;
	} // initFromZipFile()


	public int getNumFiles()
	{
		return entryCount;
	}


	/**
	 * Each format pattern receives the base name and then the extension. For "bg.png" these are
	 * "bg" and "png"; for "bg" with no dot they are "bg" and "". The first formatted name found in
	 * the index wins, otherwise the input is returned unchanged.
	 */
	public String findDeviceAppropriateName(String filename)
	{
		String result = filename;
		String basename = null;
		String extension = "";
		String[] exts;
		
		int i = filename.lastIndexOf('.');

		if (i != -1)
		{
			basename = filename.substring(0, i);
			extension = filename.substring(i + 1);
		}
		if (basename == null)
		{
			basename = filename;
		}
		
		exts = bfgUtils.deviceAppropriateFormats();
		if (exts != null)
		{
			// check list in order of priority
			for (String ext : exts)
			{
				String testname = String.format(ext, basename, extension);
				CachedZipFile testfile = filenames.get(testname);

				// first found is highest priority
				if (testfile != null)
				{
					result = testname;
					break;
				}
			}
		}
		return result;	
	} //findDeviceAppropriateName
	

	/**
	 * Returns null for a name that is not in the index. The returned array is the cached one
	 * itself, so changes a caller makes to it show up in later calls.
	 */
	public byte[] fileAddress(String filename)
	{
		String devicename = this.findDeviceAppropriateName(filename);
		CachedZipFile cached = filenames.get(devicename);
		if (cached == null)
			return null;
		if (cached.data != null)
			return cached.data;
		try
		{
			Context context = bfgManager.getBaseContext();
			if (context == null)
			{
				return cached.data;
			}
			AssetManager assets = context.getAssets();
			InputStream is = assets.open(zipFilename);
			// ZipInputStream reads forward only, so each uncached entry needs a fresh pass from
			// the start of the asset.
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
			try
			{
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null)
				{
					if (ze.getName().equals(devicename))
					{
						break;
					}
				}
				// only read when the entry was found
				if (ze != null)
				{
					int iWritePos = 0;
					int iBytesRead = 0;
					cached.data = new byte[cached.size];
					// Each pass first advances the write position by the previous read count, then
					// reads into the remaining space. For size 10 with reads of 6 and then 4, the
					// position goes 0, 6, 10 and the loop stops. It also stops when read returns
					// -1, leaving any unfilled tail as zeros.
					while (iBytesRead >= 0 && iWritePos < cached.size)
					{
						iWritePos += iBytesRead;
						iBytesRead = zis.read(cached.data, iWritePos, cached.size - iWritePos);
					}
				}
			}
			finally
			{
				zis.close();
			}
		}
		catch (Exception eX)
        {
        }
		return cached.data;
	}

	
	public Hashtable<String,Object> objectFromJSONFile(String filename)
	{
		return bfgSettings.readFromJSON(fileAsText(filename), null);
	}


	/**
	 * Decodes with the platform default charset.
	 */
	public String fileAsText(String filename)
	{
		byte[] data = fileAddress(filename);
		return data == null ? null : new String(data);
	}
	

	/**
	 * Tries png and then jpg with the same base name whatever extension is given, so "bg.jpg"
	 * still prefers "bg.png". Each try goes through fileAddress, so device-specific names apply,
	 * and the second fileAddress call returns the already cached array.
	 */
	public Bitmap fileAsImage(String filename)
	{
		String basename = null;
		Bitmap img = null;
		String resultname = null;

		// choices in order of priority
		String[] extensions = { "png", "jpg" };

		int i = filename.lastIndexOf('.');

		if (i != -1)
		{
			basename = filename.substring(0, i);
		}
		if (basename == null)
		{
			basename = filename;
		}
		// check list in order of priority
		for (int extensionindex = 0; extensionindex < extensions.length; extensionindex++)
		{
			String extension = extensions[extensionindex];
			String testname = basename + "." + extension;
			byte[] testfile = fileAddress(testname);

			// first found is highest priority
			if (testfile != null)
			{
				resultname = testname;
				break;
			}
		}
		if (resultname == null)
		{
			 // no file exists
		}
		else
		{
			byte[] data = fileAddress(resultname);
			img = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return img;
	}


	public byte[] fileAsSoundData(String filename)
	{
		return null;
	}


	/**
	 * Drops every cached buffer and then the index, after which fileAddress returns null for every
	 * name.
	 */
	public void destroy()
	{
		if (filenames != null)
		{
			Set<String> keys = filenames.keySet();
			for (Iterator<String> i =  keys.iterator(); i.hasNext();)
			{
				String strKey = i.next();
				CachedZipFile czf = filenames.get(strKey);
				czf.data = null;
			}
			filenames.clear();
		}
	}


	private class CachedZipFile
	{
		public int size;
		public byte[] data;

		public CachedZipFile(long _size)
		{
			size = (int)_size;
			data = null;
		}
	}
}
