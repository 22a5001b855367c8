/*
 * Dashboard controller that puts the more-games view in the title slot and turns a tap on its
 * promo button into an email chooser. It switches the window to windowed mode on init and sets
 * onlyDismissDashboard on start. Taps on any other view go to the base controller.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.view.View;

public class bfgpromodashboardMoreGamesViewController extends bfgpromodashboardViewController {

	protected static final int MOREGAMESVIEW_ID = 4000;
	
	@Override
	protected void createViews()
	{
		// Assigned before super.createViews() so the view already exists when the base method
		// runs.
		mMainTitle = new bfgpromodashboardMoreGamesView(this);
		super.createViews();
	}
	
	@Override
	protected void onInitDashboard()
	{
		bfgManager.sharedInstance().setWindowed(true);
		bfgReporting.sharedInstance().logDataIncrement(18);
	}
	
	@Override
	public void onStart()
	{
		super.onStart ();
		onlyDismissDashboard = true;
	}
	

	@Override
	public void onClick(View v) 
	{
		// Only the promo button is handled here; every other id falls through to the base handler.
		if (v.getId() == bfgpromodashboardMoreGamesView.PROMOBUTTON_ID)
		{
			bfgReporting.sharedInstance().logDataIncrement(29);
			displayMoreGamesMail();
		}			
		else
			super.onClick (v);
	}
	
	private void displayMoreGamesMail() 
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		String title = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailtitle");
		String address = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailaddress");
		String app_id = bfgUtils.lastPartOfBundleIdentifier();
		String bodyString = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailtext");
		// The body is passed through String.format with app id and UDID, then VAR_ keywords are
		// replaced, so the text resource may use either form of placeholder.
		String formattedBody = String.format(bodyString, app_id, bfgUtils.bfgUDID());
		formattedBody = formattedBody.replace("VAR_GAME_ID", app_id);
		formattedBody = formattedBody.replace("VAR_UDID", bfgUtils.bfgUDID());

		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { address });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, formattedBody);

		// The chooser lets the user pick a mail app; 1001 is the request code returned with the
		// result.
		startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 1001);
	}
}
