/*
 * Decides when to ask the user to rate the app and shows that prompt. The persisted state lives in
 * bfgSettings under the kbfgRating keys: use count, significant-event count, first-use time, the
 * tracked app version and the user's last answer. Thresholds come from bfgrating.json and are held
 * in mRatingsSettings. Resume notifications and userDidSignificantEvent each raise a counter. Then
 * ratingConditionsHaveBeenMet and a reachability check decide whether to post
 * showRatingAlertRunner, which builds a Dialog whose answers onRatingsButtonClicked records. A
 * change of app version resets all stored rating state.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class bfgRating implements DialogInterface.OnDismissListener
{
	private static final boolean BFGRATING_DEBUG = false;

    /**
     * Keys under which rating state is persisted in bfgSettings; the first-use date is stored in
     * milliseconds and the reminder request date in seconds.
     */
    public static final String kbfgRatingCurrentVersion = "kbfgRatingCurrentVersion";
    public static final String kbfgRatingFirstUseDate = "kbfgRatingFirstUseDate";
    public static final String kbfgRatingUseCount = "kbfgRatingUseCount";
    public static final String kbfgRatingSignificantEventCount = "kbfgRatingSignificantEventCount";
    public static final String kbfgRatingRatedCurrentVersion = "kbfgRatingRatedCurrentVersion";
    public static final String kbfgRatingDeclinedToRate = "kbfgRatingDeclinedToRate";
    public static final String kbfgRatingReminderRequestDate = "kbfgRatingReminderRequestDate";

    /**
     * Keys looked up in mRatingsSettings; a missing days key makes its check be skipped, and the
     * use and event thresholds are read with a default of 0.
     */
    public static final String BFGRATING_DAYS_UNTIL_PROMPT = "days_until_prompt";
    public static final String BFGRATING_USES_UNTIL_PROMPT = "uses_until_prompt";
    public static final String BFGRATING_SIG_EVENTS_UNTIL_PROMPT = "significant_events_until_prompt";
    public static final String BFGRATING_TIME_BEFORE_REMINDING = "days_before_reminding";

    public static final String BFGRATING_APP_ID = "bfgpromodashboard/bfgratings_apple_store_id";

    /**
     * Keys resolved through bfgStrings.stringFromKey; the message text is used as a format string
     * whose argument is the app display name.
     */
    public static final String BFGRATING_MESSAGE_TITLE = "bfgpromodashboard/bfgratings_alert_title";
    public static final String BFGRATING_MESSAGE = "bfgpromodashboard/bfgratings_alert_text";

    public static final String BFGRATING_RATE_BUTTON = "bfgpromodashboard/bfgratings_button_title_rate";
    public static final String BFGRATING_RATE_LATER = "bfgpromodashboard/bfgratings_button_title_later";
    public static final String BFGRATING_CANCEL_BUTTON = "bfgpromodashboard/bfgratings_button_title_cancel";

    /**
     * The closed notification is posted by onRatingsButtonClicked after each answer, including a
     * dismissal handled as a cancel.
     */
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";

    /**
     * Prompt thresholds from bfgrating.json, or an empty table when loading returns null, so
     * lookups never run against a null table.
     */
    private Hashtable<String, Object> mRatingsSettings;
    /**
     * Non-null while a prompt is open, which stops showRatingAlert from building a second one;
     * onRatingsButtonClicked sets it back to null.
     */
    private Dialog alertView = null;
    /**
     * Shows the prompt over the top-most activity; the increment-and-rate methods post it with a
     * 500 ms delay.
     */
    private Runnable showRatingAlertRunner = null;

    /**
     * View ids given to the prompt's buttons and matched in onRatingsButtonClicked; CANCEL_ID is
     * also used when the dialog is dismissed without a button.
     */
    protected static final int LATER_ID = 0x9001;
    protected static final int RATE_ID = 0x9002;
    protected static final int CANCEL_ID = 0x9003;

    private static bfgRating z_sharedInstance = null;
    /**
     * Creates the singleton on first call. It registers the instance for three notifications that
     * each count as a use, then loads the thresholds. The method is synchronized, so first calls
     * from posted runnables and from the significant-event thread still produce a single instance.
     */
    public static synchronized bfgRating sharedInstance()
    {
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new bfgRating();
            NSNotificationCenter.defaultCenter().addObserver(
                    z_sharedInstance, "resumeNotification", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
            NSNotificationCenter.defaultCenter().addObserver(
                    z_sharedInstance, "resumeNotification", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
            NSNotificationCenter.defaultCenter().addObserver(
                    z_sharedInstance, "resumeNotification", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            z_sharedInstance.mRatingsSettings = bfgUtils.loadJsonFile("bfgrating.json");
            if (z_sharedInstance.mRatingsSettings == null) {
                z_sharedInstance.mRatingsSettings = new Hashtable<String,Object>();
            }
            z_sharedInstance.showRatingAlertRunner = new Runnable()
            {
                @Override
                public void run()
                {
                    z_sharedInstance.showRatingAlert(null);
                }
            };
        }
        return z_sharedInstance;
    }

    public static void initialize()
    {
        bfgRating.sharedInstance();
    }

    /**
     * Drops the singleton and its notification registrations; a later sharedInstance call builds a
     * new one and reloads bfgrating.json.
     */
    public static void destroy()
    {
        if (z_sharedInstance != null)
        {
            z_sharedInstance.alertView = null;
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance = null;
        }
    }

    /**
     * Every registered notification is handled as the app returning to the foreground, which
     * counts one use and may lead to a prompt.
     */
    public void resumeNotification(NSNotification notification)
    {
        bfgRating.appEnteredForeground();
    }

    // maximum prompt text width, indexed by screen resolution type
    private static final int[] kMaxWidth = new int[]
    {
        450,
        500,
        550,
        550
    };

    /**
     * Builds and shows the prompt only when none is open. A null activity means the top-most one
     * from bfgManager. The content is a vertical layout holding the formatted message and a rate
     * button, plus later and cancel buttons only when their strings are non-null.
     */
    private void showRatingAlert(Activity activity)
    {
        if (alertView == null)
        {
            if (activity == null)
            {
                activity = bfgManager.sharedInstance().getTopMostViewController();
            }
            
            if (activity instanceof bfgBrandingViewController)
	        {
	        	return;	//will be called again after the branding screen is dismissed
	        }
	        
	        String appname = bfgUtils.getAppDisplayName();
	        String prompt = String.format(bfgStrings.stringFromKey(BFGRATING_MESSAGE), appname);
	        String rateText = bfgStrings.stringFromKey(BFGRATING_RATE_BUTTON);
	        String laterText = bfgStrings.stringFromKey(BFGRATING_RATE_LATER);
	        String cancelText = bfgStrings.stringFromKey(BFGRATING_CANCEL_BUTTON);

	        alertView = new Dialog(activity);
	        alertView.requestWindowFeature(Window.FEATURE_NO_TITLE);

	        LinearLayout vert = new LinearLayout(activity);
	        vert.setOrientation(LinearLayout.VERTICAL);

	        // avoids duplicated code
	        View.OnClickListener clicker = new View.OnClickListener() { 
	        	@Override
	        	public void onClick(View v)
	        	{
	        		// onRatingsButtonClicked then clears alertView, after which onDismiss no
	        		// longer sees this dialog as the current one.
	        		alertView.dismiss();
	        		onRatingsButtonClicked(v.getId());
	        	} 
	        };

	        ViewGroup.LayoutParams buttonParams = 
	                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
	                        ViewGroup.LayoutParams.WRAP_CONTENT);

	        TextView tv = new TextView(activity);
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	        tv.setTextColor(0xffffffff);
	        tv.setGravity(Gravity.CENTER_HORIZONTAL);
	        tv.setPadding(5, 5, 5, 5);
	        tv.setText(prompt);

	        // The returned type must be 0 to 3, the valid indexes of kMaxWidth.
	        int resType = bfgUtils.sharedInstance().getScreenResolutionType();	//depends on screen resolution
	        tv.setMaxWidth(kMaxWidth[resType]);
	        vert.addView(tv);

	        Button b1 = new Button(activity);
	        b1.setText(rateText);
	        b1.setId(bfgRating.RATE_ID);
	        b1.setOnClickListener(clicker);
	        vert.addView(b1, buttonParams);
	        // Later and cancel are optional; a null string leaves that button out, so the prompt
	        // may offer only the rate button.
	        if (laterText != null) {
	            Button b2 = new Button(activity);
	            b2.setText(laterText);
	            b2.setId(bfgRating.LATER_ID);
	            b2.setOnClickListener(clicker);
	            vert.addView(b2, buttonParams);
	        }
	        
	        if (cancelText != null) {
	            Button b3 = new Button(activity);
	            b3.setText(cancelText);
	            b3.setOnClickListener(clicker);
	            b3.setId(bfgRating.CANCEL_ID);
	            vert.addView(b3, buttonParams);
	        }

	        vert.setOrientation(LinearLayout.VERTICAL);
	        alertView.setContentView(vert);

	        bfgReporting.sharedInstance().logEvent("ratePrompt_shown");
	        alertView.setOwnerActivity(activity);
	        // Listening for dismissal lets onDismiss handle a close that did not come from a
	        // button as a cancel.
	        alertView.setOnDismissListener(this);
	        alertView.show();
        }
    }
 
    /**
     * Returns true only when every check passes, in this order: enough days since first use,
     * enough uses, enough significant events, not declined, not already rated for this version,
     * and enough days since a "later" answer.
     */
    private boolean ratingConditionsHaveBeenMet()
    {
        long firstUseDate = bfgSettings.getLong(kbfgRatingFirstUseDate, 0);
        GregorianCalendar calendar = new GregorianCalendar();
        long timeSinceFirstLaunch = calendar.getTimeInMillis() - firstUseDate;
        
        // A missing days_until_prompt key gives null and skips this check; with no stored
        // first-use date the default 0 measures from the epoch, so the check passes.
        Integer daysBeforePrompt = bfgUtils.getValueForKeyAsInt(mRatingsSettings, BFGRATING_DAYS_UNTIL_PROMPT);
        if (daysBeforePrompt != null) {
            long lDays = Long.valueOf(daysBeforePrompt);
            // 24*60*60*1000 is 86,400,000 in int, and multiplying by the long lDays keeps the
            // product in long; for 3 days timeUntilRate is 259,200,000 ms.
            long timeUntilRate = 24 * 60 * 60 * 1000 * lDays;	//milliseconds in a day
            if (timeSinceFirstLaunch < timeUntilRate) {
                return false;
            }
        }

        // check if the app has been used enough
        int useCount = bfgSettings.getInteger(kbfgRatingUseCount, 0);
        // With the default threshold of 0, any stored count passes.
        if(useCount < bfgUtils.readIntFromDictionary(mRatingsSettings, BFGRATING_USES_UNTIL_PROMPT, 0)) {
            return false;
        }

        // check if the user has done enough significant events
        int sigEventCount = bfgSettings.getInteger(kbfgRatingSignificantEventCount, 0);
        if(sigEventCount < bfgUtils.readIntFromDictionary(mRatingsSettings, BFGRATING_SIG_EVENTS_UNTIL_PROMPT, 0)) {
            return false;
        }

        // has the user previously declined to rate this version of the app?
        if (bfgSettings.getBoolean(kbfgRatingDeclinedToRate, false)) {
            return false;
        }

        // check if the user has already rated this version
        if (bfgSettings.getBoolean(kbfgRatingRatedCurrentVersion, false)) {
            return false;
        }

        // the reminder request date is stored in seconds
        Date reminderRequestDate = new Date(bfgSettings.getLong(kbfgRatingReminderRequestDate, 0) * 1000);
        Date nowDate = new Date();
        // A stored 0 places the reminder date at the epoch, so when no "later" answer was given
        // the elapsed time is huge and the reminder check passes.
        long timeElapsed = nowDate.getTime() - reminderRequestDate.getTime();
        
        // if the user wanted to be reminded later has enough time passed?
        Integer daysBeforeReminding = bfgUtils.getValueForKeyAsInt(mRatingsSettings, BFGRATING_TIME_BEFORE_REMINDING);
        if (daysBeforeReminding != null) {
            long lDays = Long.valueOf(daysBeforeReminding);
            // Example: days_before_reminding of 1 and a "later" tap 12 hours ago give 43,200,000
            // ms elapsed, under 86,400,000, so no prompt is shown yet.
            long timeUntilReminder = 24 * 60 * 60 * 1000 * lDays;	//milliseconds in a day
            if (timeElapsed < timeUntilReminder) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts one use for the tracked version. A missing tracked version is first set to the
     * current one. A matching version raises the count and fills in a first-use date if none
     * exists. A different version resets all rating state, counting this launch as use 1.
     * Synchronized with incrementSignificantEventCount so their read-then-write updates of shared
     * counters do not interleave.
     */
    private synchronized void incrementUseCount()
    {
        String version = bfgUtils.getAppVersion();
        String trackingVersion = bfgSettings.getString(kbfgRatingCurrentVersion, null);

        if (trackingVersion == null)
        {
            trackingVersion = version;
            bfgSettings.set(kbfgRatingCurrentVersion, version);
        }
        // compareTo returns 0 only for identical version strings; any difference, including a
        // lower version, takes the reset branch.
        if (trackingVersion.compareTo(version) == 0)
        {
            long timeInterval = bfgSettings.getLong(kbfgRatingFirstUseDate, 0);
            // 0 is the getLong default, meaning no first-use date has been stored yet.
            if(timeInterval == 0) {
                GregorianCalendar cal = new GregorianCalendar();
                bfgSettings.set(kbfgRatingFirstUseDate, cal.getTimeInMillis());
            }

            // Increment the use count
            int useCount = bfgSettings.getInteger(kbfgRatingUseCount, 0);
            bfgSettings.set(kbfgRatingUseCount, useCount+1);
        }
        else
        {
            // app's version has changed, reset the application to not have a current rating
            GregorianCalendar cal = new GregorianCalendar();
            long timeInterval = cal.getTimeInMillis();

            bfgSettings.set(kbfgRatingCurrentVersion, version);
            bfgSettings.set(kbfgRatingFirstUseDate, timeInterval);
            bfgSettings.set(kbfgRatingUseCount, 1);
            bfgSettings.set(kbfgRatingSignificantEventCount, 0);
            bfgSettings.set(kbfgRatingRatedCurrentVersion, false);
            bfgSettings.set(kbfgRatingDeclinedToRate, false);
            bfgSettings.set(kbfgRatingReminderRequestDate, 0);
        }
 
        // One write after the branch saves whichever values that branch set.
        bfgSettings.write();
    }

    /**
     * Same version handling as incrementUseCount but raises the significant-event count; on a
     * version change the reset leaves that count at 0, not counting the triggering event.
     */
    private synchronized void incrementSignificantEventCount()
    {
        String version = bfgUtils.getAppVersion();
        String trackingVersion = bfgSettings.getString(kbfgRatingCurrentVersion, null);

        if (trackingVersion == null)
        {
            trackingVersion = version;
            bfgSettings.set(kbfgRatingCurrentVersion, version);
        }
        if (trackingVersion.compareTo(version) == 0)
        {
            long timeInterval = bfgSettings.getLong(kbfgRatingFirstUseDate, 0);
            if(timeInterval == 0) {
                GregorianCalendar cal = new GregorianCalendar();
                bfgSettings.set(kbfgRatingFirstUseDate, cal.getTimeInMillis());
            }

            int sigEventCount = bfgSettings.getInteger(kbfgRatingSignificantEventCount, 0);
            bfgSettings.set(kbfgRatingSignificantEventCount, sigEventCount+1);
        }
        else
        {
            // app's version has changed, reset the app to not have a current rating
            GregorianCalendar cal = new GregorianCalendar();
            long timeInterval = cal.getTimeInMillis();

            bfgSettings.set(kbfgRatingCurrentVersion, version);
            bfgSettings.set(kbfgRatingFirstUseDate, timeInterval);
            bfgSettings.set(kbfgRatingUseCount, 1);
            bfgSettings.set(kbfgRatingSignificantEventCount, 0);
            bfgSettings.set(kbfgRatingRatedCurrentVersion, false);
            bfgSettings.set(kbfgRatingDeclinedToRate, false);
            bfgSettings.set(kbfgRatingReminderRequestDate, 0);
        }
 
        bfgSettings.write();
    }

    /**
     * Counts a use, then schedules the prompt 500 ms later only if the flag is non-zero, the
     * conditions hold and a fresh reachability snapshot reports a network.
     */
    private void incrementAndRate(Number _canPromptForRating)
    {
        incrementUseCount();
        if(_canPromptForRating.intValue() != 0 && ratingConditionsHaveBeenMet() && 
           bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != bfgReachability.bfgNetworkNotReachable)
        {
        	bfgManager.postDelayed(showRatingAlertRunner, 500);
        }
    }

    /**
     * Event counterpart of incrementAndRate, with the same three conditions guarding the delayed
     * prompt.
     */
    private void incrementSignificantEventAndRate(Number _canPromptForRating)
    {
        incrementSignificantEventCount();
        if(_canPromptForRating.intValue() != 0 && ratingConditionsHaveBeenMet() && 
           bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != bfgReachability.bfgNetworkNotReachable)
        {
        	bfgManager.postDelayed(showRatingAlertRunner, 500);
        }
    }

    private static void appLaunched()
    {
    	bfgRating.appLaunched(true);
    }

    /**
     * Boxes the flag as 1 or 0 and defers the counting through bfgManager.postRunnable instead of
     * doing it on the caller.
     */
    private static void appLaunched(boolean canPromptForRating)
    {
        Number _canPromptForRating = new Integer(canPromptForRating ? 1 : 0);
        bfgManager.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                bfgRating.sharedInstance().incrementAndRate(_canPromptForRating);
            }
        });
    }

    /**
     * A return to the foreground always allows prompting, so the flag is fixed at 1.
     */
    private static void appEnteredForeground()
    {
        final Number _canPromptForRating = 1;
        bfgManager.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                bfgRating.sharedInstance().incrementAndRate(_canPromptForRating);
            }
        });
    }

    /**
     * Runs the counting on a new thread so the caller is not blocked; the prompt itself is still
     * posted through bfgManager.postDelayed.
     */
    public static void userDidSignificantEvent(boolean canPromptForRating)
    {
        final bfgRating instance = bfgRating.sharedInstance();
    	final Integer _canPromptForRating = (canPromptForRating ? 1 : 0);
    	Runnable promptForRating = new Runnable()
        {
            @Override
            public void run()
            {
                instance.incrementSignificantEventAndRate(_canPromptForRating);
            }
        };

        Thread thread = new Thread(promptForRating);
        thread.start();
    }

    /**
     * Shows the prompt at once, bypassing the counters and conditions; nothing happens if a prompt
     * is already open or the activity is the branding screen.
     */
    public static void immediateTrigger(Activity activity)
    {
        bfgRating.sharedInstance().showRatingAlert(activity);
    }

    /**
     * Restarts tracking for the current version, with now as the first-use time, one use counted
     * and no answer recorded, and writes it immediately.
     */
    public static void reset()
    {
        Date date = new Date();
        String version = bfgUtils.getAppVersion();
        
        bfgSettings.set(kbfgRatingCurrentVersion, version);
        bfgSettings.set(kbfgRatingFirstUseDate, date.getTime());
        bfgSettings.set(kbfgRatingUseCount, 1);
        bfgSettings.set(kbfgRatingSignificantEventCount, 0);
        bfgSettings.set(kbfgRatingRatedCurrentVersion, false);
        bfgSettings.set(kbfgRatingDeclinedToRate, false);
        bfgSettings.set(kbfgRatingReminderRequestDate, 0);

        bfgSettings.write();
    }

    /**
     * Records the answer. "Later" stores the current time in seconds as the reminder date, "rate"
     * opens the review page, and "cancel" marks this version as declined. Any other id only runs
     * the common tail.
     */
    private void onRatingsButtonClicked(int buttonId)
    {
        if(buttonId == LATER_ID) {
            Hashtable<String, String> dictionary = new Hashtable<String, String>();
            dictionary.put("button", "later");
            bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", dictionary);
            bfgReporting.sharedInstance().logData(24, "later");

            // Waits until the minimum days before reminding has passed
            bfgSettings.set(kbfgRatingReminderRequestDate, (new Date().getTime()) / 1000);
        } else if(buttonId == RATE_ID) {
            Hashtable<String, String> dictionary = new Hashtable<String, String>();
            dictionary.put("button", "yes");
            bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", dictionary);
            bfgReporting.sharedInstance().logData(24, "yes");

            // open the review page for the app
            rateApp();
        } else if (buttonId == CANCEL_ID) {
            Hashtable<String, String> dictionary = new Hashtable<String, String>();
            dictionary.put("button", "no");
            bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", dictionary);
            bfgReporting.sharedInstance().logData(24, "no");

            // disable future polling for ratings for this version of the app
            bfgSettings.set(kbfgRatingDeclinedToRate, true);
        }

    	NSNotification msg = NSNotification.notificationWithName(bfgRating.BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null);
        NSNotificationCenter.defaultCenter().postNotification(msg, 0);

        // Clearing alertView lets a later showRatingAlert build a new dialog and makes onDismiss
        // ignore this one.
        bfgRating.sharedInstance().alertView = null;
        bfgSettings.write();
    }

    /**
     * Opens review_url from bfgSettings; with no URL stored nothing happens and the version stays
     * unrated.
     */
    private void rateApp()
    {
        String reviewURL = bfgSettings.getString("review_url", null);
        if (reviewURL != null)
        {
            // Marking the version as rated makes ratingConditionsHaveBeenMet return false for it
            // from now on.
            bfgSettings.set(kbfgRatingRatedCurrentVersion, Boolean.TRUE);
            bfgManager.sharedInstance().setSessionEndEvent("rate");		
            bfgManager.sharedInstance().navigateToURL(reviewURL, false);
        }
    }
 
    /**
     * Rate action from a main-menu button: logs the tap, then goes straight to rateApp without
     * showing the prompt.
     */
    public static void mainMenuRateApp()
    {
        bfgReporting.sharedInstance().logEvent("rate_btn_mainmenu_tapped");
        bfgReporting.sharedInstance().logDataIncrement(25);

        bfgRating.sharedInstance().rateApp();
    }

	/**
	 * A dismissal while alertView is still this dialog is recorded as a cancel, which declines
	 * rating for this version; once onRatingsButtonClicked has cleared alertView, the callback
	 * does nothing.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (alertView != null && alertView == dialog)
		{			
			onRatingsButtonClicked(CANCEL_ID);
		}
	}
}
