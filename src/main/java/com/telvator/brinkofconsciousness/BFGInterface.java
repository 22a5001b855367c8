/*
 * Connects the game's activity and native engine to the bfglib SDK through one lazily created
 * singleton. initialize stores the activity, starts the manager and purchase service, and
 * subscribes this object to SDK notifications by handler-method name. Branding, purchase, restore
 * and rating notifications are turned into logic events pushed onto GameGLSurfaceView.mEventList,
 * plus GameEngineInterface calls that resume the engine or toggle its activity indicator. Static
 * entry points let the engine open SDK pages, log reporting events, start or restore the unlock
 * purchase and send a share email. Those that read sharedInstance().mActivity need initialize to
 * have run first, or they hit a null activity.
 */
package com.telvator.brinkofconsciousness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgAdsConsts;
import com.telvator.bfglib.bfgAdsController;
import com.telvator.bfglib.bfgGameReporting;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPurchase;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReporting;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;
import com.telvator.doriangraygoogfull.R;

public class BFGInterface {
	
	/**
	 * Holds the single instance; the static entry points below reach the activity through it.
	 */
	private static BFGInterface instance = null;
	/**
	 * Static and created on the first GetBigFishAdController call; destroy releases it and clears
	 * it so a later call builds a fresh controller.
	 */
	private static bfgAdsController adController = null;
	
	/**
	 * Set only by initialize. The cast there means the Activity passed in must be a
	 * MagicEngineActivity, or a ClassCastException is thrown.
	 */
	private MagicEngineActivity mActivity = null;
	/**
	 * True only when startUsingService succeeded. It decides whether the pause, resume and destroy
	 * paths touch the purchase service at all.
	 */
	private boolean mBillingAvailable = false;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards; a fresh
	 * instance has a null activity until initialize is called on it.
	 */
	public static BFGInterface sharedInstance(){
		
		if(BFGInterface.instance == null)
		{
			BFGInterface.instance = new BFGInterface();
		}
			
		return BFGInterface.instance;
	}
	
	public void initialize(Activity controller, Bundle savedInstanceState) {
		mActivity = (MagicEngineActivity) controller;

		// The manager is initialized and told the activity was created before any observer is
		// added, so the SDK is set up by the time subscriptions are made.
		bfgManager.initializeWithActivity(controller, savedInstanceState);
	    
	    bfgManager.activityCreated(controller);

	    // Each observer is registered with the name of a public handler below that takes an
	    // NSNotification; a renamed handler must be renamed here too.
	    NSNotificationCenter.defaultCenter().addObserver(
				this,
				"_handleColdStart",
				"BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);				
		
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"_handleWarmStart",
				"BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);

		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"_handleMainMenu",
				"BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"_handleBrandindCompleted",
				"BFGBRANDING_NOTIFICATION_COMPLETED", null);
		
		// Purchase and rating observers are added before the purchase service is set up and
		// started.
		initPurchase();
		
		bfgPurchase.sharedInstance().setupService(mActivity);
        // A failed start is only logged; mBillingAvailable stays false, so later service calls are
        // skipped rather than made on a service that never started.
        if(!bfgPurchase.sharedInstance().startUsingService())
        {
        	Log.e(mActivity.getPackageName(), "Can't start using purchase service");
        }
        else
        {
            mBillingAvailable = true;
        }
	}
	
