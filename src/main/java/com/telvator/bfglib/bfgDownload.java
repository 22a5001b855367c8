package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

/**
 * Static game-facing API for downloads. Remote names are resolved against data_url plus a package
 * name, and the result is the key used in the shared download database.
 */
public class bfgDownload {

	/**
	 * These values are the ones stored in the database status column. UNLISTED is also returned
	 * whenever no database or data_url is available.
	 */
	public static final int DOWNLOAD_STATUS_UNLISTED = -1;
	public static final int DOWNLOAD_STATUS_IN_PROGRESS = 0;
	public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
	public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
	public static final int DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;

	/**
	 * Only one callback is held, so each call to the setter replaces the previous one.
	 */
	private static Runnable m_downloadStatusChangeRunnable = null;
	
	/**
	 * Returns the local storage path where downloaded files will be written to and read from.
	 * <p>
	 * If the device is running Android 2.2.x (API level 8) or above in a proper environment,
	 * this will be the absolute path to the external files directory, typically within the SD card.
	 * The path never includes a trailing slash so if you use it as a base path for file operations,
	 * you will need to concatenate a slash followed by the filename.
	 * If running a lower Android API level or in an environment where the external storage is not
	 * available, this will instead point to the internal files directory within the app space.
	 * <p>
	 * Note that for external storage to be available, your app needs to request permission to write
	 * to the SD card by setting the following in its manifest: <p>
	 * <pre>
	 * &lt;uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" /&gt;
	 * </pre>
	 * 
	 * @return the local storage path for downloaded files.
	 */
	public static String getLocalStoragePath() {
		// The internal files directory is the default and is replaced only when API level is 8 or
		// above and external storage reports mounted.
		String sStoragePath = bfgManager.getParentViewController().getFilesDir().getAbsolutePath();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				String sStorageState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(sStorageState)) {
					// getExternalFilesDir can return null. The resulting exception, like any other
					// here, is caught and leaves the internal path in place.
					sStoragePath = bfgManager.getParentViewController().getExternalFilesDir(null).getAbsolutePath();
				}
			}
			catch (Exception e) {
				Log.v("bfgDownload", "No permission to access external storage, missing " + 
						"android.permission.WRITE_EXTERNAL_STORAGE in manifest");
			}
		}
		return sStoragePath;
	}
	
	/**
	 * Returns the number of megabytes left in storage that will hold downloaded files, using
	 * the same storage device in which {@link #getLocalStoragePath getLocalStoragePath} points to.
	 * This method can be used to prevent downloading files greater than the remaining free space
	 * left in the target storage device.
	 * <p>
	 * Note that for external storage to be available, your app needs to request permission to write
	 * to the SD card by setting the following in its manifest: <p>
	 * <pre>
	 *   &lt;uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" /&gt;
	 * </pre>
	 * 
	 * @return the number of megabytes left in storage that will hold downloaded files.
	 */
	public static int getLocalStorageFreeMegabytes() {
		String sStoragePath = getLocalStoragePath();
		StatFs stat = new StatFs(sStoragePath);
		// The operands are widened to long before multiplying to avoid int overflow. For example,
		// 1,000,000 blocks × 4096 bytes = 4,096,000,000 bytes, which exceeds Integer.MAX_VALUE;
		// divided by 1048576 that gives 3906 MB.
		return (int) ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize() / 1048576L);
	}
	
	/**
	 * Sets the runnable instance to be executed upon change of download status.
	 * <p>
	 * The runnable will be posted to the main view controller activity's message queue and
	 * executed upon download status transitions. Current download status can be retrieved 
	 * from {@link #getDownloadStatus getDownloadStatus}.
	 * 
	 * @param downloadStatusChangeRunnable Runnable object
	 */
	public static void setDownloadStatusChangeCallback(Runnable downloadStatusChangeRunnable) {
		// Passing null disables notifications.
		m_downloadStatusChangeRunnable = downloadStatusChangeRunnable;
	}

	/**
	 * Initiates a download of the specified file with data_url set in the game JSON file.
	 * Developers should call {@link #setDownloadStatusChangeCallback setDownloadStatusChangeCallback}
	 * to receive notifications of download status changes.
	 * Files are published to the phone's storage or the SD card, accessible by your
	 * app specific folder (SD Card only available on Android API Level 8 and higher).
	 * @param sUrl Filename to be downloaded (remote filename, minus the path).
	 * @param sFilename Filename to write to (local filename, minus the path).
	 * @param bResume True to resume download from last interruption point, else restart download.
	 * @return True if download was scheduled successfully.
	 */
	public static boolean beginDownload(String sUrl, String sFilename, boolean bResume) {
		String sDataUrl = bfgSettings.getString("data_url", null);
		if (sDataUrl != null && !sDataUrl.isEmpty()) {
			if (!sDataUrl.endsWith("/")) {
				sDataUrl += "/";
			}
			sUrl = sDataUrl + getGamePackageName() + "/" + sUrl;
			Log.v("bfgDownload", "game requests download of " + sUrl);
			// The "game" component tag marks this request as game-initiated in the database.
			return (bfgManager.sharedInstance().beginDownload(sUrl, sFilename, bResume, "game"));
		}
		else {
			Log.v("bfgDownload", "error, data_url not set in bfgconfig.json; download not started");
			return (false);
		}
	}
		
	/**
	 * Issues a stop request, intended to stop a download currently in progress.
	 * @param sUrl URL download to stop.
	 */
	public static void stopDownload(String sUrl) {
		// Nothing is done when data_url is unset or no database exists. For an unlisted URL the
		// update matches no row.
		String sDataUrl = bfgSettings.getString("data_url", null);
		if (sDataUrl != null && !sDataUrl.isEmpty()) {
			bfgDownloadDb db = bfgManager.sharedInstance().getDownloadDb();
			if (!sDataUrl.endsWith("/")) {
				sDataUrl += "/";
			}
			sUrl = sDataUrl + getGamePackageName() + "/" + sUrl;
			if (db != null) {
				Log.v("bfgDownload", "request stop of " + sUrl);
				// A flag value of 1 records the stop request; this method does not wait for the
				// download to stop.
				db.setDownloadStopRequest(sUrl, 1);
			}
		}
	}
		
	/**
	 * Retrieves the local filename (not full path) of a particular file for which a download
	 * request has been issued.
	 * @param sUrl Filename to be downloaded.
	 * @return Name of local filename (without path).
	 */
	public static String getDownloadFilename(String sUrl) {
		// The empty string is returned when there is no database, no data_url, or no matching row.
		String sFilename = "";
		bfgDownloadDb db = bfgManager.sharedInstance().getDownloadDb();
		if (db != null) {
			String sDataUrl = bfgSettings.getString("data_url", null);
			if (sDataUrl != null && !sDataUrl.isEmpty()) {
				if (!sDataUrl.endsWith("/")) {
					sDataUrl += "/";
				}
				sUrl = sDataUrl + getGamePackageName() + "/" + sUrl;
				sFilename = db.getDownloadFilename(sUrl);
			}
		}
		return (sFilename);
	}

	/**
	 * Retrieves current status of a particular download, as one of the following values:<p>
	 * -1 if unlisted (no download requested)<br>
	 * 0 if currently in progress (and not set to stop)<br>
	 * 1 if it completed successfully<br>
	 * 2 if it was interrupted but did not completed (but can be resumed without loosing
	 * fragments already downloaded)<br>
	 * 3 if it was interrupted but did not completed via user request, similar but not equal
	 * to status 2.
	 * @param sUrl URL of the download to be queried.
	 * @return Status code.
	 */
	public static int getDownloadStatus(String sUrl) {
		int nStatus = DOWNLOAD_STATUS_UNLISTED;
		bfgDownloadDb db = bfgManager.sharedInstance().getDownloadDb();
		if (db != null) {
			String sDataUrl = bfgSettings.getString("data_url", null);
			if (sDataUrl != null && !sDataUrl.isEmpty()) {
				if (!sDataUrl.endsWith("/")) {
					sDataUrl += "/";
				}
				sUrl = sDataUrl + getGamePackageName() + "/" + sUrl;
				nStatus = db.getDownloadStatus(sUrl);
			}
		}
		return (nStatus);
	}
	
	/**
	 * Retrieves total size downloaded of a particular download.
	 * @param sUrl URL of the download to be queried.
	 * @return Number of bytes downloaded so far.
	 */
	public static int getDownloadSize(String sUrl) {
		int nSize = 0;
		bfgDownloadDb db = bfgManager.sharedInstance().getDownloadDb();
		if (db != null) {
			String sDataUrl = bfgSettings.getString("data_url", null);
			if (sDataUrl != null && !sDataUrl.isEmpty()) {
				if (!sDataUrl.endsWith("/")) {
					sDataUrl += "/";
				}
				sUrl = sDataUrl + getGamePackageName() + "/" + sUrl;
				nSize = db.getDownloadSize(sUrl);
			}
		}
		return (nSize);
	}

	static void downloadStatusChanged() {
		if (m_downloadStatusChangeRunnable != null) {
			bfgManager.postRunnable(m_downloadStatusChangeRunnable);
		}
	}
	
	// convenience method to obtain package name; returns value set in data_url_package of bfgConfig.json file;
	// if not available, uses current package name of the game itself
	private static String getGamePackageName() {
		// An empty data_url_package is treated the same as an unset one.
		String sPackageName = bfgSettings.getString("data_url_package", null);
		if (sPackageName == null || sPackageName.isEmpty()) {
			sPackageName = bfgManager.getParentViewController().getPackageName();
		}
		return (sPackageName);
	}
}
