/*
 * Bootstraps and coordinates the framework as a single shared instance: initializeWithActivity
 * loads settings, string files and resource zips, starts the other subsystems and registers for
 * lifecycle and purchase notifications, and destroy tears them down. Activity hooks
 * (activityStarted, activityCreated, activityFinished) keep a class stack and an activity stack in
 * step, and pause/resume use them with the pending-class fields to tell moves inside the app from
 * leaving or returning to it. Only real app transitions dispatch bfg_app_pause or bfg_app_resume,
 * whose handlers end or start reporting sessions and choose between showing the promo dashboard
 * and posting a continue message. Other parts open web, store and support pages, fetch startup
 * settings from the server into bfgSettings, and watch background downloads while the app is in
 * the foreground.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * bfgManager is a singleton class that handles the initialization, destruction, and management of all framework components.
 */
public class bfgManager implements bfgURLConnectionListener {
	/**
	 * Log tag used when _resume finds the class and activity stacks out of step.
	 */
	private static final String TAG = "bfgManager"; //!< identifier for framework logging 
	
	/**
	 * Created once by initializeWithActivity and cleared by destroy; every static wrapper checks
	 * it, so calls made before initialization or after destroy do nothing.
	 */
	private static bfgManager z_sharedInstance; //!<  bfgManager singleton object
	/**
	 * Hosts the ads controller, the download receiver and external intents; set at initialization
	 * and replaceable with setParentViewController.
	 */
	private Activity	rootController; //!<  pointer to root view controller 
	private ZipLoaderVM	promodashboard_zipFile; //!<  pointer to BFGPromoDashboard resource zip file
	private ZipLoaderVM	game_zipFile; //!<  pointer to Game specific resource zip file
	private bfgAdsController adController; //!<  pointer to ads controller
	/**
	 * True from an app-resume until the next app-pause handling; each handler checks it, so each
	 * runs at most once per transition.
	 */
	private boolean		resumed;
	/**
	 * True from setup until the first sendContinueMessage; it picks cold versus warm start, allows
	 * the paid-only check and marks the first launch for branding and the UDID refresh.
	 */
	private boolean		firsttime;
	/**
	 * Seconds since the epoch at the last handled app pause; zero means no pause has happened yet,
	 * which makes the dashboard eligible on the next resume.
	 */
	private long		lasttimeshown;
	private boolean		initialized;
	private boolean		skinned;
	private boolean		windowed; //!<	true if the game's title type is "window"
	private String		sessionEndEvent; //!<  Holds the game_session_end event message or null if there is no message to report
	private boolean		displayBranding;	//!< When true, displays a brand in with every new session
	private bfgBrandingViewController brandingController;
	
	/**
	 * Set only inside _pause and reset before it returns, so only a pause dispatched synchronously
	 * from _pause can end a session.
	 */
	private boolean		mPauseEndsSession; //!< When dispatching the bfg_app_pause notification, mPauseEndsSession is used to determine if the session should be ended.
	/**
	 * Set by _resume when an activity resumes with no tracked start or finish pending; the resume
	 * handler then allows a UDID refresh.
	 */
	private boolean		mResumedFromExternal;
	/**
	 * True when the current resume comes from navigation inside the app; it stops the dashboard
	 * and the UDID refresh. It is cleared at the start of each _resume and again after a dashboard
	 * decision.
	 */
	private boolean		mBlockDashboard;
	
	/**
	 * Moves NONE to IN_PROGRESS on purchase start and to COMPLETED when a purchase or restore
	 * ends; pause and resume handling turn COMPLETED back into NONE.
	 */
	private int purchase_state; 					//!<  Purchase state.
	public static final int BFG_IAP_STATE_NONE = 0; 
	public static final int BFG_IAP_STATE_IN_PROGRESS = 1;
	public static final int BFG_IAP_STATE_COMPLETED = 2;
	
	/**
	 * Posted by the first sendContinueMessage after setup; later calls post the warm-start name
	 * instead.
	 */
	public static final	String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART="BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
	public static final	String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART="BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
	public static final	String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU="BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
	public static final	String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED="BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
	public static final	String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED="BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";

	/**
	 * Codes returned by currentUIType; currentUITypeAsString maps each to the two-letter strings
	 * below and falls back to the ads string for any other value.
	 */
	public static final int BFGDASH_UI_TYPE_NONE = 0;
	public static final int BFGDASH_UI_TYPE_DASHFULL = 1;
	public static final int BFGDASH_UI_TYPE_DASHWIN = 2;
	public static final int BFGDASH_UI_TYPE_MOREGAMES = 3;
	public static final String BFGDASH_UI_TYPE_NONE_STRING = "no";
	public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs";
	public static final String BFGDASH_UI_TYPE_DASHWIN_STRING = "pm";
	public static final String BFGDASH_UI_TYPE_MOREGAMES_STRING = "mg";
	public static final String BFGDASH_UI_TYPE_ADS_STRING = "ad";
	
	/**
	 * Default seconds that must pass between an app pause and a resume before the dashboard may
	 * show again; the dashboard_timeout setting overrides it.
	 */
	private static final int BFGPROMODASHBOARD_TIMEOUT = 3600;		

	/**
	 * Raw bytes from the startup-settings connection, consumed and cleared in
	 * connectionDidFinishLoading.
	 */
	private byte[] 		responseData;
	private bfgURLConnection urlConnection;

	/**
	 * Registered on the root activity in _resume and unregistered in _pause and cleanup, so
	 * download notices are handled only while the app is in the foreground.
	 */
	private DownloadReceiver m_downloadReceiver;
	private bfgDownloadDb m_downloadDb;

	/**
	 * When set through setBaseContext, getBaseContext returns this context instead of the root
	 * activity.
	 */
	private static Context z_testContext;
	/**
	 * Created in setup with the no-argument Handler constructor, so it posts to the Looper of the
	 * thread that initialized the manager; cleanup clears its pending messages.
	 */
	private Handler eventHandler; //!< current event handler
	private Hashtable<String, Object>	serverSettings;
	
	public Hashtable<String, Object> serverSettings(){
		return serverSettings;
	}
	
	/**
	 * Overrides the end-of-session code logged by sessionEnd; sessionStart resets it, and
	 * navigateToURL sets it again on failure.
	 */
	public void setSessionEndEvent(String strValue)
	{
		sessionEndEvent = strValue;
	}
	
	public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
	
