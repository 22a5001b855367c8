package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.RoundRectShape;
import android.widget.RelativeLayout;

/**
 * Draws a rounded rect with optional drop shadow.  Given a down color, this
 * becomes clickable and will automatically change color on press/depress.
 *
 */
@SuppressWarnings("all")
class bfgpromoRoundedRectLayout extends RelativeLayout
{
	private float mBlurRadius = 4;					// shadow blur radius
	private float mBlurDeltaX = 2;					// shadow offset x
	private float mBlurDeltaY = 2;					// shadow offset y
	private int	  mBlurColor = 0x7F000000;			// shadow color

	private float mCornerRadius = 15;				// corner radius
	private int mUpColor=0,mDownColor=0;			// (non)press color
	private boolean	mHasDropShadow;					// drop shadow?

	// Used for responding to clicks
	@SuppressWarnings("deprecation")
	bfgpromoRoundedRectLayout(Context ctxt, int upColor, int downColor, boolean dropShadow, float cornerRadius)
	{
		super(ctxt);
		
		// ViewGroups skip onDraw by default; without this the rounded rect is never painted.
		setWillNotDraw(false);

		// A down color of 0 means "no press color", so only views given one take clicks and focus.
		if (downColor != 0)
		{
			setClickable(true);
			setEnabled(true);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		mCornerRadius = cornerRadius;
		mUpColor = upColor;
		mDownColor = downColor;
		mHasDropShadow = dropShadow;
	}
	// Used for display only.
	bfgpromoRoundedRectLayout(Context ctxt, int upColor, float cornerRadius)
	{
		this(ctxt, upColor, 0, false, cornerRadius);

		mCornerRadius = cornerRadius;
	}

	// Used for display only as header.
	bfgpromoRoundedRectLayout(Context ctxt, int upColor)
	{
		this(ctxt, upColor, 0, false, 0);
	}
	
	public void setColor(int upColor)
	{
		mUpColor = upColor;
	}
	
	public void setDropShadowParams(int blurColor, float blurRadius, float lightx, float lighty)
	{
		mBlurColor = blurColor;
		mBlurRadius = blurRadius;
		mBlurDeltaX = lightx;
		mBlurDeltaY = lighty;
		mHasDropShadow = true;
	}
	
	public void setCornerRadius(float radius)
	{
		mCornerRadius = radius;
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Redraw on every state change so onDraw can pick the up or down color for the new pressed
		// state.
		invalidate();
	}

	private Paint mPaint;

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.save();
		
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int shapeWidth;
		int shapeHeight;

		// Set up paint
		if (mPaint == null)
		{
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);
			mPaint.setStrokeWidth(0.0f);	// hairline
			mPaint.setColor(mUpColor);
		}
		
		// Drop shadow?
		int translateX = 3;
		int translateY = -1;
		
		if (mHasDropShadow)
		{
			// The shape shrinks to leave room for the blur on both sides. For example, width 100,
			// blur 4, offset 2 gives 100 - 8 - 0 - 3 = 89.
			shapeWidth = (int)(viewWidth - 2 * mBlurRadius - Math.max(0, Math.abs(mBlurDeltaX) - mBlurRadius)-3);
			shapeHeight = (int)(viewHeight - 2 * mBlurRadius - Math.max(0, Math.abs(mBlurDeltaY) - mBlurRadius)-7);
			mPaint.setShadowLayer(mBlurRadius, mBlurDeltaX, mBlurDeltaY, mBlurColor);
		}
		else
		{
			shapeWidth = viewWidth;
			shapeHeight = viewHeight;
		}

		// Set up paint based on pressedness...
		if ((mDownColor == 0) || (isPressed() != true))
			mPaint.setColor(mUpColor);
		else
			mPaint.setColor(mDownColor);
		
		// Draw the rounded rect
		RoundRectShape shape = new RoundRectShape(new float[] { mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius }, null, null);
		shape.resize(shapeWidth, shapeHeight);
		if(mHasDropShadow)
			canvas.translate(translateX + Math.max(0, mBlurRadius - mBlurDeltaX), translateY + Math.max(0,mBlurRadius - mBlurDeltaY));
		shape.draw(canvas, mPaint);
		
		// This pairs with save() above, so the translate does not carry into later drawing.
		canvas.restore();
	}
}
