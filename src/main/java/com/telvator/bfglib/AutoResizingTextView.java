package com.telvator.bfglib;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks from the maximum text size down to the minimum
 * text size (both in scaled pixels) until it fits the view.
 */
public class AutoResizingTextView extends TextView
{
	private float mMinTextSize;
	private float mMaxTextSize;
	private boolean mNeedsResize = true;

	public AutoResizingTextView(Context context)
	{
		super(context);
	}

	public void setMinTextSize(float minTextSize)
	{
		mMinTextSize = minTextSize;
		mNeedsResize = true;
		requestLayout();
	}

	public void setMaxTextSize(float maxTextSize)
	{
		mMaxTextSize = maxTextSize;
		mNeedsResize = true;
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		mNeedsResize = true;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// only a new width: a height change may come from our own text size
		if (w != oldw)
			mNeedsResize = true;
	}

	/**
	 * Fits the text once per flagged change. setTextSize below asks for another layout, which
	 * finds the flag already cleared, so the fitting does not loop.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (mNeedsResize)
		{
			mNeedsResize = false;
			// The space for text is the laid-out bounds less the compound padding, which includes
			// any compound drawables.
			int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
			// A set max height (neither 0 nor unbounded) is the target instead of the current
			// height.
			if (getMaxHeight() > 0 && getMaxHeight() < Integer.MAX_VALUE)
				height = getMaxHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
			resizeText(width, height);
		}
	}

	// Picks the largest size between max and min at which the text fits width x height
	private void resizeText(int width, int height)
	{
		CharSequence text = getText();
		// Leaves the size as it is when there is no text or no space, or when no max size has been
		// set.
		if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mMaxTextSize <= 0)
			return;

		float size = mMaxTextSize;
		// A copy, so trial sizes never touch the view's own paint.
		TextPaint paint = new TextPaint(getPaint());
		// Steps down 1 sp at a time. Max 20 and min 12 try 20, 19 ... 13; if none fits, the size
		// ends at 12. A fractional min such as 12.5 is clamped to 12.5 below.
		while (size > mMinTextSize)
		{
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			if (layout.getHeight() <= height)
				break;
			size -= 1.0f;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(size, mMinTextSize));
	}
}
