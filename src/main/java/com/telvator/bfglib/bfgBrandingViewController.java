/*
 * Plays a sequence of branding images read from a zip archive, sliding each new image in from the
 * right until the list ends, then finishes. onCreate loads the archive and branding.json, picks
 * the image list for the screen resolution type, shows the current image with a full-screen button
 * above it, and schedules the activity itself as a Runnable. Each run calls updateBitmap, which
 * starts a slide. The slide's end in onAnimationEnd schedules the next run, so one step finishes
 * before the next begins. A tap moves the index past the end so the next run completes. onDestroy
 * releases the archive and posts a completion notification.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Hashtable;
import java.util.Vector;

public class bfgBrandingViewController extends Activity implements View.OnClickListener,
		Runnable, Animation.AnimationListener {

	public final static String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";

	private final static String BFGBRANDING_RESOURCE_FILENAME = "bfgbranding_resources.zip";
	private final static String BFGBRANDING_BRANDING_RULES    = "branding.json";

	/**
	 * This is the Bundle key for the image index, so a recreated activity continues the sequence
	 * from the same image.
	 */
	private final static String kSavedStateCurrentImage = "kSavedStateCurrentImage";

	/**
	 * Each image waits kTimePerImage ms after its slide ends, and the next slide then lasts
	 * kAnimTime ms, so one step takes about 1500 ms.
	 */
	private final static int kAnimTime = 1000;
	private final static int kTimePerImage = 500;

	// Controls
	private Button killbutton;

	// Branding data
	private ZipLoaderVM resources;
	private Vector<String> brandinglist;
	private Handler mHandler;

	private int miCurrentImage;

	/**
	 * After each slide the outgoing image becomes previousImage, and it is removed at the start of
	 * the next step. Once the new image is added, no more than two image views are attached.
	 */
	private ImageView previousImage;
	private ImageView currentImage;
	private ImageView nextImage;

	private TranslateAnimation mAnimIn;
	private TranslateAnimation mAnimOut;

	private ViewGroup.LayoutParams defaultParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		miCurrentImage = 0;
		if (savedInstanceState != null) {
			miCurrentImage = savedInstanceState.getInt(kSavedStateCurrentImage);
			// A negative saved index is raised to 0 here. An index past the end is lowered later,
			// once the list size is known.
			if (miCurrentImage < 0) {
				miCurrentImage = 0;
			}
		}

		mHandler = new Handler();
		String zipFilePath = bfgUtils.fullPathFromBundle(BFGBRANDING_RESOURCE_FILENAME);
		resources = ZipLoaderVM.initFromZipFile(zipFilePath);
		Hashtable<String, Object> rules = (resources != null) ? resources.objectFromJSONFile(BFGBRANDING_BRANDING_RULES) : null;
		NSObjectPathWalker walker = NSObjectPathWalker.initWithDictionary(rules);

		String strTableName = null;
		int iScreenResolution = bfgUtils.sharedInstance().getScreenResolutionType();

		// Resolution types 0 to 3 select the tables "480", "600", "720" and "800". Any other value
		// leaves brandinglist null, and the activity finishes below.
		if (iScreenResolution == 0) {

			strTableName = "480";
		}
		else if (iScreenResolution == 1) {

			strTableName = "600";
		}
        else if (iScreenResolution == 2) {

            strTableName = "720";
        }
		else if (iScreenResolution == 3) {
			strTableName = "800";
		}

		if (strTableName != null) {
			Hashtable<String, Object> resolution = (Hashtable<String, Object>)walker.objectFromPath(strTableName);
			brandinglist = (resolution != null) ? (Vector<String>)resolution.get("images") : null;
		}

		// This finish happens before bfgManager.activityCreated, so a failed load never registers
		// the activity. onDestroy still posts the completion notification.
		if (resources == null || brandinglist == null) {
			finish();
			return;
		}

		// For example, a saved index of 5 with 3 images becomes 2, so the last image is shown
		// again.
		if (miCurrentImage > (brandinglist.size() - 1)) {

			miCurrentImage = brandinglist.size() - 1;
		}

		defaultParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

        // With an empty list the index becomes -1, and elementAt throws
        // ArrayIndexOutOfBoundsException, which the catch turns into finish.
        try {

            if ( brandinglist.elementAt(miCurrentImage) == null) {

                finish();
                return;
            }

            Bitmap bm = bfgUtils.loadImageFromZipFile(resources, brandinglist.get(miCurrentImage));
            currentImage = new ImageView(this);
            currentImage.setScaleType(ImageView.ScaleType.CENTER);
            currentImage.setImageBitmap(bm);
            currentImage.invalidate();
            addContentView(currentImage, defaultParams);
        }
        catch (ArrayIndexOutOfBoundsException e) {

            finish();
            return;
        }

		// A full-screen button with no background sits above the images to catch taps.
		// updateBitmap re-adds it after each new image so it stays on top.
		killbutton = new Button(this);
		killbutton.setBackgroundResource(0);
		killbutton.setOnClickListener(this);
		addContentView(killbutton, defaultParams);
		
		// The activity is itself the Runnable, so removeCallbacks(this) cancels exactly this
		// pending step.
		mHandler.postDelayed(this, kTimePerImage);

        bfgManager.activityCreated(this);
	}

	@Override
	public void onResume() {

		super.onResume();

		bfgManager.resume( this.getClass() );
	}

	@Override
	public void onPause() {

		super.onPause();

		bfgManager.pause(getClass());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(kSavedStateCurrentImage, miCurrentImage);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

		if (mHandler != null) {

            mHandler.removeCallbacks(this);
            mHandler = null;
		}

        if (resources != null) {

            resources.destroy();
            resources = null;
        }

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

        if (nc != null) {

            NSNotification msg = NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null);
            nc.postNotification(msg, 0L);
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		bfgManager.activityFinished(getClass());
	}

	/**
	 * Only mAnimIn has a listener, so this runs once per step, after the incoming slide. It
	 * rotates the image references and schedules the next step.
	 */
	public void onAnimationEnd(Animation animation) {
		mAnimIn.reset();
		mAnimOut.reset();

		nextImage.setAnimation(null);
		currentImage.setAnimation(null);
		previousImage = currentImage;
		currentImage = nextImage;
		nextImage = null;

		mHandler.postDelayed(this, kTimePerImage);
	}

	public void onAnimationRepeat(Animation animation) {}

	public void onAnimationStart(Animation animation) {}

	public void updateBitmap() {
		// The index is advanced before the range check, so reaching the list size ends the
		// sequence instead of loading another image.
		miCurrentImage++;

		if (miCurrentImage >= brandinglist.size()) {

			complete();
		}
		else {

			if (previousImage != null) {

                ((ViewGroup) previousImage.getParent()).removeView(previousImage);

				previousImage.setImageBitmap(null);
				previousImage = null;
			}

            Bitmap bm = bfgUtils.loadImageFromZipFile(resources, brandinglist.get(miCurrentImage));
            nextImage = new ImageView(this);
            nextImage.setScaleType(ImageView.ScaleType.CENTER);
            nextImage.setImageBitmap(bm);
            addContentView(nextImage, defaultParams);

			((ViewGroup)killbutton.getParent()).removeView(killbutton);
			addContentView(killbutton, defaultParams);

            // Both slides span the display width. The new image moves from x = width to 0 while
            // the current one moves from 0 to -width, both over kAnimTime.
            int displayWidth = getWindowManager().getDefaultDisplay().getWidth();

            mAnimIn = new TranslateAnimation(displayWidth, 0, 0, 0);
            mAnimIn.setDuration(kAnimTime);
            mAnimIn.setAnimationListener(this);
            mAnimIn.setRepeatCount(0);

            mAnimOut = new TranslateAnimation(0, -displayWidth, 0, 0);
            mAnimOut.setDuration(kAnimTime);
            mAnimOut.setRepeatCount(0);

			nextImage.startAnimation(mAnimIn);
			currentImage.startAnimation(mAnimOut);
		}
	}

	public void complete() {
		// Finish and clean up.
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		bfgManager.activityFinished(getClass());
	}

	public void run() {
		updateBitmap();
	}

	public void onClick(View v) {
		// If the user taps the screen we skip to the end of the branding sequence.
		if (mHandler != null) {

			mHandler.removeCallbacks(this);
			// Setting the index to the list size means the posted run increments it past the end
			// and calls complete.
			miCurrentImage = brandinglist.size();
			mHandler.post(this);
		}
	}
}
