/*
 * Shows a title and a horizontally scrollable two-row table of promo game icons with their
 * captions beneath. Icons come from icons.json through the icon manager; the table is rebuilt
 * whenever an icons-updated notification arrives. start() must run first, because it creates the
 * title, table and scroll view that later calls use. On the first layout the strip jumps to its
 * right end and, after a delay, scrolls back to the start. Sizes and padding come from preset
 * tables indexed by the cached resolution type, so mResType must lie in 0..3. Tapping an icon logs
 * the event and opens its URL.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * The view to display the draggable ScrollView with the game icons.  Handles
 * resource management (i.e. zipfiles) and updates on the events triggered from
 * UI.
 */
public class bfgpromodashboardGameIconsView extends bfgpromodashboardBaseView implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener
{
	// Preset sizes per resolution type
	private static final int kIconSizes[] =				    { 86, 96, 105, 105 };
	/**
	 * Each row in these tables is indexed by mResType; inner padding arrays are in left, top,
	 * right, bottom order.
	 */
	private static final int kIconSizesPortrait[] =			{ 86, 96, 105, 105 };
	private static final int kTitleTextSizes[] =				{ 17, 16, 18, 16 };
	private static final int kCaptionTextSizes[] =			{ 18, 12, 18, 12 };
	private static final int kScrollViewMarginTop[] =	{ 0, 9,11, 11 };
	private static final int kIconPadding[][] = { {6, 3, 6, 1}, {0, 0, 0, 0}, {0, 0, 0, 2}, {0, 0, 0, 2} };
	private static final int kIconPaddingPortrait[][] = { {8,10, 9, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0} };
	private static final int kTitleLabelTextColor = 0xFFFFFFFF;								// White
	private static final int kIconsScrollDuration = 1000;

	private static final int SCROLLVIEW_ID = 0x00003002;
	private static final int TITLE_ID =	0x00003001;

	// Current state
	private TextView mTitle;				// id'd TITLE_ID
	private Vector<bfgpromoDropShadowIcon> mGameIcons;
	private boolean mHasScrolledIcons = false;		// true after the initial scroll animation
	
	// Dynamic table...dynamic views
	private TableLayout mIconTable;
	private TableRow mIconRow;
	private TableRow mLabelRow;
	private HorizontalScrollView mScrollView;	// Draggable area containing mIconTable

	public bfgpromodashboardGameIconsView(Context context)
	{
		super(context);
		// Registered with the string "iconsUpdate", which matches the method below; the
		// registration is undone in destroy.
		NSNotificationCenter.defaultCenter().addObserver(this, "iconsUpdate", "BFG_NOTIFICATION_ICONS_UPDATED", null);
	}
	public void iconsUpdate(NSNotification notification)
	{
		setupScrollView();
	}

	/**
	 * Overloads the base start(...) without calling it, so no zip files are stored by this path.
	 */
	public void start()
	{
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// create the games title to let the player know what this is
		// all about
		mTitle = new TextView(getContext());
		// The id must be set before setupScrollView, whose scroll view is laid out below TITLE_ID.
		mTitle.setId(TITLE_ID);
		mTitle.setText(bfgStrings.stringFromKey("bfgpromodashboard/seemoregames"));
		mTitle.setTextColor(kTitleLabelTextColor);
		mTitle.setLayoutParams(params);
		
		mTitle.setShadowLayer(0.75f, 2.0f, 2.0f, 0x88000000);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);

		addView(mTitle);

		// create the table for proper game icon alignment and spacing
		setupScrollView();