	private Vector <Activity> mActivityStack; //!< tracks the pushing and popping of active Activity objects
	private Vector <Class<?>> mClassStack; //!< tracks the pushing and popping of active Activity data types
	private Vector <Class<?>> mInternalClasses; //!< stores a list of internal activity data types that should be ignored by internal game code.
	private Class<?> mclsToBeResumed; //!< stores the requested activity class type to be resumed next onResume call
	private Class<?> mclsToBePaused; //!< stores the requested activity class type to be paused next onPause call
	private static final boolean SHOW_ACTIVITY_TRACKING = false;

  /**
   * Returns the shared bfgManager instance.
   * @see bfgManager
   */
  public static bfgManager sharedInstance() {
    // Returns null before initializeWithActivity or after destroy.
    return z_sharedInstance;
  }
  
  public static Context getBaseContext() {
	  // Falls back to the root activity, which is itself null while no instance exists.
	  return z_testContext != null ? z_testContext : getParentViewController();
  }
  /**
   * Must be called first after application startup
   * <p>e.g.</p>
   * <p><code>bfgManager.initializeWithActivity(payflowViewController, savedInstanceState)</code></p>
   * @param	controller	Sets the root view controller (e.g. your PayFlow activity.)
   * @see bfgManager
   */
  public static void initializeWithActivity(Activity controller, Bundle savedInstanceState)  {
	  // A second call while an instance exists is ignored, including its activity and saved state.
	  if (z_sharedInstance == null) {
		  z_sharedInstance = new bfgManager();
		  // The root must be set before setup, which pushes its class onto the class stack.
		  z_sharedInstance.rootController = controller;
		  z_sharedInstance.setup(savedInstanceState);
	  }
  }
  
  private void setup(Bundle savedInstanceState) {
	  
	  // The notification center has to exist before the addObserver calls below.
	  NSNotificationCenter.initialize();
	  eventHandler = new Handler();
	  
	  // Initialize class stack and push current root controller to the stack
	  mClassStack = new Vector<Class<?>>();
	  // The root class enters the class stack without a matching activity entry, so the activity
	  // stack normally runs one entry behind; _activityCreated depends on that offset.
	  mClassStack.add(rootController.getClass());
	  
	  mActivityStack = new Vector<Activity>();
	  // Clear other class references
	  mclsToBeResumed = null;
	  mclsToBePaused = null;
	  // Store a list of the documents that bfglib uses and should be ignored
	  mInternalClasses = new Vector<Class<?>>();
	  // The resume handler ignores app resumes while any of these classes is on top of the class
	  // stack.
	  mInternalClasses.add(bfgpromodashboardViewController.class);
	  mInternalClasses.add(bfgpromodashboardMoreGamesViewController.class);
	  mInternalClasses.add(bfgWebBrowser.class);
	  mInternalClasses.add(bfgBrandingViewController.class);
	  
	  firsttime = true;
	  
	  // Observers are registered by method name; _resume and _pause dispatch the first two
	  // notification names.
	  NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
	  NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
	  NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
	  NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
	  // All four end-of-purchase and restore notifications go to the same handler, so failures and
	  // successes both count as completed.
	  NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
	  NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
	  NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
	  NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);

	  bfgUtils.initialize();

	  // load settings
	  bfgSettings.initialize();
	  // Defaults must be loaded before any setting is read below, beginning with the store name.
	  bfgSettings.loadDefaultFile("bfg_default_settings.json");

	  String appStore = bfgSettings.getString("app_store", "google");
	  bfgPurchase.initialize(appStore);
		  
	  // Load assets
	  gdnZipFile();
	  gameZipFile();
	  
	  // Set before the remaining subsystems initialize, so isInitialized already reports true
	  // while they run.
	  initialized = true;

	  bfgRating.initialize();
	  bfgReporting.initialize();
	  bfgNotificationUI.initialize();
	  bfgIconManager.initialize();
	  bfgAdManager.initialize();
	  
