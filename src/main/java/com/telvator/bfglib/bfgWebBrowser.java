/*
 * An Activity that shows a web page under a back button, with a loading overlay and a pulsing
 * loading text until the page finishes loading. The start page and the zip archive holding the
 * images arrive through static fields, which initWithStartPage sets before launch; onCreate copies
 * them and builds the whole layout in code. A Handler calls run every 500 ms to poll the WebView's
 * progress. Once progress reaches 100 it waits one animation period, then fades the overlay and
 * the text out. onAnimationEnd keeps reversing the text fade until that final fade, then hides the
 * views. Links are loaded back into the same WebView through the inner client.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class bfgWebBrowser extends Activity implements View.OnClickListener, Runnable, Animation.AnimationListener
{
    /**
     * Static hand-off shared by all instances: set by initWithStartPage, read in onCreate, cleared
     * by clearStartPage.
     */
    private static String       z_startPage;
    private static ZipLoaderVM  z_zipFile;

    /**
     * The back button's id lets the other views be placed under it with RelativeLayout.BELOW.
     */
    private static final int    BACK_BTN                = 5000;
    private static final int    WEB_VIEW                = 5001;

    /**
     * Per-resolution tables indexed by getScreenResolutionType, so that value must lie between 0
     * and 3.
     */
    private static final int[]  kBackButtonLeftPadding    = {12, 26, 26, 22};
    private static final float[]   kLoadingTextFontSize     = {24.0f, 32.0f, 32.0f, 32.0f};
    private static final float[]   kBackButtonTextFontSize  = {20.0f, 20.0f, 20.0f, 20.0f};

    /**
     * Length of each fade, and also of the pause between full progress and the final fade.
     */
    private static final int    kAnimTime               = 1000;         // in milliseconds

    private String              mUrl;
    private ZipLoaderVM         mZipFile;
    private WebView             mWebView;
    private bfgWebViewClient    mWebViewClient;
    private Button              mBackBtn;
    private TextView            mLoadingText;
    private GradientRelativeLayout     mLoadingBG;
    private ImageView           mLoadingImage;
    private Handler             mHandler;
    private RelativeLayout      mRootLayout;
    private AlphaAnimation      mAnimImage;
    private AlphaAnimation      mAnimText;
    /**
     * Direction of the current pulse: true means the text is fading from opaque to clear.
     */
    private boolean             mbTextFadeOut;
    /**
     * Set when the final fade starts, so the end of that animation hides the text instead of
     * reversing direction again.
     */
    private boolean             mbFinalTextAnim;
    /**
     * Set once the page reaches 100% progress; the next run starts the closing fades instead of
     * polling again.
     */
    private boolean             mDismissLoading;


    static public void initWithStartPage(String startPage, ZipLoaderVM zFile)
    {
        z_startPage = startPage;
        z_zipFile = zFile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no start page set, mUrl and mZipFile keep their null defaults.
        if (z_startPage != null) {
            mUrl = z_startPage;
            mZipFile = z_zipFile;
        }

        // Selects the entries of the per-resolution tables used below.
        int resType = bfgUtils.sharedInstance().getScreenResolutionType();

        mWebViewClient = new bfgWebViewClient();
        mWebViewClient.setHostActivity(this);
        mWebView = new WebView(this);
        mWebView.setId(WEB_VIEW);
        mWebView.setWebViewClient(mWebViewClient);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRootLayout = new RelativeLayout(this);
        mRootLayout.setLayoutParams(params);

        	
        // back button
        Bitmap bitmap = bfgUtils.loadImageFromZipFile(mZipFile, "web_button_back_down.png");
        // The pressed state uses the "down" image; the focused and default states share the normal
        // image.
        BitmapDrawable bmpPressed = new BitmapDrawable(getResources(), bitmap);
        bitmap = bfgUtils.loadImageFromZipFile(mZipFile, "web_button_back.png");
        BitmapDrawable bmpFocused = new BitmapDrawable(getResources(), bitmap);
        BitmapDrawable bmpDefault = new BitmapDrawable(getResources(), bitmap);

        StateListDrawable drawableStates = new StateListDrawable();
        // StateListDrawable picks the first state that matches in insertion order, so pressed
        // beats focused, and the enabled entry covers the normal button.
        drawableStates.addState(new int[] {android.R.attr.state_pressed}, bmpPressed);
        drawableStates.addState(new int[] {android.R.attr.state_focused}, bmpFocused);
        drawableStates.addState(new int[] {android.R.attr.state_enabled}, bmpDefault);

        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mBackBtn = new Button(this);
        mBackBtn.setId(BACK_BTN);
        mBackBtn.setText(bfgStrings.stringFromKey("bfgpromodashboard/back"));
        mBackBtn.setTextColor(Color.WHITE);
        // Size is in raw pixels here, unlike the loading text below.
        mBackBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, kBackButtonTextFontSize[resType]);
        mBackBtn.setBackgroundDrawable(drawableStates);
        // Adds the resolution-dependent left inset on top of the padding the button already has.
        mBackBtn.setPadding(mBackBtn.getPaddingLeft() + kBackButtonLeftPadding[resType], mBackBtn.getPaddingTop(), mBackBtn.getPaddingRight(), mBackBtn.getPaddingBottom());
        mBackBtn.setOnClickListener(this);
        mBackBtn.setLayoutParams(rparams);

        mRootLayout.addView(mBackBtn);

        // web view
        RelativeLayout.LayoutParams rparams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placed below the button and stretched to the bottom, the web view fills the rest of the
        // screen.
        rparams1.addRule(RelativeLayout.BELOW, BACK_BTN);
        rparams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mWebView.setLayoutParams(rparams1);
        mRootLayout.addView(mWebView);

        setContentView(mRootLayout);
        // The overlay views are added after this, so they are drawn on top of the web view while
        // it loads.
        mWebView.loadUrl(mUrl);

        mHandler = new Handler();
        // First progress check; run posts itself again until the page is done.
        mHandler.postDelayed(this, 500);

        // loading image
        Bitmap bmLoading = bfgUtils.loadImageFromZipFile(z_zipFile, "web_background.png");
        // Without a background image, a gradient layout covers the same area. Exactly one of
        // mLoadingImage and mLoadingBG is set, which run and onAnimationEnd rely on.
        if (bmLoading != null) {
            RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rparams2.addRule(RelativeLayout.BELOW, BACK_BTN);
            mLoadingImage = new ImageView(this);
            mLoadingImage.setImageBitmap(bmLoading);
            mLoadingImage.setScaleType(ImageView.ScaleType.CENTER);
            mLoadingImage.setLayoutParams(rparams2);
            mRootLayout.addView(mLoadingImage);
        }
        else {
            RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rparams2.addRule(RelativeLayout.BELOW, BACK_BTN);
            mLoadingBG = new GradientRelativeLayout(this);
            mLoadingBG.setLayoutParams(rparams2);
            mRootLayout.addView(mLoadingBG);
        }

        // Centres the loading text horizontally below the button, with 32 px of top padding set
        // below.
        RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rparams2.addRule(RelativeLayout.BELOW, BACK_BTN);
        rparams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        mLoadingText = new TextView(this);
        mLoadingText.setText(bfgStrings.stringFromKey("bfgpromodashboard/loading"));
        // The one-argument setTextSize takes scaled pixels (sp), not raw pixels as for the back
        // button.
        mLoadingText.setTextSize(kLoadingTextFontSize[resType]);
        mLoadingText.setTextColor(Color.WHITE);
        mLoadingText.setPadding(0, 32, 0, 0);
        mLoadingText.setLayoutParams(rparams2);
        mRootLayout.addView(mLoadingText);

        // Starts the pulse with a fade-out; each time a fade ends, onAnimationEnd starts one in
        // the opposite direction.
        mAnimText = new AlphaAnimation(1.0f, 0.0f);
        mAnimText.setDuration(kAnimTime);
        mAnimText.setRepeatCount(0);
        mAnimText.setAnimationListener(this);
        mLoadingText.startAnimation(mAnimText);
        mbTextFadeOut = true;
        mDismissLoading = false;

        bfgManager.activityCreated(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        bfgManager.resume(this.getClass());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        bfgManager.pause(this.getClass());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops pending progress checks so run cannot fire after the activity is gone.
        mHandler.removeCallbacks(this);
    }

    /**
     * Example: at progress 60 it checks again in 500 ms. At 100 it sets mDismissLoading and checks
     * again after 1000 ms. That later call starts the fades and posts nothing more, which ends the
     * polling.
     */
    public void run()
    {
        // Nothing to do without a web view
        if (mWebView == null) {
            return;
        }

        if (mDismissLoading) {
            // Loading done, fade dialog away
            if ((mLoadingImage != null) || (mLoadingBG != null)) {
                // Its end is recognised in onAnimationEnd by comparing it with mAnimImage.
                mAnimImage = new AlphaAnimation(1.0f, 0.0f);
                mAnimImage.setDuration(kAnimTime);
                mAnimImage.setRepeatCount(0);
                mAnimImage.setAnimationListener(this);
                if (mLoadingImage != null) {
                    mLoadingImage.startAnimation(mAnimImage);
                }
                else {
                    mLoadingBG.startAnimation(mAnimImage);
                }
            }
            if (mLoadingText != null) {
                // Kill the "Loading" text animation
                if (mAnimText != null)
                    mAnimText.cancel();
                // From here on, the end of the text animation hides the text instead of starting
                // another pulse.
                mbFinalTextAnim = true;
                mAnimText = new AlphaAnimation(1.0f, 0.0f);
                mAnimText.setDuration(kAnimTime);
                mAnimText.setRepeatCount(0);
                mAnimText.setAnimationListener(this);
                mLoadingText.startAnimation(mAnimText);
            }
        }
        else {
            // getProgress runs from 0 to 100; only exactly 100 counts as loaded.
            if (mWebView.getProgress() == 100) {
                mDismissLoading = true;
                mHandler.postDelayed(this, kAnimTime);
            }
            else {
                mHandler.postDelayed(this, 500);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed finishes the activity; the same bfgManager teardown follows as for
        // the on-screen back button.
        super.onBackPressed();
        bfgManager.sharedInstance().removeWebBrowser();
        bfgManager.activityFinished(this.getClass());
    }

    public void onClick(View v) {
        // Only the back button has this listener, but the check keeps other views from closing the
        // browser.
        if (v == mBackBtn) {
            finish();
            bfgManager.sharedInstance().removeWebBrowser();
            bfgManager.activityFinished(this.getClass());
        }
    }

    /**
     * Tells the animations apart by comparing them with the current fields; an animation that
     * matches neither field is ignored.
     */
    public void onAnimationEnd(Animation animation)
    {
        if (animation == mAnimImage) {
            // Hides whichever overlay view run animated, then clears the reference so a later
            // event cannot match it.
            mAnimImage.reset();
            if (mLoadingImage != null) {
                mLoadingImage.setAnimation(null);
                mLoadingImage.setVisibility(View.INVISIBLE);
            }
            else {
                mLoadingBG.setAnimation(null);
                mLoadingBG.setVisibility(View.INVISIBLE);
            }
            mAnimImage = null;
        }
        else if (animation == mAnimText) {
            if (mbFinalTextAnim) {
                mAnimText.reset();
                mLoadingText.setAnimation(null);
                mLoadingText.setVisibility(View.INVISIBLE);
                mAnimText = null;
            }
            else {
                // Reset current animation
                mAnimText.reset();
                mLoadingText.setAnimation(null);
                // Toggle fading direction
                mbTextFadeOut = !mbTextFadeOut;
                // Example: after a fade-out ends, mbTextFadeOut becomes false, so the next fade
                // runs from 0.0 to 1.0; when that ends, the flag flips back and the next runs from
                // 1.0 to 0.0.
                final float alphaFrom = (mbTextFadeOut) ? 1.0f : 0.0f;
                final float fAlphaTo = (mbTextFadeOut) ? 0.0f : 1.0f;
                final Animation.AnimationListener swapListener = this;
                // The next fade is started from a posted task; until that task runs, mAnimText
                // still refers to the animation that just ended.
                mHandler.post(new Runnable() {
                    public void run() {
                        mAnimText = new AlphaAnimation(alphaFrom, fAlphaTo);
                        mAnimText.setDuration(kAnimTime);
                        mAnimText.setRepeatCount(0);
                        mAnimText.setAnimationListener(swapListener);
                        mLoadingText.startAnimation(mAnimText);
                    }

                });
            }
        }
    }

    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {
    }

    /**
     * Returning true tells the WebView the host handled the URL. The host loads it in the same
     * view, so every link goes through loadUrl here.
     */
    public boolean handleWebClientUrl(String url)
    {
        mWebView.loadUrl(url);
        return true;
    }

    /**
     * An activity created after this call keeps null for mUrl and mZipFile.
     */
    public static void clearStartPage()
    {
        z_startPage = null;
        z_zipFile = null;
    }

    /**
     * Forwards each navigation to the host activity; setHostActivity must be called before any
     * page loads, as onCreate does.
     */
    private class bfgWebViewClient extends WebViewClient
    {
        private bfgWebBrowser hostActivity;

        public void setHostActivity(bfgWebBrowser activity)
        {
            this.hostActivity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return hostActivity.handleWebClientUrl(url);
        }
    }


}
