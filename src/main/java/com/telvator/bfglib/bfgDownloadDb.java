/*
 * Stores one row per download in a SQLite table named "downloads", keyed by the full URL that
 * bfgDownload builds from data_url, the package name and the file name. The constructor only
 * prepares the helper, and open() must run before any other call; while m_db is null, every method
 * does nothing or returns its default. The defaults are "" for text, -1 (unlisted) for status, 0
 * for size and -1 for stop_request. Each database call runs inside synchronized(this), so calls
 * from different threads on one instance take turns. Setters only update rows that insertDownload
 * already created.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class bfgDownloadDb {

    /**
     * The helper owns the database's lifetime, and m_db is the writable handle obtained in open().
     */
    private Context m_context = null;
    private DatabaseHelper m_dbHelper = null;
    private SQLiteDatabase m_db = null;

	protected bfgDownloadDb(Context context) {
		m_context = context;
		m_dbHelper = new DatabaseHelper(m_context);
	}

	/**
	 * On first use getWritableDatabase creates the file and runs onCreate; if it throws, m_db
	 * stays null and the object silently acts as an empty store.
	 */
	protected void open() {
		try {
			m_db = m_dbHelper.getWritableDatabase();
		}
		catch (Exception e) {
			m_db = null;
		}
	}

	protected void close() {
		m_dbHelper.close();
	}

	/**
	 * A new row starts with status 0 (in progress), size 0 and stop_request 0, written as strings
	 * and stored in integer columns. Because url is the primary key, inserting an existing URL
	 * fails inside SQLiteDatabase.insert and leaves the old row unchanged.
	 */
	protected void insertDownload(String sUrl, String sFilename, String sComponent) {
	    ContentValues initialValues = new ContentValues();
	    initialValues.put("url", sUrl);
	    initialValues.put("filename", sFilename);
	    initialValues.put("component", sComponent);
	    initialValues.put("status", "0");
	    initialValues.put("downloaded_size", "0");
	    initialValues.put("stop_request", "0");
	    if (m_db != null) {
	    	synchronized (this) {
	    	    m_db.insert("downloads", null, initialValues);
	    	}
	    }
	}
	
	/**
	 * A URL that is not in the table deletes nothing.
	 */
	protected void removeDownload(String sUrl) {
		if (m_db != null) {
	    	synchronized (this) {
	            m_db.delete("downloads", "url=?", new String[] {sUrl});
	    	}
		}
	}

	/**
	 * Returns every stored URL in query order; the list is empty when the database is not open or
	 * the query throws.
	 */
	protected ArrayList<String> getDownloads() {
		ArrayList<String> asUrls = new ArrayList<String>();
		Cursor c;
		if (m_db != null) {
			synchronized (this) {
				c = null;
				try {
			        c = m_db.rawQuery("select url from downloads", null);
				}
				catch (Exception e) {
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}
				if (c != null) {
					boolean bHasNext = c.moveToFirst();
					while (bHasNext) {
						asUrls.add(c.getString(0));
						bHasNext = c.moveToNext();
					}
					c.close();
				}
			}
		}
		return (asUrls);
	}
	
	protected String getDownloadComponent(String sUrl) {
		String sComponent = "";
		Cursor c;
		if (m_db != null) {
			synchronized (this) {
				c = null;
				try {
					// Since url is the primary key, at most one row matches, so only the first row
					// is read.
					c = m_db.query(true, "downloads", new String[] {"component"}, 
							       "url=?", new String[] {sUrl}, null, null, null, null);
				}
				catch (Exception e) {
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}
				if (c != null) {
					// unlisted url: keep the default value
					if (c.moveToFirst()) {
						sComponent = c.getString(0);
					}
					c.close();
				}
			}
		}
		return (sComponent);
	}
	
	protected String getDownloadFilename(String sUrl) {
		String sFilename = "";
		Cursor c;
		if (m_db != null) {
			synchronized (this) {
				c = null;
				try {
					c = m_db.query(true, "downloads", new String[] {"filename"}, 
								   "url=?", new String[] {sUrl}, null, null, null, null);
				}
				catch (Exception e) {
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}
				if (c != null) {
					if (c.moveToFirst()) {
						sFilename = c.getString(0);
					}
					c.close();
				}
			}
		}
		return (sFilename);
	}
	
	protected int getDownloadStatus(String sUrl) {
		// A missing row, an unopened database or a failed query all give DOWNLOAD_STATUS_UNLISTED.
		int nStatus = bfgDownload.DOWNLOAD_STATUS_UNLISTED;
		Cursor c;
		if (m_db != null) {
			synchronized (this) {
				c = null;
				try {
					c = m_db.query(true, "downloads", new String[] {"status"}, 
								   "url=?", new String[] {sUrl}, null, null, null, null);
				}
				catch (Exception e) {
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}
				if (c != null) {
					if (c.moveToFirst()) {
						nStatus = c.getInt(0);
					}
					c.close();
				}
			}
		}
		return (nStatus);
	}

	/**
	 * An update on a URL with no row changes nothing and does not create one.
	 */
	protected void setDownloadStatus(String sUrl, int nNewStatus) {
	    ContentValues args = new ContentValues();
	    args.put("status", Integer.valueOf(nNewStatus).toString());
		try {
			if (m_db != null) {
				synchronized (this) {
					m_db.update("downloads", args, "url=?", new String[] {sUrl});
				}
			}
		}
		catch (Exception e) {
			Log.v("bfgDownloadDb", "exception updating database: " + e.toString());
		}
	}
	
	/**
	 * The size is read as an int, the same type the setter stores and bfgDownload.getDownloadSize
	 * returns.
	 */
	protected int getDownloadSize(String sUrl) {
		int nSize = 0;
		Cursor c;
		if (m_db != null) {
			synchronized (this) {
				c = null;
				try {
					c = m_db.query(true, "downloads", new String[] {"downloaded_size"}, 
								   "url=?", new String[] {sUrl}, null, null, null, null);
				}
				catch (Exception e) {
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}
				if (c != null) {
					if (c.moveToFirst()) {
						nSize = c.getInt(0);
					}
					c.close();
				}
			}
		}
		return (nSize);
	}

	protected void setDownloadSize(String sUrl, int nNewSize) {
	    ContentValues args = new ContentValues();
	    args.put("downloaded_size", Integer.valueOf(nNewSize).toString());
		try {
			if (m_db != null) {
				synchronized (this) {
					m_db.update("downloads", args, "url=?", new String[] {sUrl});
				}
			}
		}
		catch (Exception e) {
			Log.v("bfgDownloadDb", "exception updating database: " + e.toString());
		}
	}
	
	protected int getDownloadStopRequest(String sUrl) {
		// -1 means no row; bfgDownload.stopDownload writes 1, and a new row holds 0.
		int nStopRequest = -1;
		Cursor c;
		if (m_db != null) {
			synchronized (this) {
				c = null;
				try {
					c = m_db.query(true, "downloads", new String[] {"stop_request"}, 
								   "url=?", new String[] {sUrl}, null, null, null, null);
				}
				catch (Exception e) {
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}
				if (c != null) {
					if (c.moveToFirst()) {
						nStopRequest = c.getInt(0);
					}
					c.close();
				}
			}
		}
		return (nStopRequest);
	}

	protected void setDownloadStopRequest(String sUrl, int nStopRequest) {
	    ContentValues args = new ContentValues();
	    args.put("stop_request", Integer.valueOf(nStopRequest).toString());
		try {
			if (m_db != null) {
				synchronized (this) {
					m_db.update("downloads", args, "url=?", new String[] {sUrl});
				}
			}
		}
		catch (Exception e) {
			Log.v("bfgDownloadDb", "exception updating database: " + e.toString());
		}
	}
	
    /**
     * Opens database "downloads_db" at schema version 1.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

    	DatabaseHelper(Context context) {
            super(context, "downloads_db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	try {
	            // Only url is unique; filename and component are required, and the three numeric
	            // columns may be null.
	            db.execSQL("create table downloads (url text not null primary key, " +
	            				                   "filename text not null, " +
	            				                   "component text not null, " +
	            								   "status integer, " +
	            								   "downloaded_size integer, " +
	            								   "stop_request integer)");
	            Log.v("bfgDownloadDb", "table created");
        	}
        	catch (Exception e) {
        		Log.v("bfgDownloadDb", "exception creating database: " + e.toString());
        	}
        }

        /**
         * This body is empty, so raising the version number in the constructor would keep the old
         * schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