	  // Only a value of exactly 1 turns skinning on; isSkinned also requires windowed mode.
	  skinned = (bfgSettings.getInteger("dashboard_skinned", 0) == 1) ? true : false;
	  purchase_state = BFG_IAP_STATE_NONE;
  }

  private int getDashTimeout() {
	  // Result is in seconds and is compared with second-based time differences in the resume
	  // handler.
	  return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT);
  }
  
  public void notification_purchase_started(NSNotification notification) {
	  purchase_state = BFG_IAP_STATE_IN_PROGRESS;
  }
  
  public void notification_purchase_ended(NSNotification notification) {
	  // An end notification without a prior start leaves the state at NONE.
	  if (purchase_state != BFG_IAP_STATE_NONE)
		  purchase_state = BFG_IAP_STATE_COMPLETED;
  }
  
  public void notification_bfgudid_updated(NSNotification notification) {
	  // The startup request URL carries a VAR_UDID placeholder, so a new UDID triggers a fresh
	  // settings request.
	  requestStartupSettings();
  }
  
  /**
   * Runs only while resumed. A completed purchase is consumed here, and a pause with a purchase
   * still in progress (for example, while the store screen is open) leaves the session running.
   * The session ends only when no purchase is active and the pause came from _pause.
   */
  public void notification_application_resigned(NSNotification notification) {
	  if (resumed)
	  {
		  if (purchase_state == BFG_IAP_STATE_COMPLETED)
			  purchase_state = BFG_IAP_STATE_NONE;
		  if (purchase_state == BFG_IAP_STATE_NONE && mPauseEndsSession)
			  sessionEnd();
		  
		  resumed = false;
		  Date dateNow = new Date();
		  // Stored in seconds so the resume handler can compare it directly with getDashTimeout.
		  lasttimeshown = dateNow.getTime()/1000;
	  }
  }
  
  public void notification_application_resumed(NSNotification notification) {
	  
	  // Guards against a second resume without a pause in between.
	  if (resumed == false)
	  {
		  resumed = true;
			  
		  // Launch welcome
	      // Conditions:
	      // 1.  Is this a paid game?  - Never show
	      // 2.  Should send notification?
	      // 3.  Is the notification shown more than 1 hour ago? - If not, send notification
			 
		  // Note: The top stack for mClassStack should always be root when application first start or being resumed
		  // A different top stack indicate we're returning from web browser or more game
		  
		  // If the top stack is one of the internal bfglib classes, then return... stop.
		  if (mClassStack.size() > 1) {
			  // Returning to a framework screen such as the browser or more-games list ends
			  // handling here; resumed stays true, so the next pause is still handled.
			  if (mInternalClasses.indexOf(mClassStack.lastElement()) != -1)
				  return;
		  }
		  
	      boolean showDashboard=false;

	      // A resume during or right after a purchase starts no new session and shows no
	      // dashboard; a COMPLETED state is consumed so the following resume runs normally.
	      if ((purchase_state == BFG_IAP_STATE_IN_PROGRESS) || (purchase_state == BFG_IAP_STATE_COMPLETED))
	      {
	    	  if (purchase_state == BFG_IAP_STATE_COMPLETED) {
	    		  purchase_state = BFG_IAP_STATE_NONE;
	    	  }
	      }
	      else
		  {
	    	  /*
	    	   * When we are returning from the Amaxon or Google Play activity, there's a case to update UDID
			   * We will only update UDID once per app resumption from external app.
	    	   */
	    	  if (firsttime || mResumedFromExternal)
	    	  {
	    		  // The UDID refresh is skipped when the resume is in-app navigation.
	    		  if (!mBlockDashboard) {
		    		  bfgUDIDManager.sharedInstance().updateBFGUDID();
	    		  }
	    	  }
	          // Every resume that reaches this branch starts a new reporting session with a new
	          // id.
	          sessionStart();

	          // Paid only - no dashboard
	          if (firsttime && bfgSettings.getString("dashboard_display_type", "free").compareToIgnoreCase("paid") == 0)
	          {
	        	  showDashboard = false;
	        	  sendContinueMessage();
	          } 
	          // 2. Should send notification?
	          else if (bfgSettings.getInteger("dashboard_active", 0) == 0)
	          {
	        	  showDashboard=false;
	        	  sendContinueMessage();
	          } else if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0)
	          {
	        	  // Last time shown override the 1 hour timeout
	        	  // Number of launch override the last time shown
	        	  
	        	  int count = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
	        	  // Counts down one per qualifying resume: a value of 2 becomes 1 now and 0 on the
	        	  // next resume, after which the timeout rules apply.
	        	  bfgSettings.set("dashboard_show_after_this_many_runs", count-1);
	        	  
	        	  showDashboard=false;
	        	  sendContinueMessage();
	          }
	          else
	          {
	        	  boolean performshow=false;
	        	  // 3. Is the notification shown more than 1 hour ago? - If not, send notification
	        	  if (lasttimeshown==0)
	        	  {
	        		  performshow=true;
	        	  }
	        	  else if (!mBlockDashboard)
	        	  {
	        		  Date dateNow = new Date();
	        		  long testtime = dateNow.getTime()/1000;
	        

	        		  // For example, a pause at 1000 s and a resume at 4700 s give 3700, which is
	        		  // above the default 3600 and shows the dashboard; a resume at 2000 s gives
	        		  // 1000 and posts a continue message instead.
	        		  testtime = testtime - lasttimeshown;
	        		  
	        		  if (testtime > getDashTimeout())
		              {
		                //if we are over the timeout - show the dash board
		                performshow=true;
		              }
	        	  }
	        	  
	        	  if (performshow)
	        	  {
	        		  showDashboard=true;
	        	  }
	        	  else 
	        	  {
	        		  // Blocked resumes and resumes within the timeout both end here.
	        		  sendContinueMessage();
	        	  }
	          }
		  }
	          
	      if (showDashboard) {
	    	  if ( !mBlockDashboard )
	    	  {
	        	  showDashboard();
	    	  }
	    	  // Cleared whether or not the dashboard was shown, so the block affects only this one
	    	  // resume.
	    	  mBlockDashboard = false;
	      }
	  }
  }
  
  /**
   * Starts the class only if it is an Activity and is not already on top of the class stack. It
   * launches from the top tracked activity and records the start, so _pause and _resume treat the
   * switch as in-app navigation.
   */
  public void showView(Class<?> theClass) {
	  
	  if ((theClass != null) && (mClassStack.lastElement() != theClass) && (Activity.class.isAssignableFrom(theClass))) {
		  Activity topActivity = getTopMostViewController();
		  Intent i = new Intent(topActivity, theClass);
		  topActivity.startActivity(i);
		  bfgManager.activityStarted(theClass);
	  }
  }
  
  /**
   * 
   * @param cls - Activity class that is being started.
   */
  public static void activityStarted(Class<?> cls) {
	  if (z_sharedInstance != null)
		  z_sharedInstance._activityStarted(cls);
  }
  
  private void _activityStarted(Class<?> cls) {
	  // Marks the class whose resume should count as in-app navigation. For example, starting D
	  // from root R sets this to D; R's pause then dispatches nothing, and D's resume is blocked
	  // from showing the dashboard.
	  mclsToBeResumed = cls;
	  mClassStack.add(cls);
  }
  
  /**
   * 
   * @param cls - Activity class that is finished.
   */
  public static void activityFinished(Class<?> cls) {
	  if (z_sharedInstance != null)
		  z_sharedInstance._activityFinished(cls);
  }

  private void _activityFinished(Class<?> cls) {
	  // Pops both stacks only when the class is on top of the class stack; finishing any other
	  // class is ignored.
	  int index = mClassStack.lastIndexOf(cls);
	  if (index == mClassStack.size()-1) {
		  mClassStack.remove(mClassStack.size()-1);
		  
		  // Pop the current view controller out of stack.
		  mActivityStack.remove(mActivityStack.size()-1);
		  
		  // Lets the next _pause recognize this class leaving, so that pause does not end the
		  // session.
		  mclsToBePaused = cls;
	  }
  }
  
  public static void activityCreated(Activity activity) {
	  if (z_sharedInstance != null)
		  z_sharedInstance._activityCreated(activity);
  }
  
  private void _activityCreated(Activity activity) {
	  // Adds the activity only when the activity stack is exactly one behind and its class matches
	  // the top class. Each tracked class gets at most one activity, and untracked activities are
	  // ignored.
	  if (mActivityStack.size() == (mClassStack.size() - 1)) {
		  Class<?> cls = mClassStack.lastElement();
		  if (cls == activity.getClass()) {
			  mActivityStack.add(activity);
		  }
	  }
  }

  public static void closeAllActivities() {
	  if (z_sharedInstance != null) {
		  // Finishes from the top down; each activityFinished pops both stacks, and the loop stops
		  // when the activity stack is empty, leaving the root class on the class stack.
		  while (z_sharedInstance.mActivityStack.size() > 0) {
			  Activity activity = z_sharedInstance.mActivityStack.lastElement();
			  Class<?> cls = activity.getClass();
			  activity.finish();
			  activityFinished(cls);
		  }
	  }
  }
  
  public void setParentViewController(Activity parent){
	  rootController = parent;
  }    
  
  // To retrieve the highest level activity to host our background task
  public static Activity getParentViewController() {
	  // Returns the root activity as host, not the top-most tracked activity.
	  return (z_sharedInstance != null) ? z_sharedInstance.rootController :	null;
  }

  public Activity getTopMostViewController() {
	  Activity topMost=null;
	  // Returns null when no tracked activity exists, including right after setup.
	  if ((mActivityStack != null) && (mActivityStack.size() > 0)) {
		  topMost = mActivityStack.lastElement();
	  }
	  return topMost;
  }
  
  private void showDashboard() {
	  showView(bfgpromodashboardViewController.class);
  }
  
  /**
   * Displays a list of "more games" the app can show users while in the App run loop.
   * 
   * <p> 
   * This logs an event called "moregames_shown"
   * </p>
   * 
   * <p>e.g.</p>
   * <p>
   * 	<code>bfgManager.sharedInstance().showMoreGames();</code>
   * </p>
   */
  public void showMoreGames() {
	  // The event is logged before the view opens, even if showView skips it because the view is
	  // already on top.
	  bfgReporting.sharedInstance().logEvent("moregames_shown");
	  showView(bfgpromodashboardMoreGamesViewController.class);
  }
  
  public void removeMoreGames() {
	  NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED, null), 0);
  }
  
  /**
   * The first call after setup posts the cold-start name and clears firsttime; later calls post
   * the warm-start name.
   */
  public void sendContinueMessage() {
	  NSNotification msg;
	  if (firsttime == true)
	  {
		  msg = NSNotification.notificationWithName(BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, null);
		  firsttime = false;
	  }
	  else
	  {
		  msg = NSNotification.notificationWithName(BFGPROMODASHBOARD_NOTIFICATION_WARMSTART, null);
	  }
	  NSNotificationCenter.defaultCenter().postNotification(msg, 0);
  }
  
  /**
   * Can be called from the application when offering return to main menu.
   * 
   *<p>e.g.</p>
   *<p>
   *	<code>bfgManager.sharedInstance().sendMainMenuMessage();</code>
   * </p>
   */
  public void sendMainMenuMessage() {
	  NSNotification msg;
	  msg = NSNotification.notificationWithName(BFGPROMODASHBOARD_NOTIFICATION_MAINMENU, null);
	  NSNotificationCenter.defaultCenter().postNotification(msg, 0);
  }

  public static boolean startAds(int adsOrigin) {
	  boolean started = false;
	  bfgManager manager = bfgManager.sharedInstance();
	  // Only one ads controller exists at a time. The result is false when the manager is not
	  // initialized or ads are already running.
	  if (manager != null && manager.adController == null) {
		  manager.adController = new bfgAdsController();
		  // Ads attach to the root activity with the orientation read at start time.
		  manager.adController.initWithActivity(manager.rootController, bfgUtils.getDeviceOrientation(), adsOrigin);
		  manager.adController.start();
		  started = true;
	  }
	  return started;
  }
  
  public static void stopAds() {
	  bfgManager manager = bfgManager.sharedInstance();
	  if (manager != null && manager.adController != null) {
		  manager.adController.destroy();
		  manager.adController = null;
	  }
  }
  
  public void pauseAds(Class<?> theClass) {
	  if (adController != null) {
		  // Ads are hidden before the controller pauses and resumed before they are shown again,
		  // so the two calls mirror each other.
		  adController.hideAds();
		  adController.pause(theClass);
	  }
  }
  
  public void resumeAds(Class<?> theClass) {
	  if (adController != null) {
		  adController.resume(theClass);
		  adController.showAds();
	  }
  }
  
  public void showAds() {
	  if (adController != null) {
		  adController.showAds();
	  }
  }

  public void hideAds() {
	  if (adController != null) {
		  adController.hideAds();
	  }
  }

  public static boolean isInitialized() {
    // False both before initialization and after cleanup.
    return z_sharedInstance == null ? false : z_sharedInstance.initialized;
  }

  public boolean isFirstTime() {
    return firsttime;
  }

  public void setWindowed(boolean bWindowed) {windowed = bWindowed;}
  
  public boolean isWindowed() {return windowed;}
  
  public boolean isSkinned() {return skinned && isWindowed();}
  
  public static void useBFGBranding(boolean useBranding) {
	  if (z_sharedInstance != null)
		  z_sharedInstance.displayBranding = useBranding;
  }
  
  public static boolean usingBFGBranding() {
	  // Reports branding only until the first continue message clears firsttime.
	  return (z_sharedInstance != null) ? (z_sharedInstance.displayBranding && z_sharedInstance.firsttime) : false;
  }
  
  // Wrapper call on running branding/pause branding thru bfgManager
  public boolean startBranding() {
	  // Returns true whenever no branding controller is held. It registers for the completion
	  // notification and opens the branding screen.
	  boolean started = false;
	  if (brandingController == null) {
		  NSNotificationCenter.defaultCenter().addObserver(this, "removeBranding", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
		  showView(bfgBrandingViewController.class);
		  started = true;
	  }
	  return started;
  }
  
  public void stopBranding() {
	  if (brandingController != null ) {
		  brandingController.complete();
	  }
  }
  
  public void removeBranding(NSNotification notification) {
	  // Dropping the reference lets a later startBranding run again.
	  if (brandingController != null)
		  brandingController = null;
  }
  
  /**
   * Reads the top tracked activity. The more-games check sits inside the dashboard check, so it
   * matches only if that class extends the dashboard class; otherwise a dashboard counts as
   * windowed or full depending on isWindowed.
   */
  int currentUIType() {
	  int uitype = BFGDASH_UI_TYPE_NONE;
	  if ((mActivityStack != null) && (mActivityStack.size() > 0))
	  {
		  Activity vc;
		  vc = mActivityStack.lastElement();
		  if (vc instanceof bfgpromodashboardViewController) {
			  uitype = BFGDASH_UI_TYPE_DASHFULL;
			  if (vc instanceof bfgpromodashboardMoreGamesViewController)
				  uitype = BFGDASH_UI_TYPE_MOREGAMES;
			  else if (isWindowed())
				  uitype = BFGDASH_UI_TYPE_DASHWIN;
		  }
	  }
	  return uitype;
  }
  
  String currentUITypeAsString() {
	  // The ads string is the fallback for any type the switch does not map.
	  String type = BFGDASH_UI_TYPE_ADS_STRING;
	  int uitype = currentUIType();
	  switch(uitype) {
	  case BFGDASH_UI_TYPE_NONE:
		  type = BFGDASH_UI_TYPE_NONE_STRING;
		  break;
	  case BFGDASH_UI_TYPE_DASHFULL:
		  type = BFGDASH_UI_TYPE_DASHFULL_STRING;
		  break;
	  case BFGDASH_UI_TYPE_DASHWIN:
		  type = BFGDASH_UI_TYPE_DASHWIN_STRING;
		  break;
	  case BFGDASH_UI_TYPE_MOREGAMES:
		  type = BFGDASH_UI_TYPE_MOREGAMES_STRING;
		  break;
	  }
	  return type;
  }
  
  /**
   * Only the not-reachable status counts as offline; any other status returns true without showing
   * an alert.
   */
  public boolean checkForInternetConnection(boolean showStore) {
	  boolean connectionAvailable = true;
	  bfgReachability reach = bfgReachability.reachabilityForInternetConnection();
	  if (reach.currentReachabilityStatus() == bfgReachability.bfgNetworkNotReachable) {
		  // Bring up the error
		  showAlert(showStore);
		  connectionAvailable = false;
	  }

	  return connectionAvailable;
  }
  
  private void showAlert(boolean showStore) {
	  // These keys come from the dashboard string file loaded by gdnZipFile.
	  String strTitle = bfgStrings.stringFromKey("bfgpromodashboard/no_connection_title");
	  String strAccept = bfgStrings.stringFromKey("bfgpromodashboard/ok");
	  String strMessage = "";
	  AlertDialog.Builder builder = new AlertDialog.Builder(getTopMostViewController());
	  
	  // Replace the message based on which case
	  if (showStore)
		  strMessage = bfgStrings.stringFromKey("bfgpromodashboard/no_connection_store");
	  else
		  strMessage = bfgStrings.stringFromKey("bfgpromodashboard/no_connection");
	  
		// Not cancelable, so only the OK button closes the dialog.
		builder.setCancelable(false);
		builder.setTitle(strTitle);
		builder.setMessage(strMessage);
		builder.setPositiveButton(strAccept, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	           }
		});
	
		AlertDialog alertView =  builder.create();
		alertView.setOwnerActivity(getTopMostViewController());
		alertView.show();	
  }
  
  public ZipLoaderVM gdnZipFile() {
	  // Lazy load: the zip and its string file are read once and reused until cleanup clears the
	  // reference.
	  if (promodashboard_zipFile == null) {
		  String zipFilePath = bfgUtils.fullPathFromBundle("bfgpromodashboard_resources.zip");
		  promodashboard_zipFile = ZipLoaderVM.initFromZipFile(zipFilePath);
		  bfgStrings.loadStringFile("bfgpromodashboard.bfgstrings",promodashboard_zipFile);
	  }
	  return promodashboard_zipFile;
  }
  
  public ZipLoaderVM gameZipFile() {
	  if (game_zipFile == null) {
		  String zipFilePath = bfgUtils.fullPathFromBundle("bfgpromodashboard_gamespecific.zip");
		  game_zipFile = ZipLoaderVM.initFromZipFile(zipFilePath);
		  bfgStrings.loadStringFile("bfgpromodashboard_maintitle.bfgstrings",game_zipFile);
	  }
	  return game_zipFile;
  }
  
  public void showSupport() {
	  bfgReporting.sharedInstance().logEvent("support_btn_tapped");
	  String supportUrl;
	  // The support address depends on the store chosen for purchases.
	  supportUrl = bfgPurchase.sharedInstance().getSupportURL();
	  this.showWebBrowser(supportUrl);
  }
  
  public void showPrivacy() {
	  // The country placeholder is filled in by showWebBrowser.
	  this.showWebBrowser("http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html");
  }
  
  public void showTerms() {
	  this.showWebBrowser("http://www.telvator.VAR_COUNTRY_CODE/company/terms.html");
  }
  
  public void showWebBrowser(String startPage) {
	  // Check web availability
	  if (this.checkForInternetConnection(false)) {
		  // Keyword order matters: the country suffix goes in first, then link keywords tagged
		  // with the web origin, then the general URL keywords.
		  String strSuffix = bfgStrings.stringFromKey("bfgpromodashboard/country_domain_suffix_codes");
		  String url;
		  url = startPage.replaceAll("VAR_COUNTRY_CODE", strSuffix);
		  url = bfgUtils.replace_U1LINK_Keywords(url, "web");
		  url = bfgUtils.replaceURLKeywords(url);
		  // The browser gets the dashboard resource zip for its assets.
		  bfgWebBrowser.initWithStartPage(url, promodashboard_zipFile);
		  showView(bfgWebBrowser.class);
	  }
  }
  
	public void removeWebBrowser()
	{
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED, null), 0);
	}

	public boolean navigateToURL(String urlString, boolean externalBrowser) {
		boolean result = true;
		Uri uri;
		String scheme;
		String host;
		// Without a connection, or with a null URL, the method fails at once; the alert offers the
		// store text.
		if (checkForInternetConnection(true) && (urlString != null)) {
			urlString = bfgUtils.replaceURLKeywords(bfgUtils.replace_U1LINK_Keywords(urlString, currentUITypeAsString()));
			uri = Uri.parse(urlString);
			scheme = uri.getScheme();
			host = uri.getHost();
			try {
				// Switch format based on the protocol.
				if (!externalBrowser && !host.equals("click.linksynergy.com") && !scheme.equals("market") && !scheme.equals("amzn") ) {
					startWebBrowser(urlString);
				}
				else {
					startActivityWithDataUri(uri);
				}
			}
			catch (ActivityNotFoundException e) {
				// Retry store links through their retail web address
				if (scheme.equals("market") || scheme.equals("amzn")) {
					// For example, a market details link with no store app installed is retried as
					// the store's web page with the same query.
					uri = Uri.parse(transformDeepLinkToRetailLink(uri));
					startActivityWithDataUri(uri);
				}
				else
					result = false;
			}
			catch (Exception e) {
				result = false;
			}
		}
		else {
			result = false;
		}

		if (! result) {
			// Any failure marks the session so its end logs the store-launch failure code.
			sessionEndEvent = "FAS"; // [fail to launch store]
		}
		
		return result;
	}

	public static String transformDeepLinkToRetailLink(Uri uri) {
		// The aim here is to convert market and amzn deep links into urls that can be handled better by the browser
		String url;
		// The query is kept encoded so it can be appended unchanged to the web address.
		String query = uri.getEncodedQuery();

		String scheme = uri.getScheme();
		if (scheme.equals("market")) {
			// For market links the host decides the page: a details host keeps the query, such as
			// id=com.example.game, on the details page.
			if (uri.getHost().contains("details"))
				url = "http://play.google.com/store/apps/details?" + query;
			else if (uri.getPath().contains("collection")) {
				List<String> components;
				int count;
				String lastPart;

				components = uri.getPathSegments();
				count = components.size();
				// A collection link keeps only its last path segment.
				lastPart = components.get(count - 1);

				url = "http://play.google.com/store/apps/collection/" + lastPart;
			}
			else
				url = "http://play.google.com/store/search?" + query;
		}
		else if (scheme.equals("amzn"))
			url = "http://www.amazon.com/gp/mas/dl/android?" + query;
		else
			url = uri.toString();

		return url;
	}

	public static void startActivityWithDataUri(Uri uri)
		throws ActivityNotFoundException
	{
		// Started from the root activity; when nothing can handle the URI it throws
		// ActivityNotFoundException, which navigateToURL uses for its retry.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);

		getParentViewController().startActivity(intent);
	}

	private void startWebBrowser(String startPage) {
		// Skips the connectivity check and keyword replacement that showWebBrowser does;
		// navigateToURL has already done both.
		bfgWebBrowser.initWithStartPage(startPage, promodashboard_zipFile);
		showView(bfgWebBrowser.class);		
	}
	
	private void sessionStart()
	{
		// create unique guid for this session
		UUID uuid = UUID.randomUUID();
		// A new random id per session lets reports from separate sessions be told apart.
		String sessionID = uuid.toString();
		
		// store start time
		Date time = new Date();
		
		bfgSettings.set("session_id", sessionID);
		bfgSettings.set("session_starttime", time.getTime());
		// Written at once so sessionEnd and currentPlaytime can read the start time after a pause.
		bfgSettings.write();
		
		// Starts each session with the failure code, so a session that never records another code
		// reports that one.
		sessionEndEvent = "FAS";
		
		bfgReporting.sharedInstance().beginLogSession();
		// 14: game session start
		bfgReporting.sharedInstance().logData(14, bfgUtils.standardizedLocalTime());
	}
	
	private void sessionEnd()
	{
		// get session time
		Date start = new Date(bfgSettings.getLong("session_starttime", 0));
		Date end = new Date();
		// In milliseconds. For example, a start at 10,000 and an end at 70,500 give 60,500, which
		// the long division below turns into 60 and formats as 60.000000.
		long duration = (end.getTime() - start.getTime());
		
		// Adds this session's seconds to the stored total before the reports are logged.
		bfgSettings.set("game_playtime", currentPlaytime());
		bfgSettings.write();
		
		// 15: session end, 16: playtime, 33: session end event
		bfgReporting.sharedInstance().logData(15, bfgUtils.standardizedLocalTime());
		bfgReporting.sharedInstance().logData(16, String.format("%f", (float) (duration/1000)));
		bfgReporting.sharedInstance().logData(33, sessionEndEvent);

		bfgReporting.sharedInstance().endLogSession();
	}
	
	/**
	 * Returns stored play seconds plus seconds since the session start. For example, 300 stored, a
	 * start at 1,000,000 ms and now 1,045,000 ms give 345; nothing is saved here.
	 */
	public long currentPlaytime()
	{
		long playtime = bfgSettings.getLong("game_playtime", 0);
		Date now = new Date();
		long nowms = now.getTime();
		long starttime = bfgSettings.getLong("session_starttime", 0);

		return playtime + ((nowms-starttime)/1000);
	}

	private void requestStartupSettings()
	{
		String url = "VAR_SERVER/3/startup.php?bfglib=VAR_BFG_VER&package_version=VAR_PACKAGE_VER&language=VAR_LANGUAGE&id=VAR_BUNDLE_ID&bfgudid=VAR_UDID&resolution=VAR_RESOLUTION&platform=android&app_store=VAR_APP_STORE&webp=VAR_BFG_USEWEBP";

		String package_ver = bfgSettings.getString("package_version", "0");
		// The package version is substituted directly; the other placeholders are left to
		// replaceURLKeywords.
		url = url.replace("VAR_PACKAGE_VER", package_ver);

		url = bfgUtils.replaceURLKeywords(url);

		// The response arrives through the listener methods below, ending in
		// connectionDidFinishLoading.
		urlConnection = new bfgURLConnection(url, this);
		
		// we will capture the response via the connection methods
		urlConnection.start();		
	}
	/**
	 * Status and error callbacks are ignored; only the data and finish callbacks affect settings.
	 */
	public void connection(bfgURLConnectionInterface connection, int response) {}

	public void connection(bfgURLConnectionInterface connection, byte[] data) {
		// Each call replaces the buffer, so the finish handler sees only the last array delivered.
		responseData = data;
		
	}

	public void connection(bfgURLConnectionInterface connection, String error) {}

	/**
	 * Decodes the response as UTF-8 and parses it as JSON, then copies each recognized key into
	 * settings. It writes settings once and posts the settings-updated notification; undecodable
	 * or empty responses change nothing.
	 */
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
		
		String input = null;
        Hashtable<String, Object> JSONSettings = null;
        Hashtable<String, Object> JSONnewsletter = null;
        boolean parsed = false;
        
        NSNotificationCenter nc = null;
        
        // Ignore the response coming into the connection if we're stopping
        if (z_sharedInstance == null) {
        	// After destroy the response is dropped, so no settings are touched.
        	responseData=null;
        }

        if (responseData != null) {
	        try
	        {
	        	input=new String(responseData, "UTF-8");
	        
	        	parsed=true;
	        }
	        catch (Exception e)
	        {
	          parsed=false;         
	        }
	        finally
	        {
	          // Cleared whether decoding worked or not, so a response is never processed twice.
	          responseData = null;
	        }
        }
        
        if (parsed) {
        	JSONSettings = bfgSettings.readFromJSON(input, null);
        }
      
        // Parse out and handle the settings.
        if (JSONSettings != null)
        {
			// handle package version
			if (JSONSettings.get("package_version") != null) {
				// Only keys present in the response overwrite stored values; missing keys keep
				// what was stored.
				bfgSettings.set("package_version", JSONSettings.get("package_version"));
			}
			
			// handle icon_url
			if (JSONSettings.get("icon_url") != null
					&& JSONSettings.get("icon_url").toString().length() > 0) {
				bfgPackageManager.sharedInstance().addPackage(
						(String) JSONSettings.get("icon_url"),
						bfgIconManager.sharedInstance());
			}

			// handle ad_url
			if (JSONSettings.get("ad_url") != null
					&& JSONSettings.get("ad_url").toString().length() > 0) {
				 bfgPackageManager.sharedInstance().addPackage(
						(String) JSONSettings.get("ad_url"),
						bfgAdManager.sharedInstance());
			}
			
			// handle app_id
			if ( JSONSettings.get("app_id") != null) {
				bfgSettings.set("app_id", JSONSettings.get("app_id"));
			}
			
			// handle app_store
			if ( JSONSettings.get("app_store") != null) {
				bfgSettings.set("app_store", JSONSettings.get("app_store"));
			}
			
			// handle prompts
			if ( JSONSettings.get("prompts") != null) {
				bfgSettings.set("prompts", JSONSettings.get("prompts"));
			}
			
			// handle weekly specials
			if ( JSONSettings.get("weekly_specials") != null) {
				bfgSettings.set("weekly_specials", JSONSettings.get("weekly_specials"));
			}
			
			// handle rating
			if (JSONSettings.get("review_url") != null) {
				bfgSettings.set("review_url", JSONSettings.get("review_url"));
			}
			
			// handle rating url
			if (JSONSettings.get("rating_url") != null) {
				bfgSettings.set("rating_url", JSONSettings.get("rating_url"));
			}
			
			if (JSONSettings.get("review_url") != null) {
				bfgSettings.set("review_url", JSONSettings.get("review_url"));
			}
			
			// handle newsletter
			JSONnewsletter = (Hashtable<String, Object>) JSONSettings.get("newsletter");
			if (JSONnewsletter !=null ) {
				Object newsletterObj = JSONnewsletter.get("newsletter_subscribed");
				boolean subsribedNewsletter= bfgUtils.stringToBoolean((String)newsletterObj, false);
				if (JSONnewsletter.get("newsletter_subscribed") != null && subsribedNewsletter) {
					bfgSettings.set("newsletter_subscribed",  newsletterObj);
				}	
				if (JSONnewsletter.get("MID") != null) {
					bfgSettings.set("MID", JSONnewsletter.get("MID"));
				}
			}
			
			// handle allowed_ad_types
			if (JSONSettings.get("allowed_ad_types") != null) {
				bfgSettings.set("allowed_ad_types", JSONSettings.get("allowed_ad_types"));
			}
			
			// handle dashboard_active
			if (JSONSettings.get("dashboard_active") != null) {
				bfgSettings.set("dashboard_active", JSONSettings.get("dashboard_active"));
			}
			
			// handle modified dashboard_display_type
			if (JSONSettings.get("dashboard_display_type") != null) {
				bfgSettings.set("dashboard_display_type", JSONSettings.get("dashboard_display_type"));
			}
        
			// One write after all updates saves them together.
			bfgSettings.write();
			
			// Send any updates to the setting that might have come from the server.
			nc = NSNotificationCenter.defaultCenter();
			// Lets other parts reread settings that the server may have changed.
			if (nc != null) nc.postNotification(NSNotification.notificationWithName(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null), 0);
        }
	}
	
	public static void pause(Class<?> cls){
		if (z_sharedInstance != null)
			z_sharedInstance._pause(cls);
	}
	
	private void _pause(Class<?> cls) {
		
		boolean dispatchNotification = true;

		// Stays true only while this method runs; it is reset below.
		mPauseEndsSession = true;
		
		// Download tracking stops on every pause and is set up again in _resume.
		if (m_downloadReceiver != null) {
			getParentViewController().unregisterReceiver(m_downloadReceiver);
			m_downloadReceiver = null;
	    }
		
		if (m_downloadDb != null) {
			m_downloadDb.close();
			m_downloadDb = null;
	    }

		// With no finish pending, a pending start means the app is moving to its own new activity,
		// so no pause is dispatched. With neither pending the app is leaving, and resumed is
		// forced true so the pause handler runs.
		if (mclsToBePaused == null) {
			if (mClassStack.size() == 0) {
				dispatchNotification = true;
			}
			else if (mclsToBeResumed != null)
				dispatchNotification = false;
			else
				// Keep the session marked as active so the pause handler runs
				resumed=true;		
		}
		else if (mclsToBePaused == cls)
			// Managed to return to one of the item in the stack
			mPauseEndsSession = false;
		else if (mclsToBePaused != null) {
			// don't pause since we started a new activity

		}
		
		// Dispatch pause notification
		if (dispatchNotification) {
			NSNotification notification = NSNotification.notificationWithName("bfg_app_pause", cls);
			NSNotificationCenter.dispatchNotification(notification);
		}
		
		// Reset so pause notifications sent from elsewhere never end a session.
		mPauseEndsSession = false;
	}
	
	public static void resume(Class<?> cls){
		if (z_sharedInstance != null)
			z_sharedInstance._resume(cls);
	}
	
	private void _resume(Class<?> cls) {
		
		boolean dispatchNotification = true;
		Class<?> clsPrevious;

		// The receiver and database are rebuilt on each resume, and checkDownloads picks up
		// results that finished while paused.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.telvator.bfglib.bfgDownloadService.NOTIFY");
		m_downloadReceiver = new DownloadReceiver();
		getParentViewController().registerReceiver(m_downloadReceiver, intentFilter);

		m_downloadDb = new bfgDownloadDb(getParentViewController());
		m_downloadDb.open();	
		checkDownloads();
				
		mBlockDashboard = false;
		
		// With no start pending, a pending finish means the user went back inside the app, so the
		// dashboard is blocked. With nothing pending, the resume came from outside.
		if (mclsToBeResumed == null) {
			if (mclsToBePaused != null) {
				// we paused within the application 
				mBlockDashboard = true;
				// don't dispatch notification for repeated pauses
				if (firsttime == false)
					dispatchNotification = false;
			}
			else
				// Mark the resume from external property
				mResumedFromExternal = true;
		}
		else if (mclsToBeResumed == cls) {
			// we resumed within the application
			mBlockDashboard = true;
			// don't dispatch notification for repeated pauses
			if (firsttime == false)
				dispatchNotification = false;
		}
		else if (mclsToBeResumed != null) {
			// last activity started was not resumed.
			// If we resume to the penultimate item, drop the activity that never resumed
			if (mClassStack.size() > 1) {
				// For example, class stack [R, D] with D pending and a resume for R means D never
				// resumed; D is dropped and R's resume counts as in-app.
				clsPrevious = mClassStack.elementAt(mClassStack.size() - 2);
				if (cls == clsPrevious) {
					mClassStack.remove(mClassStack.size() - 1);
					mBlockDashboard = true;
				}
			}
			else {
				Log.e(TAG, "resume() unrecoverable error; class and activity stack out of sync");
			}
		}
		
		// reset mclsToBePaused and mclsToBeResumed
		mclsToBePaused = mclsToBeResumed = null;
		
		if (dispatchNotification) {
			NSNotification notification = NSNotification.notificationWithName("bfg_app_resume", cls);
			NSNotificationCenter.dispatchNotification(notification);
		}
	}

  public static void destroy() {
    if (z_sharedInstance != null) {
      // cleanup also clears the shared instance; the assignment here covers the same state.
      z_sharedInstance.cleanup();
      z_sharedInstance = null;
    }
  }
  
  private void cleanup() {
	  NSNotification notification = NSNotification.notificationWithName("bfg_app_stop", null);
	  // Dispatched first, while every subsystem is still alive to respond.
	  NSNotificationCenter.dispatchNotification(notification);

	  if (eventHandler != null) {
		  // Removes all pending posts so no queued runnable runs after teardown.
		  eventHandler.removeCallbacksAndMessages(null);
		  eventHandler = null;
	  }
	  bfgWebBrowser.clearStartPage();
	  bfgIconManager.destroy();
	  bfgAdManager.destroy();
	  bfgPurchase.sharedInstance().destroy();
	  bfgUDIDManager.destroy();
	  bfgNotificationUI.destroy();
	  bfgReporting.destroy();
	  bfgRating.destroy();
	  bfgSettings.destroy();
	  bfgStrings.releaseStringFile("bfgpromodashboard");
	  bfgStrings.releaseStringFile("bfgpromodashboard_maintitle");
	  bfgStrings.destroy();
	  bfgUtils.destroy();
	  // The notification center goes last among subsystems, after the ones that may have
	  // registered with it.
	  NSNotificationCenter.destroy();
	  
	  if (m_downloadReceiver != null) {
			// The receiver is unregistered through the root activity, which cleanup does not
			// clear.
			getParentViewController().unregisterReceiver(m_downloadReceiver);
			m_downloadReceiver = null;
	    }
			
	  if (m_downloadDb != null) {
		m_downloadDb.close();
		m_downloadDb = null;
	  }

	  initialized = false;
	  promodashboard_zipFile = null;
	  game_zipFile = null;
	  
	  if (mClassStack != null) {
		  // The root class is removed as well, so the stacks are fully empty.
		  mClassStack.clear();
	  }
	  if (mActivityStack != null) {
		  mActivityStack.clear();
	  }
	  
	  z_sharedInstance = null;
  }
  
	// Helper function to allow framework to post a delayed message
	public static void postDelayed(Runnable r, int delayMS) {
		if (z_sharedInstance != null)
			z_sharedInstance._postDelayed(r, delayMS);
	}

	private void _postDelayed(Runnable r, int delayMS) {

		// Runs on the Looper of the thread that called initializeWithActivity.
		eventHandler.postDelayed(r, delayMS);
	}

	// Helper function to allow framework to post a message
	public static void post(Runnable r) {
		if (z_sharedInstance != null)
			z_sharedInstance._post(r);
	}

	private void _post(Runnable r) {

		eventHandler.post(r);
	}

	public static void postRunnable(Runnable r) {
		if (z_sharedInstance != null)
			z_sharedInstance._postRunnable(r);
	}

	/**
	 * Uses the root activity's UI thread rather than eventHandler; does nothing when no root
	 * activity exists.
	 */
	private void _postRunnable(Runnable r) {
		Activity act = getParentViewController();
		if (act != null)
			act.runOnUiThread(r);
	}
	
	protected boolean beginDownload(String sUrl, String sFilename, boolean bResume, String sComponent) {
		boolean bSuccess = false;

		bfgReachability reachability = bfgReachability.reachabilityForInternetConnection();
		int nInternetStatus = reachability.currentReachabilityStatus();
		// Downloads start only over WiFi; any other status returns false and queues nothing.
		if (nInternetStatus == bfgReachability.bfgNetworkReachableViaWiFi) {
			Intent intent = new Intent(getParentViewController(), bfgDownloadService.class);
			intent.putExtra("url", sUrl);
			intent.putExtra("filename", sFilename);
			intent.putExtra("component", sComponent);
			// The resume flag is passed to the service as the string yes or no.
			intent.putExtra("resume", bResume ? "yes" : "no");
			getParentViewController().startService(intent);
			bSuccess = true;
		}

		return bSuccess;
	}

	public bfgDownloadDb getDownloadDb()
	{
		// Null between a pause and the next resume, and after cleanup.
		return m_downloadDb;
	}
	
	private static class DownloadReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			// Any notice from the download service starts a fresh scan of the download database.
			if (sAction != null && sAction.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY")) {
				bfgManager.sharedInstance().checkDownloads();
			}
		}
	}
	
	private void checkDownloads() {
		
		if (m_downloadDb != null) {
			ArrayList<String> asUrls = m_downloadDb.getDownloads();
			int nDownloads = asUrls.size();

			for (int i = 0; i < nDownloads; i++) {
				String sUrl = asUrls.get(i);
				int nStatus = m_downloadDb.getDownloadStatus(sUrl);
				// Unlisted entries are skipped and left in the database.
				if (nStatus == bfgDownload.DOWNLOAD_STATUS_UNLISTED) {
					continue;
				}
				
				String sComponent = m_downloadDb.getDownloadComponent(sUrl);
				// Game downloads trigger a status-change callback on every scan, including while
				// still in progress.
				if (sComponent.equals("game")) {
					bfgDownload.downloadStatusChanged();
				}
				
				if (nStatus != bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS) {
					// Entries that are no longer in progress are removed, so a finished download
					// does not trigger a callback on the next scan.
					m_downloadDb.removeDownload(sUrl);
				}
			}
		}
	}
	
	public static void setBaseContext(Context context) {
	  // A non-null context makes getBaseContext return it in place of the root activity.
	  z_testContext = context;
	}
}
