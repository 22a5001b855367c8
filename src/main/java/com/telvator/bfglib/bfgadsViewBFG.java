/*
 * Ad view for "bfg" type ads that shows the ad's own image and reacts to taps.
 */
package com.telvator.bfglib;

import android.content.Context;

// ---------------------------------------------------------------------------------
public class bfgadsViewBFG extends bfgadsView
{
	public bfgadsViewBFG(Context context) 
	{
		super(context);
	}
	
	// ************************************************************************************
	public void initWithAd(bfgad ad, bfgAdsController controller, int orientation) 
	{
		super.initWithAd(ad, controller, orientation);
		
		if (this.getmyAd() != null)
		{
			// Background and padding are cleared so the image fills the button; setting itself as
			// listener routes taps to bfgadsView.onClick.
			this.setImageBitmap(this.getmyAd().loadImage());
			this.setBackgroundResource(0);
			this.setPadding(0,0,0,0);
			
			this.setOnClickListener(this);
		}
	}
}
