/*
 * Carries a finish callback for ad view animations. initWithView stores the view and ad and
 * creates a Runnable that invokes the callback. startAnimation records the callback object, method
 * name and mode, and resolves the name by reflection. When an animation ends, code calls
 * queueAnimCallback, which hides the view in "off" mode and posts the Runnable through bfgManager.
 * Both initWithView and startAnimation must run first, since queueAnimCallback reads the Runnable
 * and the mode.
 */
package com.telvator.bfglib;

import android.view.View;

import java.lang.reflect.Method;

/*
   Base class for ad view animations; calls back the given selector
   on the callback object when the animation has finished.
*/

public class bfgadsAnimation 
{
	public final static String BFGADS_ANIMATION_MODE_ON  = "on";
	public final static String BFGADS_ANIMATION_MODE_OFF = "off";
	
	private final static String TAG = "bfgadsAnimation";

    /**
     * Null until a lookup succeeds; invokeAnimCallback does nothing while it is null.
     */
    private Method callbackMethod;
    private Object callbackObject;
	private String finishedSelector;
	private Runnable callbackRunnable;
	
    protected bfgadsView myAdView;
    protected String myMode;
	public Object getcallbackObject()
	{
		return this.callbackObject;
	}
	public void setcallbackObject(Object newCallbackObject)
	{
		this.callbackObject = newCallbackObject;
	}
	
	public bfgadsView getmyAdView()
	{
		return this.myAdView;
	}
	public void setmyAdView(bfgadsView newMyAdView)
	{
		this.myAdView = newMyAdView;
	}
    private bfgad   myAd;
	public bfgad getmyAd()
	{
		return this.myAd;
	}
	public void setmyAd(bfgad newMyAd)
	{
		this.myAd = newMyAd;
	}
    
	// ---------------------------------------------------------------------------------
	public void initWithView (bfgadsView adView, bfgad ad) 
	{
		this.myAdView = adView;
		this.myAd     = ad;
				
		this.callbackRunnable = new Runnable()
		{			
			@Override
			public void run() 
			{
				invokeAnimCallback();
			}
		};
	}

	public void initWithAd(bfgad ad, bfgAdsController controller, int orientation)
	{
		
	}
	
	// ---------------------------------------------------------------------------------
	public void startAnimation(Object callbackObj, String callback, String mode, int origin) 
	{
		this.callbackObject = callbackObj;
		this.finishedSelector = callback;
		
		this.myMode = mode;
		
        // look up the callback method by name
        if (this.finishedSelector != null)
        {        	
        	Class<?> args[] = new Class<?>[1];
        	args[0] = bfgadsAnimation.class;
        	this.callbackMethod = null;
        	
        	try
        	{
        		// getMethod only matches a public method whose single parameter is exactly
        		// bfgadsAnimation, such as done(bfgadsAnimation a); if none exists, callbackMethod
        		// stays null and no callback fires.
        		this.callbackMethod = this.callbackObject.getClass().getMethod(this.finishedSelector, args);
        	}
        	catch (Exception e)
        	{
        		// DO NOTHING
        	}
        }
	}
	
	// ************************************************************************************
	public void stopAnimation() 
	{
	}
	
	// ************************************************************************************
	public void destroy()
	{
		this.stopAnimation();
		
		this.callbackObject = null;		
		this.myAdView = null;
		this.myAd = null;
	}
	
	// ---------------------------------------------------------------------------------
    private void invokeAnimCallback()
    {
    	try
    	{
    		if (this.callbackMethod != null)
    		{
    			// Passes this animation as the argument; errors from the call, including ones
    			// thrown inside the callback, are ignored.
    			this.callbackMethod.invoke(this.callbackObject, this);
    		}
    	}
    	catch (Exception e)
    	{
    		// NO COUNTERMEASURE
    	}
    }
    
    protected void queueAnimCallback()
    {
    	// INVISIBLE hides the view but keeps its layout space; because this happens before the
    	// post, the view is already hidden when the callback runs.
    	if (this.myMode.compareTo(bfgadsAnimation.BFGADS_ANIMATION_MODE_OFF) == 0)
    	{
    		this.myAdView.setVisibility(View.INVISIBLE);
    	}
    	bfgManager.post(this.callbackRunnable);
    }
}
