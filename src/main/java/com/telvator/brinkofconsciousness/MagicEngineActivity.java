/*
 * Hosts the game. It creates the GL view, publishes itself to GameEngineInterface and the
 * expansion download service, and starts the native side and the BFG library. It then forwards
 * lifecycle and key events to both. A main-looper Handler lets other threads switch the view's
 * keep-screen-on flag.
 */
package com.telvator.brinkofconsciousness;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.telvator.bfglib.bfgPurchase;
import com.telvator.doriangraygoogfull.R;

import java.util.Locale;

public class MagicEngineActivity extends Activity
{
    public GameGLSurfaceView mGLView;

    /**
     * Bound to the main looper, so setKeepScreenOn runs on the UI thread whichever thread sends
     * the message. 13482 turns the flag on, 13483 turns it off, and other what values are ignored.
     */
    public Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 13482:
                mGLView.setKeepScreenOn(true);
                break;
            case 13483:
                mGLView.setKeepScreenOn(false);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The static references and the locale are set before any native call below.
        GameEngineInterface.appActivity = this;
        DownloadExpantionFileService.appActivity = this;
        GameEngineInterface.mLocale = Locale.getDefault().getLanguage();

        mGLView = new GameGLSurfaceView(this);
        setContentView(mGLView);

        // Stays empty if the version lookup throws NameNotFoundException, and nativeInitActivity
        // still runs with it.
        String version = "";
        try
        {
            version = GameEngineInterface._iosGetAppVer();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        GameEngineInterface.nativeInitActivity(this, getString(R.string.app_name), version);
        GameEngineInterface.setExpantionStorageLocation();

        if (CheckLicense.isForGoogleDorian(this))
            CheckLicense.GetChecker(this);

        BFGInterface.sharedInstance().initialize(this, savedInstanceState);

        if (!GameEngineInterface.nativeGameResourceExist())
            GameEngineInterface.startDownloadActivity();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // GLSurfaceView has to be told of resume and pause to restart and stop its render thread;
        // the engine and BFG are told right after.
        mGLView.onResume();
        GameEngineInterface.nativeDoResume();
        BFGInterface.sharedInstance().onResume(getClass());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mGLView.onPause();
        GameEngineInterface.nativeDoPause();
        BFGInterface.sharedInstance().onPause(getClass());
    }

    @Override
    public void onDestroy()
    {
        BFGInterface.sharedInstance().destroy();
        super.onDestroy();
    }

    /** The purchase succeeded: report it to the server and go on with the game. */
    public void postPurchaseEvent()
    {
        bfgPurchase.sharedInstance().reportPurchaseCompletedSuccessfully();
        onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Delete removes the engine's last typed character instead of being sent as a key. Both
        // paths still pass the key to super, so default handling such as Back still happens.
        if (keyCode == KeyEvent.KEYCODE_DEL)
            GameEngineInterface.nativeRemoveLastChar();
        else
            GameEngineInterface.nativeOnKeyDown(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // When the engine consumes a key-up, true is returned and default handling is skipped.
        if (GameEngineInterface.nativeOnKeyUp(keyCode))
            return true;
        return super.onKeyUp(keyCode, event);
    }
}
