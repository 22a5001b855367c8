/*
 * Downloads the URL of each intent on the IntentService worker thread into a file under
 * bfgDownload's local storage path, keeping that URL's row in bfgDownloadDb up to date as it goes.
 * Each intent resets the row and records the starting size, then streams the body while checking
 * the row for a stop request, and finally stores the outcome status. A status-change broadcast
 * goes out after the reset and again after the final status.
 */
package com.telvator.bfglib;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class bfgDownloadService extends IntentService {

	public bfgDownloadService() {
		super("bfgDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String sUrl = intent.getStringExtra("url");
		String sFilename = intent.getStringExtra("filename");
		// Any "resume" value other than exactly "yes", including a missing extra, starts the file
		// from zero.
		boolean bResume = "yes".equals(intent.getStringExtra("resume"));
		// an own connection: bfgManager closes its one while the game is paused
		bfgDownloadDb db = new bfgDownloadDb(this);
		db.open();

		// resume from the part already on disk, if asked
		File file = new File(bfgDownload.getLocalStoragePath(), sFilename);
		long nSize = (bResume && file.exists()) ? file.length() : 0;
		// Removing first clears any earlier row for this URL before the fresh one is inserted.
		db.removeDownload(sUrl);
		db.insertDownload(sUrl, sFilename, intent.getStringExtra("component"));
		db.setDownloadSize(sUrl, (int) nSize);
		notifyStatusChange();

		// Stays the error status unless the server answers 200 or 206; inside the loop a stop
		// request or an exception replaces the success set below.
		int nStatus = bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
		HttpURLConnection connection = null;
		FileOutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(sUrl).openConnection();
			if (nSize > 0) {
				// For example, 1000 bytes already on disk sends "bytes=1000-", asking only for the
				// rest.
				connection.setRequestProperty("Range", "bytes=" + nSize + "-");
			}
			int nResponseCode = connection.getResponseCode();
			if (nResponseCode == HttpURLConnection.HTTP_OK || nResponseCode == HttpURLConnection.HTTP_PARTIAL) {
				// a server that ignores Range sends the whole file again
				if (nResponseCode == HttpURLConnection.HTTP_OK) {
					nSize = 0;
				}
				InputStream in = connection.getInputStream();
				// Appends only when resuming on a 206; after a 200, nSize is 0, so the file is
				// truncated and rewritten.
				out = new FileOutputStream(file, nSize > 0);
				byte[] buffer = new byte[8192];
				int nRead;
				nStatus = bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS;
				while ((nRead = in.read(buffer)) != -1) {
					// The stop flag is checked after each read and before its write, so the chunk
					// read when the stop is seen is not saved.
					if (db.getDownloadStopRequest(sUrl) == 1) {
						nStatus = bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER;
						break;
					}
					out.write(buffer, 0, nRead);
					nSize += nRead;
					db.setDownloadSize(sUrl, (int) nSize);
				}
				in.close();
			}
			else {
				Log.v("bfgDownloadService", "download of " + sUrl + " failed with HTTP status " + nResponseCode);
			}
		}
		catch (Exception e) {
			nStatus = bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
			Log.v("bfgDownloadService", "download of " + sUrl + " interrupted: " + e.toString());
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		// The status is stored and the connection closed before the final broadcast, so a receiver
		// reading the row sees the outcome.
		db.setDownloadStatus(sUrl, nStatus);
		db.close();
		notifyStatusChange();
	}

	// bfgManager's receiver then calls the game's status callback
	private void notifyStatusChange() {
		sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
	}
}
