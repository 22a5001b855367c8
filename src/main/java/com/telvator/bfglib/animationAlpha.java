/*
 * Fades the ad view in for mode "on" and out for any other mode over one second. When the fade
 * ends it resets the animation, detaches it from the view and queues the completion callback.
 */
package com.telvator.bfglib;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class animationAlpha extends bfgadsAnimation implements Animation.AnimationListener
{
	private AlphaAnimation mAnim;

	public void startAnimation(Object callbackObj, String callback, String mode, int origin)
	{
		super.startAnimation(callbackObj, callback, mode, origin);

		//animate in
		if ( myMode.compareTo("on") == 0 )
		{
			mAnim = new AlphaAnimation(0f, 1f);
		}
		//animate off
		else
		{
			mAnim = new AlphaAnimation(1f, 0f);
		}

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
			// Resetting returns the animation to its initial state before it is detached from the
			// view.
			mAnim.reset();
		}
		if (myAdView != null)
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

} //class animationAlpha
