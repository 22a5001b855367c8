/*
 * Builds and lays out a promotional dashboard title panel: a game icon, a bold title and two image
 * buttons (play/resume and main menu) on a translucent rounded background. start creates every
 * child view, then runs loadImages, parentViews and styleViews in that order. Images come from the
 * two zip files, the view tree is assembled, and styleViews picks landscape or portrait layout
 * rules, with sizes looked up by mResType in the static tables. onRearrangeViews detaches the
 * whole tree and repeats parenting and styling, so start must have run first. Clicks on the icon
 * and both buttons go to the single listener passed to start.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class bfgpromodashboardMainTitleView extends bfgpromodashboardBaseView {
	private RelativeLayout mIconAndButtonsContainer;
	private bfgpromoDropShadowIcon mIcon;
	private AutoResizingTextView mTitle;
	private RelativeLayout mButtonsRowColumn;
	private RelativeLayout mMainButtonWrapper;
	private TextView mMainButtonText;
	private bfgpromoDropShadowIcon mMainButton;
	private RelativeLayout mPlayButtonWrapper;
	private TextView mPlayButtonText;
	private bfgpromoDropShadowIcon mPlayButton;
	private RelativeLayout mCenterContent;
	private bfgpromoRoundedRectLayout mBackground;
	
	/**
	 * ARGB colour: alpha 0x7F (127 of 255) over black, so the rounded background is roughly half
	 * transparent.
	 */
	private static final int kBackgroundUpColor = 0x7F000000;

	// size tables are indexed by mResType
	private static final int[] kTitleTextSizesLandscape = {20, 28, 30, 16};
	/**
	 * Each table has four entries, so mResType must be 0 to 3. For example, portrait with mResType
	 * 1 gives a 31 title size.
	 */
	private static final int[] kTitleTextSizesPortrait = {50, 31, 36, 36};
	private static final int[] kTitleMinTextSize = {12, 16, 16, 16};
	private static final int[] kButtonTextSizes =  {17, 24, 28, 28};
	private static final int[] kIconSizesLandscape = {86, 120, 132, 132};
	private static final int[] kIconSizesPortrait = {86, 120, 132, 132};
	/**
	 * Each row is {left, top, right, bottom} in the order passed to setPadding. For example,
	 * landscape with mResType 2 pads 19, 37, 20, 25.
	 */
	private static final int[][] kPaddingLandscape = 
		{{20, 29, 21, 13},
		{20, 32, 21, 13},
		{19, 37, 20, 25},
		{19, 37, 20, 25}};
	private static final int[][] kPaddingPortrait =
		{{15, 23, 15, 44},
		{43, 18, 48, 0},
		{46, 18, 47, 0},
		{46, 18, 47, 0}};
	private static final int[] kLabelLeftMarginsPortrait = {38, 70, 70, 70};
	private static final int[] kLabelLeftMarginsLandscape = {43, 63, 70, 70};
	/**
	 * Only entries 0 and 1 are read, as a fixed left margin of 4 and top margin of -3, whatever
	 * mResType is.
	 */
	private static final int[] kTitleMarginsPhoneOnly = {4, -3, 0, 0}; 
	private static final int[] kMinimumTitleHeightPortrait = {57, 91, 103, 103};
	private static final int[] kIconLeftMarginPortrait = {0, -3, -3, -3};
	private static final int[] kIconRightMarginPortrait = {0, 27, 32, 32};
	private static final int[] kTitleTopMarginsLandscape = {3, 2, 4, 4}; 
	private static final int[] kMinimumTitleHeightLandscape = {89, 72, 79, 79};
	private static final int[] kMenuButtonTopMarginPortrait = {20, 20, 20, 20};
	private static final int[] kMenuButtonTopMarginLandscape = {27, 27, 30, 30};
	private static final int[] kButtonWidthLandscape = {138, 217, 241, 241};
	private static final int[] kButtonHeightLandscape = {42, 62, 69, 69};
	private static final int[] kButtonWidthPortrait = {132, 216, 241, 241};
	private static final int[] kButtonHeightPortrait = {40, 63, 68, 68};
	
	private Bitmap mIconBitmap;
	
	/**
	 * The IDs run 0x2001 to 0x2004. RelativeLayout rules below use them to place siblings relative
	 * to each other.
	 */
	private static final int TITLE_ID = 0x2001;
	public static final int ICON_ID = TITLE_ID + 1;
	public static final int PLAY_BTN_ID = TITLE_ID + 2;
	public static final int MENU_BTN_ID = TITLE_ID + 3;
	
	public bfgpromodashboardMainTitleView(Context context) {
		super(context);
	}

	public bfgpromodashboardMainTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public bfgpromodashboardMainTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void start(ZipLoaderVM resourcesZipFile, ZipLoaderVM gameSpecificZipFile, View.OnClickListener clickListener) {
		// update() runs before super.start and before any size table is read, so the mResType,
		// mLandscape and mTablet values used here come after it.
		update();
		
		super.start(resourcesZipFile, gameSpecificZipFile, clickListener);
		
		Context ctxt = getContext();
		
		mCenterContent = new RelativeLayout(getContext());
		mBackground = new bfgpromoRoundedRectLayout(ctxt, kBackgroundUpColor, 0, true, 15);
		
		// Created but never added to any parent; onRearrangeViews only clears it.
		mIconAndButtonsContainer = new RelativeLayout(ctxt); // unparented
		mIcon = new bfgpromoDropShadowIcon(ctxt);
		mIcon.setId(ICON_ID);
		mIcon.setOnClickListener(clickListener);
		
		mTitle = new AutoResizingTextView(ctxt);
		mTitle.setId(TITLE_ID);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setTextColor(0xFFFFFFFF);
		// ARGB 0xFFFFFFFF is opaque white. The title string comes from a localisation key rather
		// than a literal.
		mTitle.setText(bfgStrings.stringFromKey("bfgpromodashboard_maintitle/maintitle"));
		
		mButtonsRowColumn = new RelativeLayout(ctxt);
		
		mPlayButtonWrapper = new RelativeLayout(ctxt);
		// The wrapper and the play button inside it share PLAY_BTN_ID. Rules in mButtonsRowColumn
		// that name PLAY_BTN_ID resolve to the wrapper, because the wrapper is the sibling there.
		mPlayButtonWrapper.setId(PLAY_BTN_ID);
		mPlayButtonText = new TextView(ctxt);
		mPlayButtonText.setTextColor(0xFF003399);
		mPlayButtonText.setTypeface(Typeface.DEFAULT_BOLD);
		// Play text is "resume" when the manager reports windowed mode, otherwise "play now".
		String playText = bfgStrings.stringFromKey((bfgManager.sharedInstance().isWindowed() ? "bfgpromodashboard/resume_buttontitle" : "bfgpromodashboard/playnow_buttontitle"));
		mPlayButtonText.setText(playText);
		
		mPlayButton = new bfgpromoDropShadowIcon(getContext());
		mPlayButton.setDropShadowParams(0.0f, 0, 0, 0);
		mPlayButton.setId(PLAY_BTN_ID);
		mPlayButton.setOnClickListener(clickListener);
		
		mMainButtonWrapper = new RelativeLayout(ctxt);
		mMainButtonWrapper.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mMainButtonText = new TextView(ctxt);
		mMainButtonText.setTextColor(0xFF003399);
		// Uses size index 0 as a placeholder. styleViews later overwrites it with the size for
		// mResType.
		mMainButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kButtonTextSizes[0]);
		mMainButtonText.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Tablets use a different key for the menu label than phones. The label is kept to one
		// line and cut with an ellipsis at the end.
		String homeText = bfgStrings.stringFromKey((mTablet ? "bfgpromodashboard/mm_buttontitle" : "bfgpromodashboard/m_buttontitle"));
		mMainButtonText.setText(homeText);
		mMainButtonText.setMaxLines(1);
		mMainButtonText.setEllipsize(TextUtils.TruncateAt.END);
		
		mMainButton = new bfgpromoDropShadowIcon(getContext());
		mMainButton.setDropShadowParams(0.f, 0, 0, 0);
		mMainButton.setOnClickListener(clickListener);
		mMainButton.setId(MENU_BTN_ID);
		
		if (!mIsWindowed) {
			// INVISIBLE, not GONE, so the wrapper still takes its space and the play button's
			// position does not change when the menu button is hidden.
			mMainButtonWrapper.setVisibility(View.INVISIBLE);
		}
		
		// Order matters: images are loaded first, then parentViews builds the tree, then
		// styleViews sets layout params on the parented views.
		loadImages();
		parentViews();
		styleViews();
	}
	
	public void styleViews() {
		// Button labels use raw pixel units. For example, mResType 1 gives 24px labels on both
		// buttons.
		mPlayButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kButtonTextSizes[mResType]);
		mMainButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kButtonTextSizes[mResType]);
		if (mLandscape) {
			styleLandscape();
		} else {
			stylePortrait();
		}
	}
	
	public void parentViews() {
		// Each button is added before its label, so the label is drawn on top of the button image.
		mPlayButtonWrapper.addView(mPlayButton);
		mPlayButtonWrapper.addView(mPlayButtonText);
		
		mMainButtonWrapper.addView(mMainButton);
		mMainButtonWrapper.addView(mMainButtonText);
		
		mButtonsRowColumn.addView(mPlayButtonWrapper);
		mButtonsRowColumn.addView(mMainButtonWrapper);
		
		mCenterContent.addView(mIcon);
		mCenterContent.addView(mTitle);
		mCenterContent.addView(mButtonsRowColumn);
		
		// Nesting is mBackground, then mCenterContent, then icon, title and the buttons row.
		// Sibling ID rules only work within the same parent.
		mBackground.addView(mCenterContent);
		
		// Adding a view that already has a parent throws IllegalStateException, so a second call
		// needs the tree detached first, as onRearrangeViews does.
		addView(mBackground);
	}
	
	public void styleLandscape() {
		mTitle.setTextSize(kTitleTextSizesLandscape[mResType]);
		mTitle.setMinTextSize(kTitleMinTextSize[mResType]);
		mTitle.setMaxTextSize(kTitleTextSizesLandscape[mResType]);
		
		// The third argument is half the button height. For example, mResType 1 gives 217x62 with
		// 62/2.0f = 31.0f.
		mMainButton.setDimensions(kButtonWidthLandscape[mResType], kButtonHeightLandscape[mResType], kButtonHeightLandscape[mResType]/2.0f); 
		mPlayButton.setDimensions(kButtonWidthLandscape[mResType], kButtonHeightLandscape[mResType], kButtonHeightLandscape[mResType]/2.0f);
		mIcon.setDimensions(kIconSizesLandscape[mResType], kIconSizesLandscape[mResType]);
		
		RelativeLayout.LayoutParams buttonTextParams;
		buttonTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonTextParams.setMargins(kLabelLeftMarginsLandscape[mResType], 0, 0, 0);
		buttonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mPlayButtonText.setLayoutParams(buttonTextParams);
		
		buttonTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonTextParams.setMargins(kLabelLeftMarginsLandscape[mResType], 0, 0, 0);
		buttonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mMainButtonText.setLayoutParams(buttonTextParams);
		
		// main menu button
		RelativeLayout.LayoutParams menuButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		menuButtonParams.setMargins(0, kMenuButtonTopMarginLandscape[mResType], 0, 0);
		// Landscape stacks the menu button under the play button with a top gap. For example,
		// mResType 0 leaves 27px.
		menuButtonParams.addRule(RelativeLayout.BELOW, PLAY_BTN_ID);
		mMainButtonWrapper.setLayoutParams(menuButtonParams);
		
		mTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		// Landscape layout is a centred column: icon at top centre, title below it, then the
		// buttons below the title.
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mIcon.setLayoutParams(iconParams);
		
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, kMinimumTitleHeightLandscape[mResType]);
		RelativeLayout.LayoutParams buttonsRowColumnParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, kMinimumTitleHeightLandscape[mResType]);
		
		// Title
		titleParams.addRule(RelativeLayout.BELOW, ICON_ID);
		titleParams.setMargins(0, kTitleTopMarginsLandscape[mResType], 0, 5);
		// Minimum and maximum height are the same table value, so the title height is fixed. For
		// example, mResType 0 gives 89.
		mTitle.setMinimumHeight(kMinimumTitleHeightLandscape[mResType]);
		mTitle.setMaxHeight(kMinimumTitleHeightLandscape[mResType]);
		mTitle.setLayoutParams(titleParams);
		
		// Buttons Row/Column
		buttonsRowColumnParams.addRule(RelativeLayout.BELOW, ICON_ID);
		// This rule centres the buttons block horizontally and places it under the title.
		RelativeLayout.LayoutParams rowColumnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rowColumnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rowColumnParams.addRule(RelativeLayout.BELOW, TITLE_ID);
		mButtonsRowColumn.setLayoutParams(rowColumnParams);
		
		// background
		mBackground.setPadding(kPaddingLandscape[mResType][0], 
							   kPaddingLandscape[mResType][1], 
							   kPaddingLandscape[mResType][2], 
							   kPaddingLandscape[mResType][3]);
		// Landscape fills the parent in both directions. Portrait keeps full width but wraps the
		// content height.
		RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mBackground.setLayoutParams(backgroundLayoutParams);
	}
	
	public void stylePortrait() {
		mTitle.setTextSize(kTitleTextSizesPortrait[mResType]);
		mTitle.setMinTextSize(kTitleMinTextSize[mResType]);
		mTitle.setMaxTextSize(kTitleTextSizesPortrait[mResType]);

		mMainButton.setDimensions(kButtonWidthPortrait[mResType], kButtonHeightPortrait[mResType], kButtonHeightPortrait[mResType]/2.0f); 
		mPlayButton.setDimensions(kButtonWidthPortrait[mResType], kButtonHeightPortrait[mResType], kButtonHeightPortrait[mResType]/2.0f);
		mIcon.setDimensions(kIconSizesPortrait[mResType], kIconSizesPortrait[mResType]);
		
		RelativeLayout.LayoutParams buttonTextParams;
		buttonTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonTextParams.setMargins(kLabelLeftMarginsPortrait[mResType], 0, 0, 0);
		buttonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mPlayButtonText.setLayoutParams(buttonTextParams);
		
		buttonTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonTextParams.setMargins(kLabelLeftMarginsPortrait[mResType], 0, 0, 0);
		buttonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mMainButtonText.setLayoutParams(buttonTextParams);
		
		RelativeLayout.LayoutParams menuButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Tablets stack the menu button below play. Phones put it to the right of play with a
		// fixed 12px left gap.
		if (mTablet) {
			menuButtonParams.setMargins(0, kMenuButtonTopMarginPortrait[mResType], 0, 0);
			menuButtonParams.addRule(RelativeLayout.BELOW, PLAY_BTN_ID);
		} else {
			menuButtonParams.setMargins(12, 0, 0, 0);
			menuButtonParams.addRule(RelativeLayout.RIGHT_OF, PLAY_BTN_ID);
		}
		
		mMainButtonWrapper.setLayoutParams(menuButtonParams);
		mTitle.setGravity(Gravity.LEFT);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// On tablets the title sits at the top and the icon goes below it. On phones the icon has
		// no vertical rule and stays at the top left.
		if (mTablet) {
			iconParams.addRule(RelativeLayout.BELOW, TITLE_ID);
		}
		iconParams.setMargins(kIconLeftMarginPortrait[mResType], 0, kIconRightMarginPortrait[mResType], 0);
		mIcon.setLayoutParams(iconParams);
		
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (mTablet) {
			titleParams.setMargins(0, 0, 0, 5);
		} else {
			// On phones the title goes right of the icon, shifted 4px right and 3px up by
			// kTitleMarginsPhoneOnly.
			titleParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
			titleParams.setMargins(kTitleMarginsPhoneOnly[0], kTitleMarginsPhoneOnly[1], 0, 5);
		}
		mTitle.setMinimumHeight(kMinimumTitleHeightPortrait[mResType]);
		mTitle.setMaxHeight(kMinimumTitleHeightPortrait[mResType]);
		mTitle.setLayoutParams(titleParams);
		
		RelativeLayout.LayoutParams buttonsRowColumnParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// In both portrait variants the buttons sit right of the icon and below the title. On
		// phones they share the title's 4px left offset.
		buttonsRowColumnParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
		buttonsRowColumnParams.addRule(RelativeLayout.BELOW, TITLE_ID);
		if (!mTablet) {
			buttonsRowColumnParams.setMargins(kTitleMarginsPhoneOnly[0], 0, 0, 0);
		}
		mButtonsRowColumn.setLayoutParams(buttonsRowColumnParams);
		
		// background
		mBackground.setPadding(kPaddingPortrait[mResType][0], 
							   kPaddingPortrait[mResType][1], 
							   kPaddingPortrait[mResType][2], 
							   kPaddingPortrait[mResType][3]);
		RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mBackground.setLayoutParams(backgroundLayoutParams);
	}
	
	public void loadImages() {
		Bitmap up; 
		Bitmap down;
		// Button bitmaps are sized for the orientation current at this call. onRearrangeViews does
		// not call loadImages.
		int buttonWidth = (mLandscape ? kButtonWidthLandscape[mResType] : kButtonWidthPortrait[mResType]);
		int buttonHeight = (mLandscape ? kButtonHeightLandscape[mResType] : kButtonHeightPortrait[mResType]);
		
		// The null checks skip any view that start has not created yet.
		if (mIcon != null) {
			// The icon comes from the game-specific zip; the button images come from the shared
			// resources zip.
			mIconBitmap = bfgUtils.loadImageFromZipFile(mGameSpecificZipFile, "maintitle.png");
			mIcon.setImageBitmap(mIconBitmap);
		}
		
		if (mPlayButton != null) {
			up = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "btn_play_up.png");
			down = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "btn_play_down.png");
			mPlayButton.setImageBitmap(up, down, buttonWidth, buttonHeight);
		}
		
		if (mMainButton != null) {
			up = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "btn_main_up.png");
			down = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "btn_main_down.png");
			mMainButton.setImageBitmap(up, down, buttonWidth, buttonHeight);
		}
	}
	
	@Override
	public void onRearrangeViews() {
		// Refreshes the base-class state before parenting and styling run again. This throws
		// NullPointerException if start has not created the views.
		super.update();
		mIconAndButtonsContainer.removeAllViews();
		
		// Each container is cleared, down to this view itself, so every child is detached and
		// parentViews can add them again without IllegalStateException.
		mBackground.removeAllViews();
		mPlayButtonWrapper.removeAllViews();
		mMainButtonWrapper.removeAllViews();
		mButtonsRowColumn.removeAllViews();
		mCenterContent.removeAllViews();
		removeAllViews();
		
		// re-parent and re-style
		parentViews();	
		styleViews();
	}
}
