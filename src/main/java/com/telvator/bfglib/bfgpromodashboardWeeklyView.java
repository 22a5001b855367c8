/*
 * Builds one dashboard panel from the deal that bfgpromodashboardWeeklyDealManager reports as
 * active, or hides itself when there is none. setup creates every child view from the deal.
 * parentViews then nests them: the savings text goes in its badge, the other children in a rounded
 * background, and the background in this view. styleViews sizes and places them from the tables
 * below, using the inherited mResType and mLandscape. onRearrangeViews repeats that nest-and-style
 * pair after the base update, while mDeal acts as the flag that the panel was built:
 * onRearrangeViews and dealClicked check it first and destroy clears it.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The weekly deal panel of the dashboard: the icon, title and description of the
 * active deal, its savings badge and the learn more cue.  Tapping the panel or the
 * icon opens the deal's store page.
 */
public class bfgpromodashboardWeeklyView extends bfgpromodashboardBaseView
{
	private bfgpromoRoundedRectLayout mBackground;
	private bfgpromoDropShadowIcon mIcon;
	private TextView mTitle;
	private TextView mDescription;
	private bfgpromoRoundedRectLayout mSavingsBadge;
	private TextView mSavingsText;
	private bfgpromoLearnMore mLearnMore;
	private Bitmap mIconBitmap;
	/**
	 * Null until setup finds an active deal, and null again after destroy.
	 */
	private bfgpromodashboardWeeklyDeal mDeal;

	private static final int kBackgroundUpColor = 0x7F000000;
	private static final int kBackgroundDownColor = 0x7F003399;
	private static final int kSavingsBadgeColor = 0xFFCC0000;
	private static final int kDescriptionTextColor = 0xFFDDDDDD;

	// size tables are indexed by mResType
	private static final int[] kIconSizesLandscape = {86, 110, 120, 120};
	/**
	 * Example: mResType 1 gives a 110 by 110 icon in landscape and 120 by 120 in portrait. An
	 * mResType outside 0..3 throws ArrayIndexOutOfBoundsException here and in every table below.
	 */
	private static final int[] kIconSizesPortrait = {86, 120, 132, 132};
	private static final int[] kTitleTextSizes = {17, 22, 24, 24};
	private static final int[] kDescriptionTextSizes = {13, 16, 18, 18};
	private static final int[] kSavingsTextSizes = {12, 15, 16, 16};
	private static final int[] kDescriptionMaxLinesLandscape = {3, 4, 4, 4};
	private static final int[] kDescriptionMaxLinesPortrait = {3, 4, 4, 4};
	private static final int[] kTextLeftMargins = {10, 18, 20, 20};
	/**
	 * Each row is read as left, top, right, bottom by setPadding in styleViews. Row 1 in landscape
	 * pads the background 16 left, 14 top, 18 right and 18 bottom.
	 */
	private static final int[][] kPaddingLandscape =
		{{10, 10, 12, 14},
		{16, 14, 18, 18},
		{18, 16, 20, 20},
		{18, 16, 20, 20}};
	private static final int[][] kPaddingPortrait =
		{{12, 10, 12, 14},
		{20, 16, 22, 20},
		{22, 18, 24, 22},
		{22, 18, 24, 22}};

	// ids 4100 and 4101 are routed to dealClicked() by the dashboard controller
	public static final int BACKGROUND_ID = 4100;
	public static final int ICON_ID = 4101;
	/**
	 * The title and description ids serve as anchors for the BELOW rules in styleViews; the rules
	 * resolve only among siblings inside mBackground.
	 */
	private static final int TITLE_ID = 4102;
	private static final int DESCRIPTION_ID = 4103;
	private static final int SAVINGS_ID = 4104;
	private static final int LEARNMORE_ID = 4105;

	public bfgpromodashboardWeeklyView(Context context) {
		super(context);
	}

