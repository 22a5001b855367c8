/*
 * Shows a single non-cancelable alert with the app name and a no-connection message, and finishes
 * the activity when OK is pressed.
 */
package com.telvator.brinkofconsciousness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telvator.doriangraygoogfull.R;

/** The no-connection message: shown over the game, closed with OK. */
public class MessageActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(R.string.app_name);
        bld.setMessage("No connection to Internet.");
        // Not cancelable, so Back and taps outside do not dismiss it; OK is the only way out.
        bld.setCancelable(false);
        bld.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        bld.show();
    }
}
