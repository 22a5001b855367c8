/*
 * Paints a vertical two-colour linear gradient over the full bounds of a RelativeLayout. The Paint
 * and its shader are built on the first draw from the current height and kept in mPaint.
 * onSizeChanged drops them, so the next draw rebuilds them for the new height.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.RelativeLayout;

public class GradientRelativeLayout extends RelativeLayout
{
	Paint				mPaint;
	int[]				mColors;
	private static final int	kDefaultStartColor	= 0xFF2573BE;
	private static final int	kDefaultStopColor	= 0xFF00264B;

	public GradientRelativeLayout(Context context)
	{
		super(context);
		mColors = new int[2];
		mColors[0] = kDefaultStartColor;
		mColors[1] = kDefaultStopColor;
		// RelativeLayout skips onDraw by default, so without this the gradient would never be
		// painted.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mPaint == null)
		{
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setAntiAlias(false);
			mPaint.setFilterBitmap(false);
			mPaint.setDither(false);
			// A null positions array spreads the two colours evenly from top to bottom, and CLAMP
			// holds the end colours outside that span.
			Shader shader = new LinearGradient(0, 0, 0, getHeight(), mColors, null, Shader.TileMode.CLAMP);
			mPaint.setShader(shader);
		}
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mPaint = null;	// the gradient follows the new height
	}
}
