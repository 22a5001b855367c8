package com.telvator.bfglib;

public class animationNone extends bfgadsAnimation
{
	public void startAnimation(Object object, String _stop, String mode, int origin)
	{
		super.startAnimation(object, _stop, mode, origin);
		queueAnimCallback();
	}

	public void stopAnimation()
	{
	}

} //class animationNone
