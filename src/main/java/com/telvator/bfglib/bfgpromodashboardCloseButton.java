/*
 * Builds a square touch area, sized from dp minimums, that holds a smaller close icon pinned to
 * its bottom-left corner. The constructor converts the sizes to pixels, sets the layout params and
 * loads the up and down images from the resource zip. positionButton then centres the area on a
 * corner point, using padding to keep the icon centred inside it and to pull it back on screen.
 * The caller is expected to set up the layout params in the constructor before calling
 * positionButton, which casts them.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

@SuppressWarnings("deprecation")
class bfgpromodashboardCloseButton extends RelativeLayout
{
	public static final int kMinWidthDP = 55;
	public static final int kMinHeightDP = 55;
	/**
	 * positionButton subtracts these from the pixel touch size, so they are treated as pixels
	 * there, unlike the dp minimums above.
	 */
	public static final int kButtonWidth = 30;
	public static final int kButtonHeight = 36;

	private bfgpromoDropShadowIcon mIcon;
	ZipLoaderVM				   mResources;

	private int mWidthInPx = 0;
	private int mHeightInPx = 0;

	private int mImageWidth;
	private int mImageHeight;

	public bfgpromodashboardCloseButton(Context context, ZipLoaderVM resources)
	{
		this(context, kMinWidthDP, kMinHeightDP, kButtonWidth, kButtonHeight, resources);
	}

	public bfgpromodashboardCloseButton(Context context, int minWidthDP, int minHeightDP, int buttonWidth, int buttonHeight, ZipLoaderVM resources)
	{
		super(context);

		setClickable(true);
		mResources = resources;
		
		// Convert Dp's to pixels
		float density = context.getResources().getDisplayMetrics().density; 
		
		// Rounds to the nearest pixel; at density 2.0, 55 dp gives 55*2+0.5 = 110.5, truncated to
		// 110 px.
		mWidthInPx = (int)(minWidthDP*density + 0.5f);
		mHeightInPx = (int)(minHeightDP*density + 0.5f);

		// A newly constructed view normally has no layout params yet, so the first branch runs;
		// either way the view ends up with RelativeLayout params, which positionButton casts to.
		LayoutParams layoutInfo = (android.widget.RelativeLayout.LayoutParams)this.getLayoutParams();
		if (layoutInfo == null)
			layoutInfo = new LayoutParams(mWidthInPx, mHeightInPx);
		else
		{
			layoutInfo.width = mWidthInPx;
			layoutInfo.height = mHeightInPx;
		}
		setLayoutParams(layoutInfo);

		Bitmap up = bfgUtils.loadImageFromZipFile(mResources, "btn_close_up.png");
		Bitmap down = bfgUtils.loadImageFromZipFile(mResources, "btn_close_down.png");

		// Set up our icon
		mIcon = new bfgpromoDropShadowIcon(context);
		mIcon.setHasDropShadow(false);
		mIcon.setImageBitmap(up, down, buttonWidth, buttonHeight);
		mImageWidth = buttonWidth;
		mImageHeight = buttonHeight;
		
		// The icon ignores clicks and takes this layout's pressed state, so a press anywhere in
		// the larger touch area reaches the icon.
		mIcon.setClickable(false);
		mIcon.setDuplicateParentStateEnabled(true);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Pinned bottom-left, so the left and bottom padding set in positionButton is what moves
		// the icon inside the area.
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(ALIGN_PARENT_LEFT);
		addView(mIcon, params);
	}

	/**
	 * The array needs at least two slots; it receives width then height, in pixels.
	 */
	public void getDimensions(int [] output)
	{
		output[0] = mWidthInPx;
		output[1] = mHeightInPx;
	}

	@SuppressWarnings("deprecation")
	public void positionButton(int top, int right)
	{
		// Position the button at the intersection of the two
		top = top - mHeightInPx/2 + 5;
		// Example: a 110 px area and right = 30 gives 30-55+5 = -20; the 30 px image gets
		// (110-30)/2 = 40 px of left padding, then 60 px after the overshoot is added.
		right = right - mWidthInPx/2 +5;

		int rightPadding = (mWidthInPx - mImageWidth) / 2;
		int bottomPadding = (mHeightInPx - mImageHeight) / 2;

		// Shift our padding if we're outside the margins
		if ((right < 0))
				rightPadding -= right;
		
		if ((top < 0))
				bottomPadding -= top;

		// The first argument is the left padding despite the variable's name.
		setPadding(rightPadding, 0, 0, bottomPadding);	// left, top, right, bottom

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
		if (top <= 0)
			top = 0;
		// Negative margins are clamped to 0; the overshoot was already moved into the padding
		// above, so the icon still lands at the intended spot.
		if (right <= 0)
			right = 0;

		params.setMargins(0, top, right, 0);

	}
}