	/**
	 * Subscribes nine handlers: product info, purchase started, ask-user, purchase
	 * succeeded/failed, restore succeeded/failed, and rating alert opened/closed.
	 */
	public void initPurchase()
	{
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_productinformation",
				"NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);

		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"handlePurchaseStarted",
				"NOTIFICATION_PURCHASE_STARTED", null);
		
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_askuser",
				"NOTIFICATION_PURCHASE_ASKUSER", null);

		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_purchase_succeeded",
				"NOTIFICATION_PURCHASE_SUCCEEDED", null);

		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_purchase_failed",
				"NOTIFICATION_PURCHASE_FAILED", null);

		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_restore_succeeded",
				"NOTIFICATION_RESTORE_SUCCEEDED", null);

		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_restore_failed",
				"NOTIFICATION_RESTORE_FAILED", null);
		
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_rating_alert_opened",
				"BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", null);
		
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_rating_alert_closed",
				"BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
	}
	
	public void handlePurchaseStarted(NSNotification notification) {
		Log.d("com.telvator.brinkofconsciousness", "handlePurchaseStarted");
	}

	public void notification_rating_alert_opened(NSNotification notification) {
		Log.d("com.telvator.brinkofconsciousness", "notification_rating_alert_opened");
		bfgReporting.sharedInstance().logEvent("ratePrompt_shown");
	}

	public void notification_rating_alert_closed(NSNotification notification) {
		Log.d("com.telvator.brinkofconsciousness", "notification_rating_alert_closed");
		
		// The stored flag picks the branch: if the current version is already rated, event 109217
		// goes to the game logic queue; otherwise only the tap is reported.
		if (bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false)) {
			GameGLSurfaceView.mEventList.pushLogicEvent(109217);
			
        } else {
			bfgReporting.sharedInstance().logEvent("ratePrompt_tapped");
        }
	}

	public void notification_productinformation(NSNotification notification) {
		Log.d("com.telvator.brinkofconsciousness", "notification_productinformation");
	}
	
	public void notification_askuser(NSNotification notification) {
		Log.d("com.telvator.brinkofconsciousness", "notification_askuser");
		// Completes the purchase of the unlock product, whose id is the package name plus
		// ".ceunlock", e.g. "com.example.game" gives "com.example.game.ceunlock".
		String purchaseProductId = _iosGetAppID_Unlocked();
        bfgPurchase.sharedInstance().completePurchase(purchaseProductId);
	}
	
	public void notification_validation(NSNotification notification) {
		Log.d("com.telvator.brinkofconsciousness", "notification_validation");
		
		if (!bfgPurchase.sharedInstance().isPurchased(_iosGetAppID())) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			
			builder.setTitle("Validation Failed!");
			builder.setMessage("");
			builder.setPositiveButton("Dang!", null);
			
			AlertDialog dialog = builder.create();
			
			dialog.show(); 
			
		}
	}
	
	public void notification_purchase_succeeded(NSNotification notification) {
		// On success the game logic gets event 109197, the indicator raised by doBfgAppPurchase is
		// cleared with _iosShowActivity(false), the app activity runs its post-purchase step, and
		// the purchase is reported.
		GameGLSurfaceView.mEventList.pushLogicEvent(109197);
		GameEngineInterface._iosShowActivity(false);
		GameEngineInterface.appActivity.postPurchaseEvent();
		bfgGameReporting.sharedInstance().logPurchaseSuccessful();
	}
	
	public void notification_purchase_failed(NSNotification notification) {
		// On failure the logic gets 109198 instead, and the app activity's onResume is called
		// directly after the indicator is cleared.
		GameGLSurfaceView.mEventList.pushLogicEvent(109198);
		GameEngineInterface._iosShowActivity(false);
		GameEngineInterface.appActivity.onResume();
	}

	public void notification_restore_succeeded(NSNotification notification) {
		// Event 109162 is pushed only if the restore left the unlock product purchased; the
		// indicator is cleared and onResume called either way.
		if(bfgPurchase.sharedInstance().isPurchased(_iosGetAppID_Unlocked()))
		{
			GameGLSurfaceView.mEventList.pushLogicEvent(109162);
		}
		GameEngineInterface._iosShowActivity(false);
		GameEngineInterface.appActivity.onResume();
		Log.i("restore", "Restore succeeded");
	}
	
	public void notification_restore_failed(NSNotification notification) {
		// A failed restore only clears the indicator; no logic event is pushed and onResume is not
		// called.
		GameEngineInterface._iosShowActivity(false);
		Log.i("restore", "Restore failed");
	}
	
	public void destroy() {
		// Tears down in order: purchase service (only if it started), the shared ad controller,
		// then the manager itself.
		if(mBillingAvailable)
        {
			bfgPurchase.sharedInstance().cleanupService();
        }
		if (adController != null) {
			adController.destroy();
			adController = null;
		}
		bfgManager.destroy();
	}
	
	/////////////////////////////////////////////////
	//			Branding Handlers
	
	public void _handleColdStart(NSNotification notification) {
		Log.d("com.telvator.brinkofconsciousness", ">>>>>COLDSTART");
		// A cold start only starts branding; the engine is initialized later, when the
		// branding-completed notification reaches _handleBrandindCompleted.
		showBranding();
	}
	public void _handleWarmStart(NSNotification notification) {
		Log.d("com.telvator.brinkofconsciousness", ">>>>>WARMSTART");
		// Ads are paused and hidden before the native side is told to resume and the GL view is
		// resumed; no re-initialization happens on a warm start.
		bfgManager.sharedInstance().pauseAds(mActivity.getClass());
		bfgManager.sharedInstance().hideAds();

		GameEngineInterface.nativeNeedResume(true);
		mActivity.mGLView.onResume();
	}
	public void _handleBrandindCompleted(NSNotification notification) {
		Log.d("com.telvator.brinkofconsciousness", ">>>>>BRANDINGCOMPLETED");
		bfgManager.sharedInstance().pauseAds(mActivity.getClass());
		bfgManager.sharedInstance().hideAds();
		// The only call to nativeNeedInitialize in this class, so native setup follows branding;
		// it is requested before the resume flag is set.
		GameEngineInterface.nativeNeedInitialize();
		GameEngineInterface.nativeNeedResume(true);
		
		mActivity.mGLView.onResume();
	}
	public void _handleMainMenu(NSNotification notification) {
		Log.d("com.telvator.brinkofconsciousness", ">>>>>MAINMENU");
		
		// The engine and GL view are resumed first, then event 107511 is queued for the game
		// logic.
		GameEngineInterface.nativeNeedResume(true);
		mActivity.mGLView.onResume();

		GameGLSurfaceView.mEventList.pushLogicEvent(107511);
	}

	private void showBranding() {
		bfgManager.sharedInstance().startBranding();
	}
	
	/////////////////////////////////////////////////
	
	public void onPause(Class<?> classId) {
		// The purchase service is stopped only when it was started, and before the manager pauses.
		if(mBillingAvailable)
        {
            bfgPurchase.sharedInstance().stopUsingService();
        }
		
		bfgManager.pause(classId);
		Log.i("Game", "bfgManager.pause");
	}
	
	public void onResume(Class<?> classId) {
		// Mirrors onPause: the purchase service resumes first, then the manager.
		if(mBillingAvailable)
        {
			bfgPurchase.sharedInstance().resumeUsingService();
        }
		
		Log.i("Game", "bfgManager.resume");
		bfgManager.resume(classId);
	}

	public bfgAdsController GetBigFishAdController()
	{
	    // Built once, using the activity's requested orientation and a top origin; needs
	    // initialize to have set mActivity first.
	    if (adController == null)
	    {
	        adController = new bfgAdsController();
            int orientation = this.mActivity.getRequestedOrientation();

            adController.initWithActivity(this.mActivity, orientation, bfgAdsConsts.BFGADS_ORIGIN_TOP);
	    }
	    return adController;
	}

	public static void _bfgDisplayNewsletter() {
		// Event 109200 is queued right after the newsletter display is requested, whatever the
		// user does in it.
		bfgSplash.displayNewsletter(sharedInstance().mActivity);
		
		GameGLSurfaceView.mEventList.pushLogicEvent(109200);
	}
	
	public static boolean _bfgIsNewsletterSent() {
		return bfgSplash.getNewsletterSent();
	}
	
	public static void _bfgShowMoreGames() {
		
		// Does nothing, without any message, while the manager is not initialized.
		if (bfgManager.isInitialized()) {
			bfgManager.sharedInstance().showMoreGames();
		}
	}
	
	public static void _bfgShowSupport() {
		
		if (bfgManager.isInitialized()) {
			 // Support, privacy and terms share one pattern: nothing before manager init, the SDK
			 // page when a network is connected, else the MessageActivity notice.
			 if(hasInternetConnection()) {
		        bfgManager.sharedInstance().showSupport();							     
				} else {
					MessageBoxNoConection();			
				}	
			}
	}			
	
	public static void _bfgShowPrivacy()  {
					
		if (bfgManager.isInitialized()) {
			if(hasInternetConnection()) {
		        bfgManager.sharedInstance().showPrivacy();		    	
			} else {
				MessageBoxNoConection();						
			}
		}				
	}
		
	public static void _bfgShowTerms()  {
					
		if (bfgManager.isInitialized()) {
			if(hasInternetConnection()) {
		        bfgManager.sharedInstance().showTerms();												
			} else {
				MessageBoxNoConection();								
			}			
		}				
	}			
				  
	public static void _bfgRateApp(boolean canPromptForRating) {
        // Passes the engine's flag straight to the rating SDK's significant-event counter.
        bfgRating.userDidSignificantEvent(canPromptForRating);
    }
	
	public static void _bfgRateAppMainMenu() {
		// Offline, the same MessageActivity notice as MessageBoxNoConection is opened; the button
		// tap is reported in both branches.
		if(hasInternetConnection())
		{
			bfgRating.mainMenuRateApp();
			
		}
		else
		{
		   	Intent startNewActivityOpen = new Intent(GameEngineInterface.appActivity, MessageActivity.class);
		   	GameEngineInterface.appActivity.startActivityForResult(startNewActivityOpen, 0);
		}
		bfgReporting.sharedInstance().logEvent("rate_btn_mainmenu_tapped");

	}	
	
	/**
	 * The _bfgRep_ methods below are one-line pass-throughs from the engine to bfgGameReporting,
	 * forwarding any level or placement name unchanged.
	 */
	public static void _bfgRep_GameCompleted() {
		bfgGameReporting.sharedInstance().logGameCompleted();
	}
	
	public static void _bfgRep_PurchaseSuccessful() {
		bfgGameReporting.sharedInstance().logPurchaseSuccessful();
	}
	
	public static void _bfgRep_PurchaseMainMenuShown() {
		bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
	}
	
	public static void _bfgRep_RateMainMenuCanceled() {
		bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
	}
	
	public static void _bfgRep_TellAFriendTapped() {
		bfgGameReporting.sharedInstance().logTellAFriendTapped();
	}
	
	public static void _bfgRep_OptionsShown() {
		bfgGameReporting.sharedInstance().logOptionsShown();
	}
	
	public static void _bfgRep_MainMenuShown() {
		bfgGameReporting.sharedInstance().logMainMenuShown();
	}
	
	public static void _bfgRep_MiniGameStart(String levelName) {
		bfgGameReporting.sharedInstance().logMiniGameStart(levelName);
	}
	
	public static void _bfgRep_MiniGameFinished(String levelName) {
		bfgGameReporting.sharedInstance().logMiniGameFinished(levelName);
	}
	
	public static void _bfgRep_MiniGameSkipped(String levelName) {
		bfgGameReporting.sharedInstance().logMiniGameSkipped(levelName);
	}

	public static void _bfgRep_LevelStart(String levelName) {
		bfgGameReporting.sharedInstance().logLevelStart(levelName);
	}
	
	public static void _bfgRep_LevelFinished(String levelName) {
		bfgGameReporting.sharedInstance().logLevelFinished(levelName);
	}
	
	public static void _bfgRep_PurchasePayWallShown(String where) {
		bfgGameReporting.sharedInstance().logPurchasePayWallShown(where);
	} 	
	
	public static void _dgTurnBannerBFG(boolean ison){
		// View.post queues the SyncHandler to run on the UI thread; the boolean travels as 1 or 0
		// in its first integer argument.
		sharedInstance().mActivity.mGLView.post(new SyncHandler(SyncHandler.SyncHandlerActions.actTurnBannerBFG, ison ? 1 : 0, 0));
	}

	public static void _bfgAppPurchase() {
		// The purchase request is likewise posted to the UI thread as a SyncHandler action rather
		// than run on the caller's thread.
		sharedInstance().mActivity.mGLView.post(new SyncHandler(SyncHandler.SyncHandlerActions.actBFGPurchase, 0, 0));
	}

	public static boolean hasInternetConnection() {
		boolean bInetConnect = false;
		ConnectivityManager cm = 
				(ConnectivityManager)GameEngineInterface.appActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		
		if(cm != null) { 
                // Returns true as soon as any connection whose type name is WIFI or MOBILE
                // (case-insensitive) is connected; other types are ignored. bInetConnect is never
                // set, so every other path returns false.
                NetworkInfo[] arrNi = cm.getAllNetworkInfo();
            
	           if(null != arrNi){
		            for(NetworkInfo ni : arrNi){
			           if(ni.getTypeName().equalsIgnoreCase("WIFI"))
				           if(ni.isConnected())
					           return true;
			           if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
					           if(ni.isConnected())
						           return true;
		            }
	           }
        }		
        return bInetConnect;
    }

	public static void MessageBoxNoConection() {
		// Opens the no-connection MessageActivity from the app activity with request code 0.
		Intent startNewActivityOpen = new Intent(GameEngineInterface.appActivity, MessageActivity.class);
		GameEngineInterface.appActivity.startActivityForResult(startNewActivityOpen, 0);
	}	
	
	public static void doBfgAppPurchase() {
		
		// Offline, a cancelable dialog with a no-op OK button is shown and no purchase starts.
		if (!hasInternetConnection()) {
			String title = "Brink of Consciousness";
			String message = "No connection to Internet.";
			
			AlertDialog.Builder NoConnectDialog = new AlertDialog.Builder(GameEngineInterface.appActivity);
						
			NoConnectDialog.setTitle(title);
			NoConnectDialog.setMessage(message);
			NoConnectDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					
				}
			});
			NoConnectDialog.setCancelable(true);
			NoConnectDialog.show();
			
		} else {
			
		    String unlockStr = _iosGetAppID_Unlocked();
		    // The indicator is shown only when beginPurchase returns true; the succeeded and
		    // failed handlers later clear it.
		    boolean internet = bfgPurchase.sharedInstance().beginPurchase(unlockStr);
		    if (internet) {
		    	GameEngineInterface._iosShowActivity(true);
		    }
		}
	}			
    
    public static boolean _bfgIsAppPurchased() {
        // Reports whether the unlock product id, not the bare package name, is purchased.
        boolean res = bfgPurchase.sharedInstance().isPurchased(_iosGetAppID_Unlocked());
		  return res;
    }
	
	public static void _iosRestoreCompletedTransactions() {
		// Shows the activity indicator by default.
		_iosRestoreCompletedTransactions(true);
	}
	
	public static void _iosRestoreCompletedTransactions(boolean bShowActivity) {	    	
    	// Restore is attempted only when the stored dashboard display type is "free"; otherwise
    	// the call does nothing.
    	if (bfgSettings.getString("dashboard_display_type", null).equals("free")) {
                    	
        	if (bShowActivity)
        		GameEngineInterface._iosShowActivity(true);
        	
			String unlockStr = _iosGetAppID_Unlocked();
			
			try {
				Log.i("restore", "Start restore purchase");
				// notification_purchase_ended is sent right after restorePurchase returns. Any
				// RuntimeException from either call is caught and dropped, so the caller gets no
				// error and the indicator is not cleared here.
				bfgPurchase.sharedInstance().restorePurchase(unlockStr);
				bfgManager.sharedInstance().notification_purchase_ended(null);
			} catch (RuntimeException e) {
			}
            
    	} 
	}
	    
	public static String _iosGetAppID_Unlocked() {	        
        String upgrID = _iosGetAppID() + ".ceunlock";
        return upgrID;
	}
	
	public static String _iosGetAppID() {	        
        // Uses the application context's package name, so it needs initialize to have set
        // mActivity.
        String appID = sharedInstance().mActivity.getApplicationContext().getPackageName();
        return appID;
	}
    
    public static void _bfgTellAFriend() {
		String dev_model = "";
		// The app_store setting picks the device wording: fixed labels for "google" and "amazon",
		// otherwise the device's Build.MODEL.
		String app_store = bfgSettings.getString("app_store", null);
		
		if (app_store.compareTo("google") == 0 ) {
			dev_model = "Android divice";
		} else if (app_store.compareTo("amazon") == 0 ) {
			dev_model = "Kindle Fire";
		} else {
			dev_model = Build.MODEL;
		}
		
		String app_name = sharedInstance().mActivity.getApplicationContext().getString(R.string.app_name);
		
		String app_link = (String)bfgSettings.get("game_url");
		// The game link is wrapped in an HTML anchor labeled with the app name and appended to
		// most localized bodies.
		String app_title = "<a href='" + app_link +"'>" + app_name + "</a>";
		
		String sSubj = null;
		String sBody = null;
		// The locale chooses a localized subject and HTML body; any locale not matched, including
		// "jp", falls to the English text.
		if (GameEngineInterface.mLocale.compareTo("fr") == 0) {
			sSubj = "Essaie " + app_name + "!";
			sBody = "Salut!<br/><br/>Je viens de jouer à " + app_name + ". Tu devrais l&#39;essayer. C&#39;est un super jeu de Big Fish Games. Suis le lien pour y jouer sur ton "+dev_model+": "+app_title;
		} else if (GameEngineInterface.mLocale.compareTo("it") == 0) {
			sSubj = "Scopri " + app_name + " per il tuo "+dev_model+".";
			sBody = "Ciao!\n\nHo appena giocato a " + app_title + " e ti consiglio di provarlo! È uno dei fantastici giochi di Big Fish Games. Segui il link per scaricarlo su " + dev_model + ".";
		} else if (GameEngineInterface.mLocale.compareTo("nl") == 0) {
			sSubj = "Bekijk " + app_name + " voor je "+dev_model+".";
			sBody = "Hé!\n\nIk heb net " + app_title + " gespeeld en denk dat jij het ook leuk vindt! Het is een geweldig spel van Big Fish Games! Tik op de link om het te bekijken voor je " + dev_model + ".";
		} else if (GameEngineInterface.mLocale.compareTo("ru") == 0) {
			sSubj = "Попробуй Дориана Грей!";
			sBody = "Привет!<br/><br/>Я играю в Дориана Грей. Приглашаю присоединиться! Эта игра от Big Fish Games - просто фантастика! Ссылка на загрузку игры для " + dev_model + ": " + app_title;
		} else if (GameEngineInterface.mLocale.compareTo("de") == 0) {
			sSubj = "Probiere mal Dorian Gray!";
			sBody = "Hi!<br/><br/>Ich habe gerade " + app_name + " gespielt und dachte mir, dass es Dir auch gefallen würde. Das ist ein fantastisches Spiel von Big Fish Games!! Tippe auf den Link, um es auf Deinem " + dev_model + " zu spielen: " + app_title;
		} else if (GameEngineInterface.mLocale.compareTo("es") == 0) {
			sSubj = "Prueba " + app_name + "!";
			sBody = "¡Hola!<br/><br/>Acabo de jugar " + app_name + " y pensé que te gustaría probarlo. ¡Es un fantástico juego de Big Fish Games! Toca el enlace para obtenerlo en tu" + dev_model + ": " + app_title;
		} else { // en
			sSubj = "Check out " + app_name + "!";
			sBody = "Hey!<br/><br/>I just played " + app_name + " and thought you should check it out. It&#39;s a fantastic game from Big Fish Games!! Tap the link to download it now: " + app_title;
		}
		
		// The "jp" check runs after the chain, so it overwrites the English text with Japanese
		// text and a Japanese link label.
		if (GameEngineInterface.mLocale.compareTo("jp") == 0) {								    	
		    app_title = "<a href='" + app_link +"'>リンクはここだよ</a>";
			sSubj = app_name + " をチェックしよう";
			sBody = "聞いて！<br/><br/>たった今 " + app_name + " をプレイしたけどお勧めだよ。ビッグフィッシュゲームズ発の最高のゲームなんだ！次のリンクから" + dev_model + " 版をゲットできるよ" + app_title;
		}
		
		// An ACTION_SEND with type message/rfc822 limits the chooser to mail-capable apps; the
		// HTML body is turned into styled text by Html.fromHtml.
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubj);
		i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(sBody));
		
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no app able to handle the chooser, the ActivityNotFoundException is caught and a
		// short toast is shown instead.
		try {
			sharedInstance().mActivity.startActivity(Intent.createChooser(i, "Tell a friend..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(sharedInstance().mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
    	
    }

}