	/**
	 * super.start runs first, even when there is no deal. With no deal the panel is GONE and every
	 * child field stays null, which is why preDestroy checks for null.
	 */
	public void setup(ZipLoaderVM resourcesZipFile, ZipLoaderVM gameSpecificZipFile, View.OnClickListener clickListener) {
		super.start(resourcesZipFile, gameSpecificZipFile, clickListener);

		mDeal = new bfgpromodashboardWeeklyDealManager().getActiveDeal();
		if (mDeal == null) {
			// nothing to promote this week
			setVisibility(View.GONE);
			return;
		}

		Context ctxt = getContext();

		// The background and the icon get the same listener and each has its own id, so a tap on
		// either reaches one handler.
		mBackground = new bfgpromoRoundedRectLayout(ctxt, kBackgroundUpColor, kBackgroundDownColor, true, 15);
		mBackground.setId(BACKGROUND_ID);
		mBackground.setOnClickListener(clickListener);

		mIcon = new bfgpromoDropShadowIcon(ctxt);
		mIcon.setId(ICON_ID);
		mIcon.setOnClickListener(clickListener);
		// When the deal names no icon, mIconBitmap stays null and styleViews passes that null to
		// the icon.
		if (mDeal.icon != null)
			mIconBitmap = bfgIconManager.sharedInstance().loadImage(mDeal.icon);

		mTitle = new TextView(ctxt);
		mTitle.setId(TITLE_ID);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setTextColor(0xFFFFFFFF);
		mTitle.setShadowLayer(kShadowRadius, kShadowDeltaX, kShadowDeltaY, kShadowColor);
		mTitle.setMaxLines(2);
		mTitle.setEllipsize(TextUtils.TruncateAt.END);
		// The deal's own title is used when present; gametitle is shown only when title is null,
		// not when it is empty.
		mTitle.setText(mDeal.title != null ? mDeal.title : mDeal.gametitle);

		mDescription = new TextView(ctxt);
		mDescription.setId(DESCRIPTION_ID);
		mDescription.setTextColor(kDescriptionTextColor);
		mDescription.setEllipsize(TextUtils.TruncateAt.END);
		// Max lines are set in styleViews from mLandscape, so they follow the orientation on each
		// rearrangement.
		mDescription.setText(mDeal.description);

		mSavingsBadge = new bfgpromoRoundedRectLayout(ctxt, kSavingsBadgeColor, 6);
		mSavingsBadge.setId(SAVINGS_ID);
		mSavingsBadge.setPadding(6, 2, 6, 2);
		mSavingsText = new TextView(ctxt);
		mSavingsText.setTypeface(Typeface.DEFAULT_BOLD);
		mSavingsText.setTextColor(0xFFFFFFFF);
		mSavingsText.setGravity(Gravity.CENTER);
		// A null or empty localized string hides the whole badge; the text is still set on the
		// hidden view.
		String savings = bfgStrings.getPercentOffLocalized(mDeal.savings);
		mSavingsText.setText(savings);
		if (savings == null || savings.length() == 0)
			mSavingsBadge.setVisibility(View.GONE);

		mLearnMore = new bfgpromoLearnMore(ctxt);
		mLearnMore.setId(LEARNMORE_ID);
		mLearnMore.setup(mResourcesZipFile, mResType);

		// This is the same nest-then-style pair that onRearrangeViews repeats.
		parentViews();
		styleViews();
	}

	/**
	 * A view can have only one parent, so calling this a second time without the removeAllViews
	 * calls in onRearrangeViews throws IllegalStateException.
	 */
	public void parentViews() {
		mSavingsBadge.addView(mSavingsText);

		mBackground.addView(mIcon);
		mBackground.addView(mTitle);
		mBackground.addView(mDescription);
		mBackground.addView(mLearnMore);
		// Added last so it draws above the icon it overlaps.
		mBackground.addView(mSavingsBadge);

		addView(mBackground);
	}

