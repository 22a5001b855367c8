/*
 * Builds a row with the learn-more icon, loaded from the given resource zip, followed by a bold
 * label looked up by string key. The constructor creates no children; setup must be called once to
 * add them, and a second call would add another icon and label.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

// ------------------------------------------------------------------------
// bfgpromoLearnMore
//   A view containing the learn more icon and a text representation
//   of the visual cue.
//
// ------------------------------------------------------------------------
class bfgpromoLearnMore extends LinearLayout {
	private RelativeLayout mImageWrapper;
    private ImageView mLearnMoreIcon;
    private TextView mLearnMoreText;
    private Context mContext;
    private ZipLoaderVM mResourcesZipFile;
    private int mResType;
    /**
     * One text size per resource type; resType indexes this array directly, so it must be 0 to 3.
     */
    private static final float kLearnMoreTextSize[] = { 12, 12, 12, 12 };
    
    public bfgpromoLearnMore(Context ctxt) {
    	super(ctxt);
    	mContext = ctxt;
    }
    
    public void setup(ZipLoaderVM theResourcesZipFile, int resType) {
    	mResourcesZipFile = theResourcesZipFile;
    	mResType = resType;
    	mLearnMoreIcon = new ImageView(mContext);
		mLearnMoreIcon.setImageBitmap(bfgUtils.loadImageFromZipFile(mResourcesZipFile, "icon_learn.png"));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
        mImageWrapper = new RelativeLayout(mContext);
        // The 2 px right padding keeps a small gap between the icon and the label.
        mImageWrapper.setPadding(0, 0, 2, 0);
        
        // The wrapper fills the row's height, so the vertically centred icon lines up with the
        // text.
        RelativeLayout.LayoutParams paramsForWrapper = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		
        mLearnMoreText = new TextView(mContext);
        mLearnMoreText.setTextColor(0xFF003399);
        mLearnMoreText.setTypeface(Typeface.DEFAULT_BOLD);
        // The size is given in raw pixels, so the label is 12 px at every screen density.
        mLearnMoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kLearnMoreTextSize[mResType]);
        mLearnMoreText.setText(bfgStrings.stringFromKey("bfgpromodashboard/learn_more"));
		mImageWrapper.addView(mLearnMoreIcon, lp);
		addView(mImageWrapper, paramsForWrapper);
		addView(mLearnMoreText);
    }
}