		// Runs only once per instance, even if start is called again.
		if (!mHasScrolledIcons)
		{
			animateScrollView(); 
			mHasScrolledIcons = true;
		}
	}
	
	@Override
	public void destroy()
	{		
		// Removes the observer added in the constructor; the null check guards against a missing
		// default center.
		NSNotificationCenter notif_center = NSNotificationCenter.defaultCenter();
		if(notif_center != null)
		{
			notif_center.removeObserver(this);
		}			
	}

	// Builds the icon and label rows and the scroll view holding them
	private void setupScrollView()
	{
		loadAllIcons();

		// The table is reused so the existing scroll view keeps the same child; only its rows are
		// replaced.
		if (mIconTable != null)
			mIconTable.removeAllViews();
		else
			mIconTable = new TableLayout(getContext());

		mIconRow = new TableRow(getContext());
		mLabelRow = new TableRow(getContext());

		boolean first_icon = true;

		// add each game icon to the icon row and its title to the label row
		for (int i=0; i<mGameIcons.size(); i++)
		{
			bfgpromoDropShadowIcon gicon = mGameIcons.elementAt(i);

			TextView label = new TextView(getContext());
			gicon.setOnClickListener(this);

			gicon.setBackgroundResource(0);

			label.setText(gicon.getTitle());
			label.setTypeface(Typeface.DEFAULT_BOLD);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, kCaptionTextSizes[mResType]);
			label.setTextColor(0xFFFFFFFF);
			label.setShadowLayer(0.75f, 2.0f, 2.0f, 0x88000000);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			label.setPadding(0, 0, 0, 10);
			label.setMaxLines(2);

			RelativeLayout stack = new RelativeLayout(getContext());

			RelativeLayout babycake = new RelativeLayout(getContext());
			babycake.setBackgroundColor(0xffff0000);
			
			stack.addView(babycake, new RelativeLayout.LayoutParams(25,25));
			
			mIconRow.addView(gicon);
			// The first icon gets no left padding so the row starts flush with the scroll view's
			// edge.
			gicon.setPadding(first_icon ? 0 : kIconPadding[mResType][0], 
							 kIconPadding[mResType][1],
							 kIconPadding[mResType][2],
							 kIconPadding[mResType][3]);

			first_icon = false;
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			// Stops the label from widening its column, so the column width follows the icon above
			// and the caption wraps within it, up to two lines.
			label.setWidth(0);
			mLabelRow.addView(label);
		}

		mIconTable.addView(mIconRow);
		mIconTable.addView(mLabelRow);

		// Create the scroll view holding the table if it does not exist yet
		if (mScrollView == null)
		{
			// The scroll view is created once and added to this layout once; later rebuilds only
			// refill mIconTable.
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, kScrollViewMarginTop[mResType], 0, 0);

			mScrollView = new HorizontalScrollView(getContext());
			params.addRule(RelativeLayout.BELOW, TITLE_ID);
			mScrollView.setId(SCROLLVIEW_ID);
			mScrollView.setPadding(0, mScrollView.getPaddingTop(), 0, mScrollView.getPaddingBottom());
			mScrollView.setLayoutParams(params);
			mScrollView.addView(mIconTable);
			addView(mScrollView);
		}
	}
	
	private void animateScrollView() 
	{
		ViewTreeObserver vto = mScrollView.getViewTreeObserver();
		if (vto.isAlive()) 
		{
		    vto.addOnGlobalLayoutListener(this);
		}

	}
	
	@Override
	public void onGlobalLayout() 
	{
	    ViewTreeObserver obs = mScrollView.getViewTreeObserver();
	    // Removes itself at once so the animation starts only on the first layout pass.
	    obs.removeGlobalOnLayoutListener(this);
	    
		// HorizontalScrollView clamps scrollTo to its scroll range, so passing its right edge
		// shows the far end of the strip.
		mScrollView.scrollTo(mScrollView.getRight(), 0);
		bfgManager.postDelayed(new Runnable()
		{
			public void run()
			{
				new CountDownTimer(kIconsScrollDuration, 20)
				{
				     public void onTick(long millisUntilFinished) 
				     {
				    	 // Moves linearly from getRight() back toward 0 in 20 ms ticks; with
				    	 // getRight() 800 and 500 ms left, time_scale 0.5 gives a scroll of 400.
				    	 float time_scale = (float)millisUntilFinished / kIconsScrollDuration;
				    	 int scrollto = (int)(time_scale * (float)mScrollView.getRight());
				    	 
				    	 mScrollView.scrollTo(scrollto, 0);
				     }

				     public void onFinish() 
				     {				    	 
				 		// The last tick may end short of 0, so the final position is set here.
				 		mScrollView.scrollTo(0, 0);
				     }
				}.start();				
			}
		
		},kIconsScrollDuration);
	}
		
	// Fill out array of those that have valid contents
	private void loadAllIcons()
	{
		// Every key whose value is a Vector is treated as a list of icon entries; other values are
		// skipped.
		Hashtable<String, Object> entriesHashTable = bfgIconManager.sharedInstance().loadJSONUseDefaultIfKeyNonexistentOrEmpty("icons.json", "unnamed-array");

		// Rebuilt from scratch on each call, so icons from earlier loads are dropped.
		mGameIcons = new Vector<bfgpromoDropShadowIcon>();
		Object objValue;
		Vector<Hashtable<String, Object>> vList;

		Set setKeys= entriesHashTable.keySet();
		// Hashtable key order is unspecified, so icons from separate arrays have no fixed order;
		// order within one array is kept.
		for (Iterator itrKey= setKeys.iterator(); itrKey.hasNext();)
		{
			String strKey= (String) itrKey.next();
			objValue= entriesHashTable.get(strKey);
			
			if (objValue instanceof Vector)
			{
				vList = (Vector<Hashtable<String, Object>>)objValue;
				
				for (int i=0; i<vList.size(); i++)
				{
					bfgpromoDropShadowIcon icon = new bfgpromoDropShadowIcon(getContext());
	
					// Entries whose initialization returns null are discarded.
					if (icon.initializeWithData(vList.elementAt(i)) != null)
						mGameIcons.add(icon);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v instanceof bfgpromoDropShadowIcon)
		{
			bfgpromoDropShadowIcon gicon = (bfgpromoDropShadowIcon)v;
			bfgReporting.sharedInstance().logData(21, bfgManager.sharedInstance().currentUITypeAsString());
			bfgReporting.sharedInstance().logData(22, gicon.getIdentifier());
			bfgManager.sharedInstance().setSessionEndEvent("icon");
			// Icons without a URL are still logged but open nothing.
			if (gicon.getUrl()!=null)
				bfgManager.sharedInstance().navigateToURL(gicon.getUrl(), false);
		}
	}

	@Override
	public void onRearrangeViews()
	{
		// Refreshes mResType and mLandscape first, so the sizes below follow the current
		// orientation and screen.
		super.update();

		// apply the new sizes to our icon
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, kTitleTextSizes[mResType]);
		
		for (int i=0; i< mLabelRow.getChildCount(); i++)
		{
			TextView label = (TextView)mLabelRow.getChildAt(i);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, kCaptionTextSizes[mResType]);
		}
	
		Iterator<bfgpromoDropShadowIcon> itr = mGameIcons.iterator();
		boolean first = true;
		while (itr.hasNext())
		{
			bfgpromoDropShadowIcon icon = itr.next();
			if (!mLandscape)
			{
				// Portrait and landscape each use their own size and padding tables, with the
				// first icon again flush left.
				icon.setDimensions(kIconSizesPortrait[mResType], kIconSizesPortrait[mResType]);
				icon.setPadding(first ? 0 : kIconPaddingPortrait[mResType][0], 
								kIconPaddingPortrait[mResType][1],
								kIconPaddingPortrait[mResType][2],
								kIconPaddingPortrait[mResType][3]);
			}
			else
			{
				icon.setDimensions(kIconSizes[mResType], kIconSizes[mResType]);
				icon.setPadding(first ? 0 : kIconPadding[mResType][0], 
								kIconPadding[mResType][1],
								kIconPadding[mResType][2],
								kIconPadding[mResType][3]);
			}
			first = false;
		}
	
		// Replaces the scroll view's params outright, so the BELOW rule and the top margin must be
		// set again here.
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, TITLE_ID);
		params.setMargins(0, kScrollViewMarginTop[mResType], 0, 0);
		mScrollView.setLayoutParams(params);
	
	}

}
