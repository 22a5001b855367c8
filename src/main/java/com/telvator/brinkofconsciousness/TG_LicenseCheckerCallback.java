package com.telvator.brinkofconsciousness;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

public class TG_LicenseCheckerCallback implements LicenseCheckerCallback {

    @Override
    public void allow(int reason) {
        if (GameEngineInterface.appActivity.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
        // Should allow user access.
    }

    @Override
    public void dontAllow(int reason) {
    	// RETRY is returned early like a finishing activity, so only a definite refusal shows the
    	// dialog.
    	if (GameEngineInterface.appActivity.isFinishing() || reason == Policy.RETRY) {
            // Don't update UI if Activity is finishing.
            return;
        }
        
        String title;
        String message;
        String button;
        title = "Licence Error.";
        message = "The game is not downloaded from Google Play. You can not download the game resources from Google Play.";
        button = "Close game";

        // The dialog sets no cancel behaviour here, so it closes the game only through its button.
        AlertDialog.Builder ad = new AlertDialog.Builder(GameEngineInterface.appActivity);
        ad.setTitle(title);
        ad.setMessage(message);
        ad.setPositiveButton(button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	// Ends the whole process with status 1, not just the activity.
            	System.exit( 1 );
            }
        });

        ad.show();
        // Should not allow access. The user is informed and the
        // app is shut down when the dialog button is pressed.

    }

    @Override
    public void applicationError(int errorCode) {

    }	
}
