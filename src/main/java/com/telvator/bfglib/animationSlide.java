/*
 * Slides the ad view vertically over one second. In mode "on" it enters from above or below toward
 * its laid-out position; otherwise it leaves past the top or bottom edge, chosen by whether origin
 * equals the top constant. When the slide ends it resets, detaches the animation and queues the
 * completion callback.
 */
package com.telvator.bfglib;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class animationSlide extends bfgadsAnimation implements Animation.AnimationListener
{
	private TranslateAnimation mAnim;

	public void startAnimation(Object callbackObj, String callback, String mode, int origin)
	{
		float fromY = 0;
		float toY = 0;

		super.startAnimation(callbackObj, callback, mode, origin);
		//animate in to y position
		if ( myMode.compareTo("on") == 0 )
		{
			if ( origin == bfgAdsConsts.BFGADS_ORIGIN_TOP )
			{
				// Entry offsets use the drawable's minimum height; with a height of 50 and top
				// origin, the view moves from -50 to 0.
				fromY = -myAdView.getDrawable().getMinimumHeight();
				toY = 0;
			}
			else
			{
				fromY = myAdView.getDrawable().getMinimumHeight();
				toY = 0;
			}
		}
		//animate off screen from y position
		else 
		{
			if ( origin == bfgAdsConsts.BFGADS_ORIGIN_TOP )
			{
				fromY = 0;
				// Exit offsets use the view's current height plus 2 pixels; with a height of 50 it
				// ends at -52, fully past the edge.
				toY = -( myAdView.getHeight() + 2 );
			}
			else
			{
				fromY = 0;
				toY = myAdView.getHeight() + 2;
			}
		}

		// The four-float constructor takes absolute pixel offsets.
		mAnim = new TranslateAnimation(0, 0, fromY, toY);
		mAnim.setDuration(1000);
		mAnim.setAnimationListener(this);
		mAnim.setRepeatCount(0);
		myAdView.startAnimation(mAnim);
	}

	public void stopAnimation()
	{
		if ( mAnim != null )
		{
			mAnim.cancel();
		}
	}

	public void onAnimationEnd(Animation animation)
	{
		if ( mAnim != null )
		{
			mAnim.reset();
		}
		if ( myAdView != null )
		{
			myAdView.setAnimation(null);
			queueAnimCallback();
		}
	}

	public void onAnimationRepeat(Animation animation)
	{
	}

	public void onAnimationStart(Animation animation)
	{
	}

} //class animationSlide
