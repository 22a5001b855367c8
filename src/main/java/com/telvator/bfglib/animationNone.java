/*
 * Shows no visible animation: it passes the arguments to the base class and queues the completion
 * callback right away.
 */
package com.telvator.bfglib;

public class animationNone extends bfgadsAnimation
{
	public void startAnimation(Object callbackObj, String callback, String mode, int origin)
	{
		super.startAnimation(callbackObj, callback, mode, origin);
		queueAnimCallback();
	}

	public void stopAnimation()
	{
	}

} //class animationNone
