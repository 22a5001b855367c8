package com.telvator.bfglib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A base class for the individually sized views -- manages the details of resource management (i.e. zipfiles)
 * and model updates on the events triggered from UI.
 */
public abstract class bfgpromodashboardBaseView extends RelativeLayout
{
	// Backing resources
	protected ZipLoaderVM mResourcesZipFile;
	protected ZipLoaderVM mGameSpecificZipFile;

	// Cached flags corresponding to information in the model
	protected int mResType;
	/**
	 * Subclasses index four-entry size tables with mResType, so it must stay within 0..3.
	 */
	protected boolean mIsWindowed;
	protected boolean mTablet;
	protected boolean mLandscape;

	// Shadow defines
	protected float kShadowRadius = 0.75f;
	protected float kShadowDeltaX = 2.0f;
	protected float kShadowDeltaY = 2.0f;
	protected int   kShadowColor = 0x7F000000;

	public bfgpromodashboardBaseView(Context context)
	{
		this(context, null, 0);
	}

	public bfgpromodashboardBaseView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public bfgpromodashboardBaseView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// Flags are filled at construction so they are valid before start() runs.
		update();
	}

	// Stores the zipfiles and refreshes the cached flags
	public void start(ZipLoaderVM resources_zipfile, ZipLoaderVM game_specific_zipfile, View.OnClickListener listener)
	{
		mResourcesZipFile = resources_zipfile;
		mGameSpecificZipFile = game_specific_zipfile;

		update();
	}
	
	public void update()
	{
		// Grab the resolution type for resource size
		mIsWindowed = bfgManager.sharedInstance().isWindowed();
		mResType = bfgUtils.sharedInstance().getScreenResolutionType();
		// Any resolution type above 0 counts as tablet.
		mTablet = mResType > 0;
		mLandscape = bfgUtils.sharedInstance().isLandscape();
	}

	public void destroy()
	{
		// This only drops the zip references; subclasses release their own listeners.
		mResourcesZipFile = null;
		mGameSpecificZipFile = null;
	}

	// Redraw entire visible contents
	abstract public void onRearrangeViews();
}
