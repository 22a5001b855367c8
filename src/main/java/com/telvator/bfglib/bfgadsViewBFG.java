package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;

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
		Bitmap image;

		super.initWithAd(ad, controller, orientation);
		
		if (this.getmyAd() != null)
		{
			image = this.getmyAd().loadImage();
			
			this.setImageBitmap(image);
			this.setBackgroundResource(0);
			this.setPadding(0,0,0,0);
			
			this.setOnClickListener(this);
		}
	}
}
