/*
 * Builds a promo dashboard entirely in code and runs it either full screen or as a smaller window.
 * onCreate settles the windowed mode, reads the screen class and orientation, and takes two zip
 * archives from bfgManager. It then builds a nested RelativeLayout tree, hands the archives to the
 * title, weekly-deal and game-icon views, and sizes everything with rearrangeViews. rearrangeViews
 * runs again on every orientation change and moves the title between two parents, so the same
 * child views serve both layouts. Sizes come from per-resolution tables indexed by mResType;
 * getPadding turns the space left around the desired content size into padding. Clicks from the
 * child views all reach onClick, which dismisses the activity in different ways depending on the
 * clicked view's ID.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

// Promo dashboard activity showing the main title, the weekly deal and the game icons.

public class bfgpromodashboardViewController extends Activity implements View.OnClickListener
{
	private static final String TAG = "bfgpromodashboardViewController";
	/**
	 * Frame border thickness in pixels per side; getPadding subtracts it twice per axis, and
	 * createViews and loadBackground give the frame the same 10-pixel padding.
	 */
	static final int kBorderWidth = 10;
	protected boolean mOnlyDismissDashboard;
	/**
	 * Subtracted from the title wrapper's bottom padding in landscape, so the title's box ends
	 * this many pixels short of the weekly view's top inset.
	 */
	private static final int kBottomDropShadowHeight = 14;
	
	private 	 RelativeLayout 					mRootLayoutContainer, mRootLayout, mContentWrapper;
	protected	bfgpromodashboardBaseView			mMainTitle;
	private bfgpromodashboardWeeklyView				mWeeklyView;
	private bfgpromodashboardGameIconsView			mGameIconsView;
	private RelativeLayout							mFrameImageView, mMainTitleWrapper;
	private ImageView mBackgroundImageView;
	private GradientRelativeLayout							mBackgroundGradient;
	private bfgpromodashboardCloseButton			mCloseButton;
	private RelativeLayout							mCenterContent;
	
	/**
	 * When false, pressing back closes every activity through bfgManager; onStart sets it back to
	 * false each time the activity becomes visible.
	 */
	protected boolean									onlyDismissDashboard;
	private ZipLoaderVM					mResourcesZipFile;
    private ZipLoaderVM					mGameSpecificZipFile;
	/**
	 * Used as the row index into every size table below, and each table has four rows, so this
	 * must be 0 to 3.
	 */
	private int		mResType;		// screen resolution
	private boolean	mLandscape;		// screen orientation
	private boolean	mIsWindowed;	// is piggyback mode?
	// IDs for layout views
    protected static final int MAINTITLEVIEW_ID = 0x9002;
    protected static final int WEEKLYVIEW_ID = 0x9001;
    protected static final int GAMEICONSVIEW_ID = 0x9003;
    protected static final int WINDOWFRAME_ID = 0x9004;
    protected static final int PROMOFRAME_ID = 0x9005;
    protected static final int GRADIENTVIEW_ID = 0x9008;
    protected static final int CENTER_CONTENT_ID = 0x9020;
    protected static final int CLOSEBUTTON_ID = 0x9016;
    protected static final int CLICKCATCHERVIEW_ID = 0x9017;
    protected static final int ROOTLAYOUT_ID = 0x9018;
    protected static final int MAINTITLEWRAPPER_ID = 0x9019;
	protected static final int PROMOINTERIORCENTER_ID = 0x9014;
	protected static final int PROMOINTERIORICONSTOP_ID = 0x9015;
	protected static final int PROMOINTERIORRIGHT_ID = 0x9013;
	protected static final int PROMOINTERIORLEFT_ID = 0x9012;
	
	/**
	 * Title width used in landscape and title height used in portrait, one entry per resolution
	 * type.
	 */
	protected static final int[] kTitleWidths = {232, 257, 284, 284};
	protected static final int[] kTitleHeights = {167, 296, 320, 320};
	/**
	 * Only the first column, the left margin, is read, and only in landscape; the top margin comes
	 * from the computed padding instead.
	 */
	protected static final int[][] kWeeklyViewMargins = {{3, 25, 0, 0}, {27, 37, 0, 0}, {32, 41, 0, 0}, {32, 41, 0, 0}};
	protected static final int[] kWeeklyViewMarginTopPortrait = {30, 25, 35, 35};
	private static final int[][] kGameIconViewMarginsLandscape = {{9, 0, 0, 0}, {32, 9, 0, 0}, {37, 13, 0, 0}, {37, 13, 0, 0}};
	protected static final int[][] kGameIconViewMarginsPortrait = {{4, 26, 0, 0}, {4, 11, 0, 0}, {4, 13, 0, 0}, {4, 13, 0, 0}};
	/**
	 * Width and height the dashboard content wants per resolution type; getPadding turns the
	 * difference from the screen size into padding.
	 */
	private static final int[][] kDesiredDimensionsLandscape = {{642, 360}, {747, 421}, {829, 467}, {829, 467}};
	private static final int[][] kDesiredDimensionsPortrait = {{406, 662}, {463, 845}, {514, 863}, {514, 863}};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bfgUtils.initialize();
        // Must run before isWindowed is read below, because onInitDashboard is what sets the
        // windowed flag.
        onInitDashboard();
        
        mIsWindowed = bfgManager.sharedInstance().isWindowed();
        mResType = bfgUtils.sharedInstance().getScreenResolutionType();
        mLandscape = bfgUtils.sharedInstance().isLandscape();
        // The archives are read before createViews because the close button is constructed with
        // mResourcesZipFile.
        mResourcesZipFile = bfgManager.sharedInstance().gdnZipFile();
        mGameSpecificZipFile =  bfgManager.sharedInstance().gameZipFile();

		// Views are built before the null check, so a content view is set even when the method
		// returns early.
		createViews();

		// Defensive programming just to ensure we don't use null objects that are crucial for us
		if( mResourcesZipFile == null || mGameSpecificZipFile == null )
		{
			// Without either archive the title, data setup, layout, activityCreated registration
			// and draw guard are all skipped.
			bfgManager.sharedInstance().sendContinueMessage();
			return;
		}
		
		if( mMainTitle != null )
			mMainTitle.start(mResourcesZipFile, mGameSpecificZipFile, this);

		// The weekly and icon views get their data before layout, so rearrangeViews positions
		// populated views.
		updateViews();
		
		layoutViews();

		rearrangeViews();
		
		bfgManager.activityCreated(this);
		
		preventSpuriousDraws();
	}
	
	/**
	 * Registers a pre-draw hook that returns true, letting the frame draw, only when the display's
	 * width and height agree with mLandscape: wider in landscape, taller in portrait. Returning
	 * false cancels that draw pass, so nothing is painted with a layout meant for the other
	 * orientation.
	 */
	private void preventSpuriousDraws()
	{
		// prevent spurious draws while the display orientation doesn't match the layout yet
		final bfgpromodashboardViewController controller = this;
		mRootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		    public boolean onPreDraw() {
		    	Display display = controller.getWindowManager().getDefaultDisplay();
				int w = display.getWidth();
				int h = display.getHeight();
		        
		        if ((mLandscape && w > h) || (!mLandscape && h > w))
		            return true;
		        else
		            return false;
		    }
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		onlyDismissDashboard = false;
	}

	@Override
    public void onResume() {
		super.onResume();
		bfgManager.resume(this.getClass());
	}
	@Override
    public void onPause() {
		super.onPause();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if( nc != null )
			nc.removeObserver(this);
		bfgManager.pause(this.getClass());
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		if (mWeeklyView != null)
			mWeeklyView.destroy();
		if (mGameIconsView != null)
			mGameIconsView.destroy();
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) 
	{
	     // Re-arrange the views for the new orientation
	     super.onConfigurationChanged(newConfig);
	     // mResType is not re-read here; only the orientation flag changes, and rearrangeViews
	     // recomputes padding and child placement from it.
	     mLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
	     rearrangeViews();
	     mRootLayout.invalidate();
	}
	
	protected void onInitDashboard()
	{		
		// Windowed mode is chosen whenever this is not the first time, and the choice is logged
		// with "pm" for windowed or "fs" for full screen.
		bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isFirstTime());

		if( bfgManager.sharedInstance().isWindowed() )
			bfgReporting.sharedInstance().logData(17, "pm");
		else
			bfgReporting.sharedInstance().logData(17, "fs");
	}
	
	/**
	 * The container holds the root layout and the close button; the root holds the background
	 * image and the frame; the frame holds the gradient and the center content; the center content
	 * holds the content wrapper with the weekly and icon views. The main title is not attached
	 * here, because rearrangeViews places it. Title, weekly and icon views that are already set
	 * are reused.
	 */
	protected void createViews()
	{
		// Setup each piece of content individually to add to a relative layout
		mIsWindowed = bfgManager.sharedInstance().isWindowed();
		mLandscape = bfgUtils.sharedInstance().isLandscape();
		mResType = bfgUtils.sharedInstance().getScreenResolutionType();
		
		mRootLayoutContainer = new RelativeLayout(this);
		mMainTitleWrapper = new RelativeLayout(this);
		mMainTitleWrapper.setId(MAINTITLEWRAPPER_ID);
		mMainTitleWrapper.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		mRootLayout = new RelativeLayout(this);
		// Semi-transparent black in windowed mode, opaque black full screen.
		mRootLayout.setBackgroundColor(mIsWindowed ? 0x80000000 : 0xFF000000);        // background color
		mRootLayout.setId(ROOTLAYOUT_ID);
		mRootLayout.setOnClickListener(this);		// any click within this root view should dismiss the controller
		
		mBackgroundImageView = new ImageView(this);
		mBackgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Stays hidden until a background image loads; the gradient is shown instead when none
		// does.
		mBackgroundImageView.setVisibility(View.INVISIBLE);
		
		mRootLayout.addView(mBackgroundImageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		mBackgroundGradient = new GradientRelativeLayout(this);
		mBackgroundGradient.setId(GRADIENTVIEW_ID);
	    
	    mFrameImageView = new RelativeLayout(this);
	    mFrameImageView.setId(WINDOWFRAME_ID);
	    mFrameImageView.setPadding(10, 10, 10, 10);
	    
		mCenterContent = new RelativeLayout(this);
		mCenterContent.setId(CENTER_CONTENT_ID);
		
		mContentWrapper = new RelativeLayout(this);
		
		// A title already assigned to the protected field before createViews runs is kept rather
		// than replaced.
		if(mMainTitle == null)
			mMainTitle = new bfgpromodashboardMainTitleView(this);
		mMainTitle.setId(MAINTITLEVIEW_ID);
		
		if (mWeeklyView == null)
			mWeeklyView = new bfgpromodashboardWeeklyView(this);
		mWeeklyView.setId(WEEKLYVIEW_ID);
		mContentWrapper.addView(mWeeklyView);
		
		if (mGameIconsView == null)
			mGameIconsView = new bfgpromodashboardGameIconsView(this);
		mGameIconsView.setId(GAMEICONSVIEW_ID);
		mContentWrapper.addView(mGameIconsView);
		
		mRootLayoutContainer.addView(mRootLayout);
		mRootLayout.addView(mFrameImageView);
		// The frame also listens for clicks, but its ID has no case in onClick, so taps inside the
		// frame are consumed there and only taps outside it reach the dismissing root layout.
		mFrameImageView.setOnClickListener(this);
	    mFrameImageView.addView(mBackgroundGradient, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	    mCenterContent.addView(mContentWrapper, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	    mFrameImageView.addView(mCenterContent, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	       
	    setContentView(mRootLayoutContainer);
        
	    // close button stuff
	    mCloseButton = new bfgpromodashboardCloseButton(this, mResourcesZipFile);
	    mCloseButton.setId(CLOSEBUTTON_ID);
	    mCloseButton.setOnClickListener(this);
	    // Reuses the layout params the button already carries, adding rules that pin it to the
	    // root layout's top-right corner.
	    RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) mCloseButton.getLayoutParams();
	    closeButtonParams.addRule(RelativeLayout.ALIGN_TOP, ROOTLAYOUT_ID);
	    closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, ROOTLAYOUT_ID);
	    mCloseButton.setLayoutParams(closeButtonParams);
	    mRootLayoutContainer.addView(mCloseButton, closeButtonParams);
	    
	    setContentView(mRootLayoutContainer);
	}

	/**
	 * Reloads the background, then derives padding from the desired size for the current
	 * orientation and resolution and places the children. In windowed mode all padding is halved;
	 * full screen the root gets none and only the center content is inset sideways. Example:
	 * landscape row 0 wants 642x360 on an 800x480 screen, so getPadding gives {69, 50, 69, 50},
	 * and windowed root padding becomes 34, 25, 34, 25.
	 */
	private void rearrangeViews()
	{		
		// refresh assets



		Bitmap img = null;
		// Windowed mode takes background-win.png from the game archive only when skinned; full
		// screen takes background.png from the game archive when the minimum-resolution check
		// passes, and from the common archive otherwise.
		if( bfgManager.sharedInstance().isWindowed() )
		{
			img = bfgUtils.loadImageFromZipFile(bfgManager.sharedInstance().isSkinned() ? mGameSpecificZipFile : mResourcesZipFile, "background-win.png");
		}
		else
		{
			img = bfgUtils.loadImageFromZipFile(bfgUtils.hasMinimumResolution(1) ? mGameSpecificZipFile : mResourcesZipFile, "background.png");
		}
		
		// A loaded image hides the gradient; a missing image shows the gradient in its place.
		if (img != null)
		{
			mBackgroundImageView.setImageBitmap(img);
			mBackgroundImageView.setVisibility(View.VISIBLE);
			if (mBackgroundGradient != null) 
				mBackgroundGradient.setVisibility(View.INVISIBLE);

		}
		else
		{
			mBackgroundImageView.setVisibility(View.INVISIBLE);
			if (mBackgroundGradient != null)
				mBackgroundGradient.setVisibility(View.VISIBLE);
		}
		
		int[] padding;
		if( mLandscape )
		{
			padding = getPadding(kDesiredDimensionsLandscape[mResType][0], kDesiredDimensionsLandscape[mResType][1]);
			// The title wrapper gets the same vertical inset as the weekly view's top margin, with
			// the bottom reduced by the drop shadow. Example: full screen with padding[1] of 50
			// gives a top of 50 and a bottom of 36.
			if (mIsWindowed)
				mMainTitleWrapper.setPadding(0, padding[1]/2, 0, (padding[1]/2)-kBottomDropShadowHeight);
			else
				mMainTitleWrapper.setPadding(0, padding[1], 0, padding[1]-kBottomDropShadowHeight);
		}
		else
			padding = getPadding(kDesiredDimensionsPortrait[mResType][0], kDesiredDimensionsPortrait[mResType][1]);
		
		if (mIsWindowed)
		{
			mRootLayout.setPadding(padding[0]/2, padding[1]/2, padding[2]/2, padding[3]/2);
			mCenterContent.setPadding(padding[0]/2, 0, padding[2]/2, 0);
			
			// close button stuff
			mCloseButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams closeBtnParams = (RelativeLayout.LayoutParams) mCloseButton.getLayoutParams();
			int[] closeButtonDims = new int[2];
			mCloseButton.getDimensions(closeButtonDims);
			// Offsets the close button by the halved top and right padding, so it follows the
			// corner of the inset window.
			mCloseButton.positionButton(padding[1]/2, padding[2]/2);
			mCloseButton.setLayoutParams(closeBtnParams);
		}
		else // not windowed, so padding around the wrapper should be zero
		{
			mRootLayout.setPadding(0, 0, 0, 0);
			mCenterContent.setPadding(padding[0], 0, padding[2], 0);
			mCloseButton.setVisibility(View.INVISIBLE);
		}
		
		// lay out subviews according to current orientation and parent layout constraints

		if( mLandscape )
		{
			RelativeLayout.LayoutParams weeklyViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			weeklyViewParams.addRule(RelativeLayout.RIGHT_OF, MAINTITLEWRAPPER_ID);
			mWeeklyView.setLayoutParams(weeklyViewParams);
			if (mIsWindowed)
				mWeeklyView.setMargins(kWeeklyViewMargins[mResType][0], padding[1]/2);
			else
				mWeeklyView.setMargins(kWeeklyViewMargins[mResType][0], padding[1]);

			RelativeLayout.LayoutParams gameIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			gameIconParams.setMargins(kGameIconViewMarginsLandscape[mResType][0], kGameIconViewMarginsLandscape[mResType][1], 0, 0);
			gameIconParams.addRule(RelativeLayout.RIGHT_OF, MAINTITLEWRAPPER_ID);
			gameIconParams.addRule(RelativeLayout.BELOW, WEEKLYVIEW_ID);
			mGameIconsView.setLayoutParams(gameIconParams);
			
			RelativeLayout.LayoutParams mainTitleParams = new RelativeLayout.LayoutParams(kTitleWidths[mResType], RelativeLayout.LayoutParams.FILL_PARENT);
			mMainTitle.setLayoutParams(mainTitleParams);
			
			// A view can have only one parent, so the title is detached from wherever the previous
			// pass put it before being re-added; addView throws otherwise.
			if (mMainTitle.getParent() != null)
				((ViewGroup) mMainTitle.getParent()).removeView(mMainTitle);
			mMainTitleWrapper.addView(mMainTitle);

			// The ID lookup stops the wrapper from being added a second time on repeated landscape
			// passes.
			if (mContentWrapper.findViewById(MAINTITLEWRAPPER_ID) == null)
				mContentWrapper.addView(mMainTitleWrapper);
		}
		else // portrait mode
		{

			RelativeLayout.LayoutParams weeklyViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// In portrait the weekly view hangs below the title's own ID, because the title sits
			// directly in the content wrapper.
			weeklyViewParams.addRule(RelativeLayout.BELOW, MAINTITLEVIEW_ID);
			mWeeklyView.setLayoutParams(weeklyViewParams);
			mWeeklyView.setMargins(0, kWeeklyViewMarginTopPortrait[mResType]);
			
			RelativeLayout.LayoutParams gameIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			gameIconParams.setMargins(kGameIconViewMarginsPortrait[mResType][0], kGameIconViewMarginsPortrait[mResType][1], 0, 0);
			gameIconParams.addRule(RelativeLayout.BELOW, WEEKLYVIEW_ID);
			mGameIconsView.setLayoutParams(gameIconParams);
			
			RelativeLayout.LayoutParams mainTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, kTitleHeights[mResType]);
			mMainTitle.setLayoutParams(mainTitleParams);
			
			if (mMainTitle.getParent() != null)
				((ViewGroup) mMainTitle.getParent()).removeView(mMainTitle);
			mContentWrapper.addView(mMainTitle);

			// The title wrapper is now empty and no longer referenced by any rule, so it is taken
			// out of the content wrapper.
			if (mContentWrapper.findViewById(MAINTITLEWRAPPER_ID) != null)
				mContentWrapper.removeView(mMainTitleWrapper);
			
			RelativeLayout.LayoutParams contentWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			contentWrapperParams.addRule(RelativeLayout.CENTER_VERTICAL);
			mContentWrapper.setLayoutParams(contentWrapperParams);
		}
		
		
		// rearrange text in corresponding views
		mGameIconsView.onRearrangeViews();
		mMainTitle.onRearrangeViews();
		mWeeklyView.onRearrangeViews();

		mRootLayout.requestLayout();
	}
	
	private void updateViews()
	{
		if (mWeeklyView != null)
			mWeeklyView.setup(mResourcesZipFile, mGameSpecificZipFile, this);
		if (mGameIconsView != null)
			mGameIconsView.start();
	}
	

	/**
	 * Shows the background image or the gradient using the same archive choice as rearrangeViews,
	 * then loads the nine-patch frame from the common archive; the frame is visible only when that
	 * image loads.
	 */
	private void loadBackground()
	{
		Bitmap img = null;
		if( bfgManager.sharedInstance().isWindowed() )
		{
			img = bfgUtils.loadImageFromZipFile(bfgManager.sharedInstance().isSkinned() ? mGameSpecificZipFile : mResourcesZipFile, "background-win.png");
		}
		else
		{
			img = bfgUtils.loadImageFromZipFile(bfgUtils.hasMinimumResolution(1) ? mGameSpecificZipFile : mResourcesZipFile, "background.png");
		}
		
		if( mBackgroundImageView != null )
		{
			if (img != null)
			{
				mBackgroundImageView.setImageBitmap(img);
				mBackgroundImageView.setVisibility(View.VISIBLE);
				if (mBackgroundGradient != null) 
					mBackgroundGradient.setVisibility(View.INVISIBLE);

			}
			else
			{
				mBackgroundImageView.setVisibility(View.INVISIBLE);
				if (mBackgroundGradient != null)
					mBackgroundGradient.setVisibility(View.VISIBLE);
			}
		}
		
		if (mFrameImageView != null)
		{
			int iFrameVisibility = View.INVISIBLE;
			Drawable frameimg = bfgUtils.loadNinePatchFromZip(mResourcesZipFile, "promodashboard_frame.9.png");
			if (frameimg != null)
			{
				mFrameImageView.setBackgroundDrawable(frameimg);
				// Setting a nine-patch background replaces the view's padding with the drawable's
				// own, so the 10-pixel inset matching kBorderWidth is reapplied afterwards.
				mFrameImageView.setPadding(10, 10, 10, 10);
				iFrameVisibility = View.VISIBLE;
			}
			
			mFrameImageView.setVisibility(iFrameVisibility);
		}
	}
	
	private void layoutViews()
	{
		loadBackground();
	}


	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity; the manager is then told, and the weekly view
		// gets its preDestroy call before all activities are optionally closed.
		super.onBackPressed();
		bfgManager.activityFinished(this.getClass());
		if(mWeeklyView != null)
			mWeeklyView.preDestroy();
		if( !onlyDismissDashboard )
		{
			bfgManager.closeAllActivities();
		}
	}
	
	@Override
	public void onClick(View v) {
		Log.d(TAG, String.format("Clicked: %d", v.getId()));
		// Weekly and title IDs come from those view classes, while the close and root IDs are
		// defined here. Every dismissing branch calls finish and then reports the finish to
		// bfgManager.
		int vid = v.getId(); 
		switch(vid)
		{
		// Handle button presses that open the weekly deal
		case bfgpromodashboardWeeklyView.BACKGROUND_ID:
		case bfgpromodashboardWeeklyView.ICON_ID:
			mWeeklyView.dealClicked();
			break;
			
		// Dismiss and continue with branding if it is used
		case bfgpromodashboardMainTitleView.ICON_ID:
		case bfgpromodashboardMainTitleView.PLAY_BTN_ID:
		{
			finish();
			bfgManager.activityFinished(this.getClass());
			if( bfgManager.usingBFGBranding() )
				bfgManager.sharedInstance().startBranding();
			break;
		}
		// Dismiss and return to the main menu
		case bfgpromodashboardMainTitleView.MENU_BTN_ID:
		{
			finish();
			bfgManager.activityFinished(this.getClass());
			bfgReporting.sharedInstance().logDataIncrement(23);
			bfgManager.sharedInstance().sendMainMenuMessage();
			break;
		}
		// Handle taps on the close button or on the root layout
		case CLOSEBUTTON_ID:
		// Taps on the root layout's padding around the frame land here, as do taps on the close
		// button.
		case ROOTLAYOUT_ID:
		{
			finish();
			bfgManager.activityFinished(this.getClass());
			bfgManager.sharedInstance().removeMoreGames();
			break;
		}
		default:
			// NOOP
			break;
		}
	}
	
	/**
	 * Measures the display of bfgManager's parent activity, not this one, and orders width and
	 * height by that activity's orientation. Returns left, top, right and bottom padding, each
	 * half of what remains after the desired size and two borders. Example: portrait row 1 wants
	 * 463x845 on a 720x1280 screen, giving (720-483)/2 = 118 and (1280-865)/2 = 207, so the result
	 * is {118, 207, 118, 207}. With no parent activity the screen size stays 0 and every value
	 * comes out negative.
	 */
	public int[] getPadding(final int desiredWidth, final int desiredHeight)
	{
		int screenPixelWidth = 0, screenPixelHeight = 0;
		Activity activity = bfgManager.getParentViewController();
		
		if (activity != null)
		{
			WindowManager wm = activity.getWindowManager();
			Display display = wm.getDefaultDisplay();
			Configuration config = activity.getResources().getConfiguration();
			int orientation = config.orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// Max and min make the result follow the configured orientation whichever way
				// round the display reports its sizes.
				screenPixelWidth = Math.max(display.getHeight(), display.getWidth());
				screenPixelHeight = Math.min(display.getHeight(), display.getWidth());
			}
			else
			{
				screenPixelWidth = Math.min(display.getHeight(), display.getWidth());
				screenPixelHeight = Math.max(display.getHeight(), display.getWidth());
			}
		}
		
		
		final int paddingInnerWidth = screenPixelWidth - (desiredWidth + (kBorderWidth*2));
		final int paddingInnerHeight = screenPixelHeight - (desiredHeight + (kBorderWidth*2));
		return new int[] {paddingInnerWidth/2, paddingInnerHeight/2, paddingInnerWidth/2, paddingInnerHeight/2};
	}
}
