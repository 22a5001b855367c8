/*
 * Renders a promo icon as an ImageButton image. setup scales the source bitmap to mWidth by
 * mHeight over a rounded-rectangle drop shadow, adding padding chosen by the pad mode. It also
 * builds a pressed image from a supplied down bitmap or a darkened copy, and wraps both in a
 * StateListDrawable. initializeWithData fills the icon from a game dictionary and returns null for
 * promos to skip. The setters for shadow, corner radius, pad mode and down state only store
 * values; they take effect the next time setup runs through setImageBitmap, resizeBitmap or
 * setDimensions.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.widget.ImageButton;

import java.util.Date;
import java.util.Hashtable;

// ------------------------------------------------------------------------
// bfgpromoDropShadowIcon
//   Used to draw dropshadows under icons. Icons are expected from bfgIconManager.
//
// ------------------------------------------------------------------------
class bfgpromoDropShadowIcon extends ImageButton {
	private static final int PAD_NONE = 0;  // No padding, dimensions may have shadow cut off.
	private static final int PAD_WIDTH = 1; // Extend view only wide enough to display desired dimensions with shadow.
	private static final int PAD_HEIGHT = 2;// Extend view only long enough to display desired dimensions with shadow.
	static final int PAD_BOTH = 3;          // Extend view wide and long enough so full dimensions and shadow can be displayed.

	/**
	 * Shadow defaults: blur radius and x/y offset in pixels, plus the shadow color as ARGB.
	 */
	private float mBlurRadius = 4.0f;
	private float mBlurDeltaX = 2.0f;
	private float mBlurDeltaY = 2.0f;
	private int mBlurColor = 0x7f000000;
	private boolean mHasDropShadow;
	private float mCornerRadius = 8.0f;
	private boolean mHasDownState;
	private int mPadMode = PAD_WIDTH;
	private int mWidth;
	private int mHeight;
	private Bitmap mBitmap;
	private Bitmap mDownBitmap;
	private Bitmap mNormalBitmap;
	private Bitmap mDownSrc;
	private String mUrl;
	private String mTitle;
	private int mOrder;
	private String mIdentifier;
	
	public void setup() {
		if (mBitmap == null) {
			Log.d("bfgpromoDropShadowIcon", "Bitmap is null, cannot continue drawing.");
			return;
		}
		Canvas canvas;
		Canvas downCanvas = null;
		int bWidth, bHeight;
		Paint paint = new Paint();
		// Calculate various positions, sizes for drawing.
		bWidth = (int)(mWidth + 2.0f * mBlurRadius + Math.max(0.0f, Math.abs(mBlurDeltaX) - mBlurRadius));
		bHeight = (int)(mHeight + 2.0f * mBlurRadius + Math.max(0.0f, Math.abs(mBlurDeltaY) - mBlurRadius));
		float imageTranslateX = Math.max(0.0f, mBlurRadius - mBlurDeltaX);
		float imageTranslateY = Math.max(0.0f, mBlurRadius - mBlurDeltaY);
		float padDeltaX = bWidth - (imageTranslateX + mWidth);
		// padWidth is the difference between the left and right margins; adding it to the narrower
		// side centres the image. A negative offset mirrors this: dx = -2 gives translate 6 and
		// padDeltaX 2, so the pad goes on the right. With the default PAD_WIDTH, the height stays
		// 108, with margins of 2 above and 6 below.
		float padWidth = Math.abs(imageTranslateX - padDeltaX);
		if ((mPadMode == PAD_NONE) || (mPadMode == PAD_HEIGHT)) {
			padWidth = 0.0f;
		}
		float padDeltaY = bHeight - (imageTranslateY + mHeight);
		float padHeight = Math.abs(imageTranslateY - padDeltaY);
		if ((mPadMode == PAD_NONE) || (mPadMode == PAD_WIDTH)) {
			padHeight = 0.0f;
		}
		// Initialize image with pad and translate as appropriate for operation.
		mNormalBitmap = Bitmap.createBitmap((int)padWidth + bWidth, (int)padHeight + bHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(mNormalBitmap);
		if ((padDeltaX > imageTranslateX) && ((mPadMode == PAD_BOTH) || (mPadMode == PAD_WIDTH))) {
			imageTranslateX += padWidth;
		}
		if ((padDeltaY > imageTranslateY) && ((mPadMode == PAD_BOTH) || (mPadMode == PAD_HEIGHT))) {
			imageTranslateY += padHeight;
		}
		canvas.translate(imageTranslateX, imageTranslateY);
		if (mHasDownState) {
			// The pressed bitmap gets the same size and offset as the normal one, so both states
			// line up when the button switches.
			mDownBitmap = Bitmap.createBitmap((int)padWidth + bWidth, (int)padHeight + bHeight, Bitmap.Config.ARGB_8888);
			downCanvas = new Canvas(mDownBitmap);
			downCanvas.translate(imageTranslateX, imageTranslateY);
		}
			
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setStrokeWidth(0.0f);
		paint.setColor(0x00ffffff);
		
		// Outline used for shadow and resizing source bitmap.
		float corner[] = { mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, 
				mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius };
	    RoundRectShape round = new RoundRectShape(corner, null, null);
	    // The source is mapped onto mWidth by mHeight whatever its own size. A 200 by 100 source
	    // drawn at 100 by 100 gives 0.5 and 1.0, so the aspect ratio is not kept.
	    float scaleX = (float)mWidth / mBitmap.getWidth();
	    float scaleY = (float)mHeight / mBitmap.getHeight();
	    
	    // Draw the shadow shape
	    if (mHasDropShadow) {
		    paint.setShadowLayer(mBlurRadius, mBlurDeltaX, mBlurDeltaY, mBlurColor);
	    	// The shape is sized in target pixels before the canvas is scaled, so the shadow
	    	// outline matches the drawn icon rather than the source size.
	    	round.resize(mWidth, mHeight);
	    	round.draw(canvas, paint);
	    	if (mHasDownState) {
	    		round.draw(downCanvas, paint);
	    	}
	    }
	    // reset drops the shadow layer so the icon itself is drawn without a second shadow; the
	    // quality flags are then set again.
	    paint.reset();
	    paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

	    canvas.scale(scaleX, scaleY);
	    canvas.drawBitmap(mBitmap, 0, 0, paint);
	    BitmapDrawable bmpd = null;
	    StateListDrawable stated = new StateListDrawable();
	    if (mHasDownState) {
		    downCanvas.scale(scaleX, scaleY);
		    if (mDownSrc == null) {
		    	// Without a separate down image, the pressed state is the same icon darkened
		    	// through a LightingColorFilter multiply.
		    	paint.setColorFilter(new LightingColorFilter(0xFF7F7F7F, 0));
		    	downCanvas.drawBitmap(mBitmap, 0, 0, paint);
		    } else {
		    	downCanvas.drawBitmap(mDownSrc, 0, 0, paint);
		    }
		    bmpd = new BitmapDrawable(getContext().getResources(), mDownBitmap);
		    // StateListDrawable uses the first entry whose states match, so pressed must come
		    // before enabled; a pressed button is also enabled and would otherwise show the normal
		    // image.
		    stated.addState(new int [] {android.R.attr.state_pressed}, bmpd);
	    }
	    BitmapDrawable bmpd_n = new BitmapDrawable(getContext().getResources(), mNormalBitmap);
	    // Poorman's focus; set it to pressed if we want it to look focused.
	    stated.addState(new int [] {android.R.attr.state_focused}, bmpd);
	    stated.addState(new int [] {android.R.attr.state_enabled}, bmpd_n);
	    setImageDrawable(stated);
	}
	
	/**
	 * Stores size and source without drawing; nothing is rendered until setup runs through one of
	 * the setters.
	 */
	bfgpromoDropShadowIcon(int width, int height, Context ctxt, Bitmap src) {
		super(ctxt);
		mWidth = width;
		mHeight = height;
		mBitmap = src;
		mHasDropShadow = true;
		mHasDownState = true;
		// initialize as though we're initialized with padding off.
		setBackgroundResource(0);
		setPadding(0,0,0,0);
	}

	/**
	 * Width and height stay 0, so initializeWithData later takes them from the loaded icon.
	 */
	public bfgpromoDropShadowIcon(Context context) {
		super(context);
		mHasDropShadow = true;
		mHasDownState = true;
		setBackgroundResource(0);
		// initialize as though we're initialized with padding off.
		setPadding(0,0,0,0);
	}
	
	public bfgpromoDropShadowIcon(Context context, int width, int height) {
		this(width, height, context, null);
	}
	
	public void setPadMode(int mode) {
		mPadMode = mode;
	}
	
	/**
	 * Returns this, or null when the promo must not be shown; callers need to drop a null result.
	 */
	public bfgpromoDropShadowIcon initializeWithData(Hashtable<String, Object> game) {
		bfgpromoDropShadowIcon item = this;
		mBitmap = null;
		if(game.get("released_datetime") != null) {
			String datestring = (String)game.get("released_datetime");
			Date releaseDate = null;
			
			if (datestring != null)
			{
				try
				{
					releaseDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(datestring);
				}
				catch (Exception e)
				{
					releaseDate = null;
				}
			}
			
			Date currentDate = new Date();
			// An unparseable date counts as released; only a release time still in the future
			// hides the promo.
			if(releaseDate != null && currentDate.compareTo(releaseDate) < 0) {
				// we don't show promos that haven't been released yet
				item = null;
				return item;
			}
		}
		mBitmap = bfgIconManager.sharedInstance().loadImage((String)game.get("icon"));
		Object obj = game.get("order");
		if (obj != null) {
			// Accepts any value whose text is an integer, such as 3 or "3"; other text makes
			// Integer.valueOf throw. Without "order", mOrder keeps its previous value.
			mOrder = Integer.valueOf(obj.toString()); 
		}
		mTitle = (String)game.get("name");
		mUrl = (String)game.get("appstore_url");
		mIdentifier = (String)game.get("identifier");

        String appID = bfgUtils.getAppIdentifier();
        // Hides the promo when its identifier equals that of the running app.
        if(getIdentifier().compareTo(appID) == 0) {
			// we don't show promos for the same game
			item = null;
			return item;
		}
		
		if (mWidth == 0) {
			mWidth = mBitmap.getWidth();
		} 
		if (mHeight == 0) {
			mHeight = mBitmap.getHeight();
		}
		// This runs setup, so the icon is drawn as soon as the data is loaded.
		setImageBitmap(mBitmap, mWidth, mHeight);
		return item;
	}
	
	/**
	 * Also turns the shadow on; the new values show only after the next setup.
	 */
	public void setDropShadowParams(float blurRadius, float dx, float dy, int color) {
		mHasDropShadow = true;
		mBlurRadius = blurRadius;
		mBlurDeltaX = dx;
		mBlurDeltaY = dy;
		mBlurColor = color;
	}

	public void setHasDropShadow(boolean hasDropShadow) {
		mHasDropShadow = hasDropShadow;
		setDropShadowParams(0.0f, 0.0f, 0.0f, 0x00000000);
	}
	
	public void setCornerRadius(float cornerRadius) {
		mCornerRadius = cornerRadius;
	}
	
	public void disableDownState() {
		mHasDownState = false;
	}
	
	public void setImageBitmap(Bitmap bm, int width, int height) {
		mBitmap = bm;
		mWidth = width;
		mHeight = height;
		setup();
	}
	
	public void resizeBitmap(int newWidth, int newHeight) {
		mWidth = newWidth;
		mHeight = newHeight;
		if (mBitmap != null) {
			setup();
		}
	}
	
	public void setImageBitmap(Bitmap bm, Bitmap down, int width, int height) {
		mBitmap = bm;
		mDownSrc = down;
		mWidth = width;
		mHeight = height;
		setup();
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// Skips the redraw when the same bitmap is set again; width and height keep their current
		// values.
		if (bm != mBitmap) {
			mBitmap = bm;
			setup();
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public int getOrder() {
		return mOrder;
	}
	
	public void setDimensions(int width, int height) {
		// Redraws only on a real change or before the first draw, while mNormalBitmap is still
		// null.
		if (width != mWidth || height != mHeight || mNormalBitmap == null) {
			mWidth = width;
			mHeight = height;
			setup();
		}
	}

	public void setDimensions(int width, int height, float cornerRadius) {
		if (width != mWidth || height != mHeight || cornerRadius != mCornerRadius || mNormalBitmap == null) {
            mCornerRadius = cornerRadius;
			mWidth = width;
			mHeight = height;
			setup();
		}		
	}
}