	public void styleViews() {
		// Example in portrait with mResType 2: the icon is 132, the padding is 22, 18, 24, 22, the
		// title is 24 px and the description is 18 px with at most 4 lines. The text column is
		// indented 20.
		int iconSize = (mLandscape ? kIconSizesLandscape[mResType] : kIconSizesPortrait[mResType]);
		int[] padding = (mLandscape ? kPaddingLandscape[mResType] : kPaddingPortrait[mResType]);

		mIcon.setImageBitmap(mIconBitmap, iconSize, iconSize);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mIcon.setLayoutParams(iconParams);

		// savings badge on the icon's top left corner
		mSavingsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSavingsTextSizes[mResType]);
		RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		badgeParams.addRule(RelativeLayout.ALIGN_LEFT, ICON_ID);
		badgeParams.addRule(RelativeLayout.ALIGN_TOP, ICON_ID);
		mSavingsBadge.setLayoutParams(badgeParams);

		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, kTitleTextSizes[mResType]);
		// MATCH_PARENT width with RIGHT_OF fills the space from the icon's right edge to the
		// background's padding, so long titles are cut by maxLines and END ellipsizing.
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
		titleParams.setMargins(kTextLeftMargins[mResType], 0, 0, 0);
		mTitle.setLayoutParams(titleParams);

		mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, kDescriptionTextSizes[mResType]);
		mDescription.setMaxLines(mLandscape ? kDescriptionMaxLinesLandscape[mResType] : kDescriptionMaxLinesPortrait[mResType]);
		RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		descriptionParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
		// Title, description and learn more cue stack as a column beside the icon, each BELOW the
		// previous id, with top margins of 0, 2 and 4.
		descriptionParams.addRule(RelativeLayout.BELOW, TITLE_ID);
		descriptionParams.setMargins(kTextLeftMargins[mResType], 2, 0, 0);
		mDescription.setLayoutParams(descriptionParams);

		RelativeLayout.LayoutParams learnMoreParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		learnMoreParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
		learnMoreParams.addRule(RelativeLayout.BELOW, DESCRIPTION_ID);
		learnMoreParams.setMargins(kTextLeftMargins[mResType], 4, 0, 0);
		mLearnMore.setLayoutParams(learnMoreParams);

		// background
		mBackground.setPadding(padding[0], padding[1], padding[2], padding[3]);
		mBackground.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Requires this view to be in a parent that already gave it RelativeLayout.LayoutParams;
	 * otherwise the cast fails or params is null. Right and bottom margins are reset to 0.
	 */
	public void setMargins(int left, int top) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
		params.setMargins(left, top, 0, 0);
		setLayoutParams(params);
	}

	@Override
	public void onRearrangeViews() {
		// The base update runs even without a deal; the early return covers the case where no
		// children were built.
		super.update();
		if (mDeal == null)
			return;

		// Children are detached innermost first before parentViews adds them again, since adding a
		// view that still has a parent throws.
		mSavingsBadge.removeAllViews();
		mBackground.removeAllViews();
		removeAllViews();

		// re-parent and re-style
		parentViews();
		styleViews();
	}

	// Opens the deal's store page and reports the tap
	public void dealClicked() {
		// Null after destroy or when there never was a deal, so late taps do nothing.
		if (mDeal == null)
			return;
		// Reports the current UI type and then the deal's symbolic name, before navigating to the
		// deal's URL.
		bfgReporting.sharedInstance().logData(19, bfgManager.sharedInstance().currentUITypeAsString());
		bfgReporting.sharedInstance().logData(20, mDeal.symbolicname);
		bfgManager.sharedInstance().setSessionEndEvent("weekly");
		bfgManager.sharedInstance().navigateToURL(mDeal.url, false);
	}

	// The dashboard is going away: no further taps on the deal
	public void preDestroy() {
		// These checks cover the no-deal case, in which setup built no views.
		if (mBackground != null)
			mBackground.setOnClickListener(null);
		if (mIcon != null)
			mIcon.setOnClickListener(null);
	}

	@Override
	public void destroy() {
		// Dropping the deal turns onRearrangeViews and dealClicked into no-ops from here on.
		super.destroy();
		mDeal = null;
		mIconBitmap = null;
	}
}
