/*
 * Runs a polling state machine that shows ads from a bfgadPackage inside a full-screen
 * RelativeLayout laid over the parent activity. initWithActivity must run first, and it fills the
 * fields only when ads are not deactivated in bfgSettings. start then creates a java.util.Timer
 * whose task hands checkRunnable to bfgManager.post, so timerCheckNextState runs once a second
 * after an initial delay. Each tick moves myState along a cycle: wait out the time between ads,
 * add a chosen ad's view, optionally run an "on" animation, wait out the display length,
 * optionally run an "off" animation, remove the view, then wait again. Animations report back
 * through callbacks named by string. pause and resume cancel and rebuild the timer, and a null
 * fireTimer is the sign, checked throughout, that no cycle is running.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class bfgAdsController {

    public final static int BFGADS_STATE_ANIMATING         = 1;
    public final static int BFGADS_STATE_ACTIVE            = 2;
    public final static int BFGADS_STATE_NONE               = 0;

    /**
     * These are the values held in myState. timerCheckNextState acts on STARTED,
     * WAITINGFORTIMEOUT, STARTDISPLAY and WAITING. It does nothing in WAITINGFORANIMATION until a
     * callback moves the state on, and it has no case for the other values, so a tick in any of
     * those leaves the state unchanged.
     */
    public final static int BFGADS_CONTROLLER_STATE_UNINITIALIZED                   = 0;       // uninitialized
    public final static int BFGADS_CONTROLLER_STATE_STARTED                         = 1;       // started
    public final static int BFGADS_CONTROLLER_STATE_WAITING                         = 2;       // waiting for display duration to expire
    public final static int BFGADS_CONTROLLER_STATE_DISPLAYING                      = 3;       // display on
    public final static int BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION              = 4;       // waiting for animation to end
    public final static int BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT               = 5;       // waiting for time between ads to expire
    public final static int BFGADS_CONTROLLER_STATE_STARTANIMATION                  = 6;
    public final static int BFGADS_CONTROLLER_STATE_STARTDISPLAY                    = 7;
    public final static int BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION_OFF          = 9;
    public final static int BFGADS_CONTROLLER_STATE_START_APPLE_AD                  = 10;

    //
    // some restrictions
    //

    private final static int kTimerPeriodLength        = 1000;
    /**
     * Timings are in milliseconds. The first tick comes 5000 ms after start or resume, then one
     * follows every 1000 ms, so every wait is rounded up to whole ticks. For example, a 10-second
     * display length ends on the first tick at or after 10000 ms into the WAITING state.
     */
    private final static int kTimerInitialDelay       = 5000;
    private final static String TAG = "bfgAdsController";

    // properties
    private int myState;               // this controller's current state
    /**
     * This is set from System.currentTimeMillis when a timed state begins. STARTED and a failed
     * image load instead backdate it by the full time between ads, so the next WAITINGFORTIMEOUT
     * check passes at once.
     */
    private long stateStartTime;        // start time of the current state
    private bfgadPackage adPackage;              // active ad package
    private Vector<String> allowedTypes;             // allowed ad types
    private int origin;
    private int orientation;
    private bfgad currentAd;                  // active ad
    private bfgadsView currentAdView;              // active ad view
    private bfgadsAnimation currentAdAnimation;        // active ad animation state
    private Timer fireTimer;                // the timer for state machine notifications
    private TimerTask timerTask;
    private Activity adParent;
    private RelativeLayout adContainer;
    /**
     * A value of -1 means no pause is outstanding. Only the matched pause that finds -1 cancels
     * the timer; each matched pause adds one, and each matched resume takes one away. The timer is
     * rebuilt only by the resume that finds 0.
     */
    private int pauseResumeCounter;
    /**
     * This is built once in initWithActivity and reused by every timer task. Each tick therefore
     * goes through bfgManager.post instead of running the state machine directly on the Timer's
     * background thread.
     */
    private Runnable checkRunnable;
    /**
     * hideAds clears this and showAds sets it. While it is false, STARTDISPLAY shows nothing and
     * restarts the wait.
     */
    private boolean adsVisible;                        // is displaying ads currently allowed?

    public Activity getadParent() { return adParent; }

    public bfgadPackage getadPackage() { return adPackage; }
    public void setadPackage(bfgadPackage _adPackage) { adPackage = _adPackage; }

    public int getorientation() { return orientation; }
    public void setorientation(int _orientation) { orientation = _orientation; }

    public bfgadsAnimation getcurrentAdAnimation() { return currentAdAnimation; }
    public void setcurrentAdAnimation(bfgadsAnimation _currentAdAnimation) { currentAdAnimation = _currentAdAnimation; }

    public Vector<String> getallowedTypes() { return allowedTypes; }
    public void setallowedTypes(Vector<String> _allowedTypes) { allowedTypes = _allowedTypes; }

    public int getorigin() { return origin; }
    public void setorigin(int _origin) { origin = _origin; }

    public Timer getfireTimer() { return fireTimer; }
    public void setfireTimer(Timer _fireTimer) { fireTimer = _fireTimer; }

    /**
     * initialize object
     *
     * @param parent parent activity
     * @param _orientation orientation
     * @param _origin origin
     */
    public void initWithActivity( Activity parent, int _orientation, int _origin ) {

        // The defaults file is loaded first because the deactivation flag read next comes from the
        // same bfgSettings store.
        bfgSettings.loadDefaultFile( "bfg_default_settings.json" );

        // When ads are deactivated, the method ends here and leaves adParent, adContainer,
        // adPackage and checkRunnable null.
        if( ! bfgSettings.getBoolean(bfgAdsConsts.BFGADS_SETTING_ADS_DEACTIVATED, false)) {

            adParent = parent;

            // One container holds every ad. It is created here but attached to the activity only
            // when the first ad view loads.
            adContainer = new RelativeLayout(adParent);

            origin = _origin;
            orientation = _orientation;

            allowedTypes = (Vector<String>)bfgSettings.get(bfgAdsConsts.BFGADS_SETTING_ALLOWEDADTYPES);

            pauseResumeCounter = -1;

            adPackage = new bfgadPackage();

            checkRunnable = new Runnable() {
                @Override
                public void run() {
                    bfgAdsController.this.timerCheckNextState();
                }
            };

            adsVisible = true;
        }
    }

    /**
     * initiates the display of ads
     */
    public void start() {
        // A non-null fireTimer means the controller is already running, so repeated calls neither
        // schedule a second timer nor register observers twice.
        if (fireTimer == null) {
            // set controller state
            myState = BFGADS_CONTROLLER_STATE_STARTED;

            // fire timers
            timerTask = new TimerTask() {
                public void run() {
                    bfgManager.post(checkRunnable);
                }
            };

            fireTimer = new Timer( "bfgAdsControllerTimer" );
            fireTimer.schedule(timerTask, kTimerInitialDelay, kTimerPeriodLength );

            // The observer methods are given as strings that match the public resignNotification
            // and resumeNotification below. Two different notification names both lead to
            // resumeNotification.
            NSNotificationCenter.defaultCenter()
                    .addObserver(this, "resignNotification", "bfg_app_pause", null);
            NSNotificationCenter.defaultCenter()
                    .addObserver(this, "resumeNotification", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter()
                    .addObserver(this, "resumeNotification", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        }
    }

    public void resignNotification( NSNotification notification ) {
        // The notification object is cast to Class, so a non-null object of any other type throws
        // here. pause compares this Class with the parent activity's class.
        Class classPaused = (Class) notification.getObject();
        pause( classPaused );
    }

    public void resumeNotification( NSNotification notification ) {
        Class classResumed = (Class) notification.getObject();
        resume( classResumed );
    }

    /**
     * stop the controller from displaying ads
     * the timer is stopped, the current ad is stopped and removed from the display
     */
    public void stop() {

        // removeObserver drops every registration this controller made, and killTimer nulls
        // fireTimer, so a later start can register and schedule again from scratch.
        NSNotificationCenter.defaultCenter()
                .removeObserver(this);

        killTimer();

        // stop current ad
        if (currentAdAnimation != null) {
            currentAdAnimation.destroy();
            currentAdAnimation = null;
        }

        // The view is removed through its current parent, and getParent is cast and used without a
        // null check. The view must therefore still be attached at this point.
        if (currentAdView != null) {
            ((ViewManager) currentAdView.getParent()).removeView(currentAdView);
            currentAdView = null;
            currentAd = null;
        }
    }

    /**
     * pause the controller, the timer goes dead and will be recreated on resume
     */
    public void pause( Class<?> classPaused) {

        // A pause counts only when its class is exactly the class of bfgManager's current parent
        // activity. Pauses from other activities, or any pause while that activity is null, are
        // ignored.
        Activity parentActivity = bfgManager.getParentViewController();
        boolean handlePause = false;

        if (parentActivity != null) {

            Class<?> classAdParent = parentActivity.getClass();

            if (classAdParent == classPaused) {
                handlePause = true;
            }
        }

        if (handlePause) {
            // Only the first matched pause cancels the timer; nested pauses just raise the
            // counter. For example, two pauses starting from -1 leave the counter at 0 and then at
            // 1.
            if( pauseResumeCounter == -1 ) {
                killTimer();
            }
            pauseResumeCounter++;
        }
    }

    /**
     * resumes the controller, the timer is recreated
     */
    public void resume( Class<?> classResumed) {

        Activity parentActivity = bfgManager.getParentViewController();
        boolean handleResume = false;

        if (parentActivity != null) {

            Class<?> classAdParent = parentActivity.getClass();
            if (classAdParent == classResumed) {
                handleResume = true;
            }
        }

        if (handleResume) {
            // The timer is rebuilt only when the counter is 0. After two pauses (counter 1), the
            // first resume only lowers it to 0, and the second resume rebuilds the timer and
            // lowers it to -1.
            if (pauseResumeCounter == 0) {
                if (fireTimer == null) {

                    // fire timers
                    timerTask = new TimerTask() {
                        public void run() {
                            bfgManager.post(checkRunnable);
                        }
                    };

                    fireTimer = new Timer("bfgAdsControllerTimer");
                    fireTimer.schedule(timerTask, kTimerInitialDelay, kTimerPeriodLength);
                }

                // skip runs after the timer exists because it does nothing while fireTimer is
                // null. It clears any ad left on screen from before the pause and restarts the
                // cycle at STARTED.
                skip();
            }

            // The counter never goes below -1, so a resume that matches no pause changes nothing.
            if (pauseResumeCounter > -1) {
                pauseResumeCounter--;
            }
        }
    }

    public void hideAds()
    {
        // skip removes the shown ad only while a timer exists. With the timer cancelled, a view
        // left on screen stays there.
        skip();

        adsVisible = false;
    }

    public void showAds()
    {
        // This takes effect at the next STARTDISPLAY. No ad is brought back at once.
        adsVisible = true;
    }

    /**
     * stops the current ad and allows for immediate display of the next ad
     */
    public void skip() {
        // With no timer the controller is stopped or paused, so nothing is cleared and the state
        // is left alone.
        if( fireTimer != null ) {
            if( currentAdAnimation != null ) {
                currentAdAnimation.destroy();
                currentAdAnimation = null;
            }
            if( currentAdView != null ) {
                ((ViewManager)currentAdView.getParent()).removeView(currentAdView);
                currentAdView = null;
                currentAd = null;
            }

            // Restarting at STARTED adds the next ad on the third tick. Tick one backdates the
            // wait, tick two passes it and enters STARTDISPLAY, and tick three shows the ad.
            stateStartTime = System.currentTimeMillis();
            myState = BFGADS_CONTROLLER_STATE_STARTED;
        }
    }

    //*********************************
    //* state change handling and logic
    //*********************************

    /**
     * timer notification for state change
     */
    private void timerCheckNextState( ) {

        // A runnable posted just before killTimer can still arrive after the timer is gone. This
        // check drops that late tick.
        if (fireTimer == null) {
            return;
        }

        String animationName = null;

        switch( myState ) {

            //
            // state: started
            // backdate the state start so the first ad is due at once, then switch to waiting state
            //
            case BFGADS_CONTROLLER_STATE_STARTED:

                // For example, with 30 seconds between ads, stateStartTime is set 30000 ms in the
                // past, so the next WAITINGFORTIMEOUT check succeeds immediately.
                stateStartTime = System.currentTimeMillis() - adPackage.gettimeBetweenAds() * 1000;
                myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                break;

            //
            // state: waiting for time between ads to expire
            //
            case BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT:
                if (System.currentTimeMillis() - stateStartTime >= adPackage.gettimeBetweenAds() * 1000) {
                    myState = BFGADS_CONTROLLER_STATE_STARTDISPLAY;
                }
                break;
            //
            // state: start to display
            //
            case BFGADS_CONTROLLER_STATE_STARTDISPLAY: {
                // Hidden ads restart a full wait instead of being shown. After showAds, the next
                // ad therefore appears only after another time between ads has passed.
                if (!adsVisible) {
                    stateStartTime = System.currentTimeMillis();
                    myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                    break;
                }

                // choose ad from package
                currentAd = adPackage.chooseAd();

                // start ad display

                bfgadsView adView = bfgadsView.createFromAd(currentAd, this, orientation);
                // A null or unloaded view skips display. The backdated start in the else branch
                // then retries at the following ticks instead of after a full interval.
                if (adView != null && adView.isLoaded()) {

                    // remember current ad view
                    currentAdView = adView;

                    if (!adsVisible) {
                        currentAdView.setVisibility(View.INVISIBLE);
                    }

                    // The container is attached once, on the first ad that loads, and it fills the
                    // parent activity on top of its content.
                    if (adContainer.getParent() == null) {
                        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                        adParent.addContentView(adContainer, ll);
                    }

                    RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    ll.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    // For example, origin 1 (TOP) aligns the ad to the parent's top. Origin 0 or 2
                    // lands in the else branch and aligns it to the bottom; both cases centre it
                    // horizontally.
                    if( origin == bfgAdsConsts.BFGADS_ORIGIN_TOP ) {
                        ll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    else {
                        ll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }

                    currentAdView.setLayoutParams(ll);

                    adContainer.addView(currentAdView);

                    // start on animation
                    if (adsVisible) {
                        // getAnimationName returns "alpha" when the ad or its animations map is
                        // null, and null when the map has no entry for the mode. A null name is
                        // the only path that skips animating.
                        animationName = getAnimationName("on");
                    }

                    // should we animate? if not we can go directly to the display state otherwise display the on animation
                    if (animationName == null) {
                        stateStartTime = System.currentTimeMillis();
                        myState = BFGADS_CONTROLLER_STATE_WAITING;
                    } else {
                        // myState is set before startAnimation. If the animation calls back during
                        // startAnimation, the callback's WAITING state is then not overwritten
                        // afterwards.
                        currentAdAnimation = loadAnimationByName(animationName);

                        myState = BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION;

                        currentAdAnimation.startAnimation(this, "startAnimationCallback", "on", origin);
                    }

                    break;
                } else {
                    // image loading failed, go to waiting state again, maybe next time it works again
                    stateStartTime = System.currentTimeMillis() - adPackage.gettimeBetweenAds() * 1000;
                    myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                    break;
                }
            }

            //
            // state: waiting for display duration to expire
            //
            case BFGADS_CONTROLLER_STATE_WAITING:
                // The display length is also counted in seconds, which is why it is multiplied by
                // 1000.
                if (System.currentTimeMillis() - stateStartTime >= adPackage.getdisplayLength() * 1000) {
                    // start off animation
                    animationName = getAnimationName("off");

                    // should we animate? if not we can go directly to the waiting state otherwise display the off animation
                    if (animationName == null) {
                        if (currentAdView != null) {
                            ((ViewManager) currentAdView.getParent()).removeView(currentAdView);
                            currentAdView = null;
                            currentAd = null;
                        }
                        stateStartTime = System.currentTimeMillis();
                        myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                    } else {
                        currentAdAnimation = loadAnimationByName(animationName);

                        myState = BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION;

                        // As with the "on" animation, the state is set first so that
                        // stopAnimationCallback can move it to WAITINGFORTIMEOUT.
                        // stopAnimationCallback also removes the view.
                        currentAdAnimation.startAnimation(this, "stopAnimationCallback", "off", origin);
                    }
                }
                break;

            //
            // state: waiting for animation to end
            //
            case BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION:
                // The state stays here until startAnimationCallback or stopAnimationCallback
                // changes myState, and ticks in the meantime do nothing.
                break;
        }
    }

    /**
     * internal notification for successful start of the animation
     */
    public void startAnimationCallback( bfgadsAnimation animation) {
        // The display clock starts when the "on" animation reports back, so the animation's own
        // duration is not counted in the display length.
        currentAdAnimation = null;
        stateStartTime = System.currentTimeMillis();
        myState = BFGADS_CONTROLLER_STATE_WAITING;
    }

    /**
     * internal notification for finishing of the animation
     */
    public void stopAnimationCallback( bfgadsAnimation animation ) {
        currentAdAnimation = null;

        if (currentAdView != null) {
            ((ViewManager) currentAdView.getParent()).removeView(currentAdView);
            currentAdView = null;
            currentAd = null;
        }

        stateStartTime = System.currentTimeMillis();
        myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
    }

    /**
     * get the animation of the current ad
     */
    public String getAnimationName( String mode ) {
        // This returns one of three results: "alpha" when there is no ad or no animations map, the
        // map's value for mode cast to String, or null when mode has no entry.
        return (currentAd!=null&&currentAd.getanimations()!=null)?(String)currentAd.getanimations().get(mode):"alpha";
    }

    /**
     * load an animation class by name
     */
    public bfgadsAnimation loadAnimationByName( String name ) {
        bfgadsAnimation result;

        // The name is compared with literals, so only the exact lowercase "slide" and "alpha" get
        // their own classes.
        if( name.compareTo("slide") == 0 ) {
            result = new animationSlide();
        }
        else if( name.compareTo("alpha") == 0 ) {
            result = new animationAlpha();
        }
        else {
            result = new animationNone();
        }

        // The animation is bound to the current view and ad, so both fields must be set before it
        // is loaded. STARTDISPLAY and WAITING both set them before calling this.
        result.initWithView(currentAdView, currentAd);

        return result;
    }

    //*******************************************
    //* internal helpers
    //*******************************************

    private void killTimer() {
        // cancel stops future runs and purge discards the cancelled task. Setting fireTimer to
        // null is what start, resume, skip and timerCheckNextState test to tell that the
        // controller is stopped.
        if( fireTimer != null ) {
            fireTimer.cancel();
            fireTimer.purge();
            fireTimer = null;
            timerTask = null;
        }
    }

    /**
     * destructor
     */
    public void destroy() {

        // stop runs first so the timer is dead and the ad view is gone before the container itself
        // is detached.
        stop();

        if( allowedTypes != null ) {
            allowedTypes = null;
        }

        if( adParent != null ) {

            // The container is detached only if it was ever attached, which happens only after an
            // ad view has loaded.
            if( adContainer.getParent() != null ) {
                ((ViewGroup)adContainer.getParent()).removeView(adContainer);
            }
            adParent = null;
        }
    }
}
