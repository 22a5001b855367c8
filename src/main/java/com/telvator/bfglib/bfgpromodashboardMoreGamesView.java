/*
 * Shows a tappable promo image in the dashboard and keeps that image current from a promo server.
 * start builds the button, deletes cache folders named by keys in the previously saved JSON,
 * reloads that JSON and fires the promo request, then draws whatever is cached. When the request
 * finishes, a response with status "OK" queues each image URL not already cached for the same
 * pic_time, and the JSON is saved to prefs. The queue is then downloaded one URL at a time, and
 * after the last file is written updateUI runs through the handler. Connection callbacks tell the
 * two requests apart by comparing against the current request fields.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class bfgpromodashboardMoreGamesView extends bfgpromodashboardBaseView implements bfgURLConnectionListener{
	private static final String TAG = "bfgpromodashboardMoreGamesView";
	
	public static final int PROMOBUTTON_ID = 0x00004001;
	
	private static final String kMobileServicesStatusOK = "OK";
	/**
	 * Indexed by mResType in portrait layout, so mResType must stay within 0..3; index 0 gets no
	 * bottom margin.
	 */
	private static final int[] kBottomMargin = { 0, 6, 6, 6 };
	
	private ImageButton promoButton;
	/**
	 * Created with the view, so it posts to the looper of the thread that constructed it.
	 */
	private Handler mHandler = new Handler();
	
	private byte[] responseData;
	private byte[] imageResponseData;
	private Vector<String> imagesToDownload = new Vector<String>();
	private bfgURLConnection mPromoURLRequest;
	private bfgURLConnection mImageURLRequest;
	/**
	 * pic_time from the saved JSON; a new response with a different pic_time forces every image to
	 * download again.
	 */
	private int lastPicTime;
	private Hashtable<String, Object> jsonDictionary;
	
	public bfgpromodashboardMoreGamesView(Context context)
	{
		super(context);
	}
	
	public void start (ZipLoaderVM zFile, ZipLoaderVM gs_zFile, View.OnClickListener listener)
	{
		super.start (zFile, gs_zFile, listener);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Landscape pins the button to the top; portrait only centres it horizontally.
		if (mLandscape)
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		promoButton = new ImageButton(getContext());
		promoButton.setScaleType (ImageView.ScaleType.FIT_START);
		promoButton.setAdjustViewBounds (true);
		promoButton.setId (PROMOBUTTON_ID);
		promoButton.setOnClickListener(listener);
		promoButton.setBackgroundResource(0);
		promoButton.setLayoutParams(params);
		addView (promoButton);
		
		// Old cache folders go first, and requestData then reloads the saved JSON so updateUI can
		// show a cached image before the network answers.
		removeOldDocumentFiles();
		requestData();
		updateUI();
	}			
	
	public void removeOldDocumentFiles()
	{	
		String[] keys = { "image","image-landscape" };
		
		Hashtable<String, Object> oldJSON = (Hashtable<String, Object>)bfgUtils.readFromPrefs(bfgManager.getParentViewController(), "promoJSON", null);
		
		if (oldJSON != null)
		{
			for (int i=0; i<keys.length; i++)
			{
				String key = keys[i];
				
				String lastItem = (String)oldJSON.get(key);
				if (lastItem != null)
				{
					String dataDirPath = bfgUtils.getExternalCachePath() + "/" + key;
					File dataDir = new File (dataDirPath);
					if (dataDir.exists())
					{
						bfgUtils.deleteDirectory(dataDir);
					}
				}
		 	}
		}
	}
	
	
	public void requestData()
	{
		Hashtable<String, Object> oldJSON = (Hashtable<String, Object>)bfgUtils.readFromPrefs (bfgManager.getParentViewController(), "promoJSON", null);
		
		if (oldJSON != null)
		{
			jsonDictionary = oldJSON;
			if (jsonDictionary.get("pic_time") != null)
			{
				lastPicTime = bfgUtils.readIntFromDictionary (jsonDictionary, "pic_time", 0);		
			}
		}
		
		String request = bfgUtils.replaceURLKeywords("VAR_SERVER/3/promo.php?bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&platform=android&app_store=VAR_APP_STORE&resolution=VAR_RESOLUTION");
		mPromoURLRequest = new bfgURLConnection(request, this);
		mPromoURLRequest.start();
			
	}
	
	public void updateUI ()
	{
		String currentImage = null;
		
		// With both keys present the orientation picks one, and without "image-landscape" portrait
		// gets no name. For example, portrait with only "image" saved falls back to promo.png.
		if (jsonDictionary != null)
		{
			if (jsonDictionary.get("image-landscape") != null)
			{
				if (mLandscape)
					currentImage = (String)jsonDictionary.get("image-landscape");
				else
					currentImage = (String)jsonDictionary.get("image");
			}
			else
			{
				if (mLandscape)
					currentImage = (String)jsonDictionary.get("image");
			}		
		}
		
		Bitmap image = null;
		if (currentImage != null && currentImage.length() > 0)
		{
			String imageFilename = bfgUtils.lastPathComponent(currentImage);
			if (imageFilename != null)
			{
				String cachePath = bfgUtils.getExternalCachePath();
				String imagePath = cachePath + "/" + imageFilename;
				image = bfgUtils.loadImageFromPath(imagePath);
			}
		}
		
		// Covers no chosen name and a missing or unreadable cached file alike.
		if (image == null)
			image = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "promo.png");
		
		promoButton.setImageBitmap(image);
		promoButton.setPadding(0, 0, 0, 0);
	}


	public void updateImageCache()
	{
		String responseStr = null;
		
		try {
			// A null or undecodable response is caught here and leaves responseStr null, so
			// nothing below changes and the previous JSON stays in use.
			responseStr = new String(responseData, "UTF-8");
		} catch (Exception e) { }
		
		Hashtable<String, Object> newJSON = null;
		if (responseStr != null)
		{
			newJSON = bfgSettings.readFromJSON(responseStr, null);
		}
		
		boolean responseOK = false;
		
		if (newJSON != null)
		{
			String status = (String)newJSON.get("status");
			if (status != null && status.equals (kMobileServicesStatusOK))
				responseOK = true;
			else
				responseOK = false;
		}
		
		if (responseOK)
		{
			String base = (String)newJSON.get("basepath");
			
			if (newJSON.get("image") != null)		
				saveDataInCaches (base + (String)newJSON.get("image"), bfgUtils.readNumberFromDictionary(newJSON, "pic_time"));
			
			if (newJSON.get("image-landscape") != null)
				saveDataInCaches (base + (String)newJSON.get("image-landscape"), bfgUtils.readNumberFromDictionary(newJSON, "pic_time"));
			 
			jsonDictionary = newJSON;
			
			// Cleared only on success; a rejected response leaves the old bytes in place.
			responseData = null;
			
			bfgUtils.writeToPrefs (bfgManager.getParentViewController(), "promoJSON", jsonDictionary);
			
			// Only the head of the queue is started here; imageDownloadComplete starts the rest in
			// turn.
			if (imagesToDownload.size() > 0)
			{
				mImageURLRequest = new bfgURLConnection(imagesToDownload.get(0), this);
				mImageURLRequest.start();
			}
		}
	}
	
	
	public void saveDataInCaches(String imagePath, Number pic_time)
	{
		if (imagePath != null)
		{
			String imageFilename = bfgUtils.lastPathComponent(imagePath);
			String cachePath = bfgUtils.getExternalCachePath();
			
			File imageFile = null;
			// The existing file is checked only when pic_time is unchanged. For example, with
			// lastPicTime 5, a pic_time of 5 with the file present skips it, while 6 queues it
			// anyway.
			if (lastPicTime == pic_time.intValue())
			{
				String dataPath = cachePath + "/" + imageFilename;
				imageFile = new File(dataPath);
			}
			
			if (imageFile == null || !imageFile.exists())
			{
				imagesToDownload.add(imagePath);
			}
		}
	}
	
	
	private void requestComplete()
	{
		updateImageCache();
	}
	
	private void imageDownloadComplete ()
	{
		byte[] imageData = imageResponseData;
		// With no bytes received nothing is written and the queue is not advanced.
		if (imageData != null)
		{
			// The queue head is the URL just requested, because it is removed only after its file
			// is written.
			String filename = bfgUtils.lastPathComponent(imagesToDownload.get(0));
			bfgUtils.writeDataToExternalFile(imageData, bfgUtils.getExternalCachePath() + "/" + filename);
			imagesToDownload.remove(0);
			
			if (imagesToDownload.size() > 0)
			{
				mImageURLRequest = new bfgURLConnection(imagesToDownload.get(0), this);
				mImageURLRequest.start();
			}
			else
			{
                // The UI update runs on the handler's thread, and orientation is read again
                // because it may have changed during the downloads.
                mHandler.post(new Runnable(){
					public void run() {
						mLandscape = bfgUtils.sharedInstance().isLandscape();
						updateUI();
					};
				});
			}
		}		
	}
	
	@Override
	public void onRearrangeViews ()
	{
		super.update();
		
		updateUI();
		
		// Changes the margins of this view inside its parent; the button's own layout is
		// untouched.
		RelativeLayout.LayoutParams moreGamesViewParams = (RelativeLayout.LayoutParams)this.getLayoutParams();
		if (mLandscape)
		{
			moreGamesViewParams.setMargins(0, 0, 0, 0);
		}
		else
		{
           moreGamesViewParams.setMargins(0, 0, 0, kBottomMargin[mResType] );
           moreGamesViewParams.height = LayoutParams.WRAP_CONTENT;
		}

		this.setLayoutParams (moreGamesViewParams);
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, byte[] data) 
	{
		// Bytes are only stored here; they are processed in connectionDidFinishLoading.
		if (connection == mPromoURLRequest)
		{
			responseData = data;
		}
		else if (connection == mImageURLRequest)
		{
			imageResponseData = data;
		}
	}
	
	@Override
	public void connection (bfgURLConnectionInterface connection, String data)
	{
		if (connection == mPromoURLRequest)
		{
			
		}
		else if (connection == mImageURLRequest)
		{
			
		}
	}
	
	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) 
	{
		if (connection == mPromoURLRequest)
		{
			// The field is cleared before the handler runs, so a next image request assigned
			// inside imageDownloadComplete is not overwritten afterwards.
			mPromoURLRequest = null;
			requestComplete();
		}
		else if (connection == mImageURLRequest)
		{
			mImageURLRequest = null;
			imageDownloadComplete();
		}
	}	
	
	/**
	 * Response codes are ignored; the outcome is judged only from the body.
	 */
	@Override
	public void connection(bfgURLConnectionInterface connection, int response) {
		
	}

}
