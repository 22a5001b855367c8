/*
 * Bridges the native engine and the Android UI through static methods and fields. Methods such as
 * _iosShowActivity and _restoreProgress do not touch dialogs themselves; they wrap the request in
 * a SyncHandler that is posted to the GL view or run on the UI thread. The do* and _do* methods
 * build and dismiss the spinner, the save-result alert and the restore-progress dialog, held in
 * mDialog and dialogLoading. appActivity must be set before most calls, and the native
 * declarations at the end are the engine entry points.
 */
package com.telvator.brinkofconsciousness;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.telvator.brinkofconsciousness.SyncHandler.SyncHandlerActions;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class GameEngineInterface
{
    /**
     * Loaded in this order during class initialization, before any native method below can be
     * called.
     */
    static
    {
          System.loadLibrary("webp");
          System.loadLibrary( "fmodex" );
          System.loadLibrary( "android_magic_engine" );
    }

    /**
     * Most methods dereference this, so it must be set before they run; it also supplies mGLView
     * and handler.
     */
    public static MagicEngineActivity appActivity;

    /**
     * Matched against "de", "es", "fr", "jp" and "ru" (and "en" for the progress title); other
     * codes get English text in the save alert and no title on the progress dialog.
     */
    public static String mLocale = "en";
    /**
     * Spinner shown by doShowActivity; non-null exactly while one is up.
     */
    private static ProgressDialog mDialog = null;
    /**
     * Latest auto-hide timer from _iosShowActivity, cancelled when a new show starts.
     */
    private static Timer mActivityTimer = null;
    /**
     * Last IOException message from _iosSaveImgToCameraRoll, shown in the failure alert.
     */
    private static String mErrorMessage = "";

    private static ProgressDialog dialogLoading;

    static boolean keepScreenOn = true;
    static boolean screenState = false;
    /**
     * Depth of nested keep-on requests; setKeepScreenOn never lets it go below zero.
     */
    static int num_KeepScreenOn_calls = 0;

    public static void showVirtualKeyboard(boolean bShow)
    {
        Log.i("keyboard", "Keyboard show: " + bShow);
        InputMethodManager imm = (InputMethodManager) appActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state rather than forcing it open; showing also posts
        // a request to hide the activity spinner.
        if (bShow)
        {
            imm.toggleSoftInput(0, 0);
            _iosShowActivity(false);
        }
        else
            imm.hideSoftInputFromWindow(appActivity.mGLView.getWindowToken(), 0);
    }

 // Called from C++ native
    public static boolean _iosSaveImgToCameraRoll(String filename)
    {
        // Three outcomes: an existing file goes straight into MediaStore with no message posted
        // and true returned. Otherwise native code copies it to the pictures path, and the copy is
        // inserted with actShowMessageSavePicOk posted with 1. If that copy fails, it is posted
        // with 0 and false is returned.
        boolean fileCoppied = true;
        try
        {
            File file = new File(filename);
            // For "data/shot.png" this gives "/sdcard/Pictures/shot.png".
            String outFile = "/sdcard/" + Environment.DIRECTORY_PICTURES + "/" + file.getName();
            if (file.exists() == true)
            {
                MediaStore.Images.Media.insertImage(appActivity.getContentResolver(), file.getAbsolutePath(),
                    file.getName(), null);
            }
            else if (nativeCreateCopyFileFromArch(filename, outFile) == true)
            {
                MediaStore.Images.Media.insertImage(appActivity.getContentResolver(), outFile,
                                                        file.getName(), null);
                appActivity.mGLView.post(
                     new SyncHandler(SyncHandlerActions.actShowMessageSavePicOk, 1, 0));
            }
            else
            {
                appActivity.mGLView.post(new SyncHandler(SyncHandlerActions.actShowMessageSavePicOk, 0, 0));
                fileCoppied = false;
            }
        }
        catch (IOException e)
        {
            // insertImage by path can throw FileNotFoundException, an IOException; the failure
            // alert is posted and false returned.
            e.printStackTrace();
            mErrorMessage = e.getMessage();
            appActivity.mGLView.post(new SyncHandler(SyncHandlerActions.actShowMessageSavePicOk, 0, 0));
            fileCoppied = false;
        }
        return fileCoppied;
    }

    public static void doShowMessageSavePicOk(boolean successfull)
    {
        // Builds and shows an AlertDialog, so it needs the UI thread. Success uses localized text
        // and an info icon; failure uses the platform alert title and mErrorMessage.
        AlertDialog.Builder bld = new AlertDialog.Builder(appActivity);
        String title, msg;
        if (successfull == true)
        {
            bld.setIcon(android.R.drawable.ic_dialog_info);
            if (mLocale.compareTo("de") == 0)
            {
                title = "";
                msg = "Abgeschlossen Bild in der Bildergalerie gespeichert";
            }
            else if (mLocale.compareTo("es") == 0)
            {
                title = "Guardado completo.";
                msg = "Imagen en carrete.";
            }
            else if (mLocale.compareTo("fr") == 0)
            {
                title = "";
                msg = "Image sauvegardée dans les archives.";
            }
            else if (mLocale.compareTo("jp") == 0)
            {
                title = "";
                msg = "保存完了カメラロールにイメージが保存されました";
            }
            else if (mLocale.compareTo("ru") == 0)
            {
                title = "";
                msg = "Изображение сохранено в галерее";
            }
            else
            {
                title = "Save Complete.";
                msg = "Image saved to Camera Roll.";
            }
        }
        else
        {
            title = appActivity.getString(android.R.string.dialog_alert_title);
            bld.setIcon(android.R.drawable.ic_dialog_alert);
            msg = mErrorMessage;
        }
        bld.setTitle(title);
        bld.setMessage(msg);
        bld.setPositiveButton(android.R.string.ok, null);
        bld.show();
    }

    public static void doShowActivity(boolean bShow)
    {
        // Creates only when none exists and dismisses only an existing one, so repeated calls with
        // the same flag do nothing.
        if (mDialog == null && bShow == true)
        {
            mDialog = ProgressDialog.show(appActivity, "", "");
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
            params.y += 50;
            mDialog.show();
        }
        else if (mDialog != null && bShow == false)
        {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    // Called from C++ native
    public static void _iosShowActivity(boolean bShow)
    {
        // Every show request posts the show and restarts a 5000 ms timer that posts a hide. A hide
        // request leaves any pending timer running, so a second hide is posted later.
        appActivity.mGLView.post( new SyncHandler(SyncHandlerActions.actShowActivity, (bShow ? 1 : 0), 0) );
        if (bShow == true)
        {
            if (mActivityTimer != null)
                mActivityTimer.cancel();
            // Held in a final local so the task cancels its own timer even after mActivityTimer
            // points to a newer one.
            final Timer timer = new Timer();
            mActivityTimer = timer;
            TimerTask task = new TimerTask()
            {
                @Override
                public void run() {
                   _iosShowActivity(false);
                   // Cancelling after the single run ends the timer's background thread.
                   timer.cancel();
                }
            };
            timer.schedule(task, 5000);
        }
    }

    // Called from C++ native
    public static String _iosGetAppVer() throws PackageManager.NameNotFoundException
    {
        // A NameNotFoundException propagates to the caller instead of being caught here.
        PackageInfo pInfo = appActivity.getPackageManager().getPackageInfo(appActivity.getPackageName(), 0);
        return pInfo.versionName;
  }

  public static void _startRestoreProgress()
  {
      appActivity.mGLView.post( new SyncHandler(SyncHandlerActions.actProgress, 0, 0) );
  }

  public static void _restoreProgress(float fProgress)
  {
      // Fraction to whole percent, truncated: 0.457 becomes 45.
      int nProgress = (int) (fProgress * 100.0f);
      appActivity.mGLView.post( new SyncHandler(SyncHandlerActions.actProgress, 1, nProgress) );
  }

  public static void _finishRestoreProgress()
  {
      // Finishing goes through runOnUiThread, while start and update are posted to the GL view.
      appActivity.runOnUiThread( new SyncHandler(SyncHandlerActions.actProgress, 2, 0) );
  }

  public static void _doStartRestoreProgress()
  {
      // A fresh, non-cancelable dialog on every start; _doRestoreProgress and
      // _doFinishRestoreProgress dereference dialogLoading, so they need a start first.
      dialogLoading = new ProgressDialog(appActivity);
      dialogLoading.setCancelable(false);
      if (mLocale.compareTo("en") == 0)
            dialogLoading.setTitle("Please wait");
      else if (mLocale.compareTo("de") == 0)
              dialogLoading.setTitle("Even geduld aub...");
      else if (mLocale.compareTo("es") == 0)
              dialogLoading.setTitle("Por favor espere");
      else if (mLocale.compareTo("fr") == 0)
              dialogLoading.setTitle("S'il vous plaît attendre");
      else if (mLocale.compareTo("jp") == 0)
              dialogLoading.setTitle("しばらくお待ちください");
      else if (mLocale.compareTo("ru") == 0)
              dialogLoading.setTitle("Пожалуйста, подождите");
      dialogLoading.setIcon(android.R.drawable.ic_dialog_info);
      dialogLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dialogLoading.show();
  }

  public static void _doRestoreProgress(int nProgress)
  {
      // ProgressDialog's default maximum is 100, matching the percent from _restoreProgress.
      dialogLoading.setProgress(nProgress);
  }

  public static void _doFinishRestoreProgress()
  {
      dialogLoading.dismiss();
      // Cleared so the next start builds a new dialog; update or finish after this without a new
      // start meet a null field.
      dialogLoading = null;
  }

  public static void setExpantionStorageLocation()
  {
      final PackageManager manager = appActivity.getPackageManager();
      try
      {
        final PackageInfo info = manager.getPackageInfo(appActivity.getPackageName(), 0);
        final String versionCode = String.valueOf(info.versionCode);
        final String obbFolder = Environment.getExternalStorageDirectory() + "/Android/obb/" + appActivity.getPackageName() + "/";
        // For versionCode 12 and package p this yields <external
        // storage>/Android/obb/p/main.12.p.obb, which is passed to the engine.
        final String obbName = "main." + versionCode + "." + appActivity.getPackageName() + ".obb";
        nativeSetExpatsionLocation(obbFolder + obbName);
      }
      catch (final PackageManager.NameNotFoundException e)
      {
        Log.e("com.telvator.doriangrayamznfree ", "Error: " + e.getLocalizedMessage());
      }
  }

    /**
     * Keeps the screen on while requested; nested requests are counted
     * and the screen is released when the last one ends.
     */
  public static void setKeepScreenOn(boolean keepScreenOn)
  {

      // Trace: true, true, false, false gives counts 1, 2, 1, then message 13483 and 0. Each true
      // sends 13482 again, and a false at count 0 or 1 sends 13483.
      if (keepScreenOn)
      {
          num_KeepScreenOn_calls++;
          appActivity.handler.sendEmptyMessage(13482);
      }
      else if (num_KeepScreenOn_calls <=1)
      {
          appActivity.handler.sendEmptyMessage(13483);
          num_KeepScreenOn_calls = 0;
      }
      else
      {
         num_KeepScreenOn_calls--;
      }
  }

  public static void startDownloadActivity()
  {
      Intent intent = new Intent( appActivity, SampleDownloaderActivity.class);
      appActivity.startActivity(intent);
  }



    /**
     * These bind to the libraries loaded in the static block; a call whose symbol is absent throws
     * UnsatisfiedLinkError.
     */
    public static native void nativeInitActivity(Object    mainActivity,
                                                  String   ApplicationName,
                                                  String   ApplicationVersion);

    public static native boolean nativeGameResourceExist();

    public static native boolean nativeStartDownloadIfNeed();

    /** Resize engine viewport */
    public static native void nativeResize( int iWidth, int iHeight );

    public static native void nativeRemoveLastChar();

    public static native void nativeOnTouchDown(float x, float y);

    public static native void nativeOnTouchUp(float x, float y);

    public static native void nativeOnTouchMove(float x, float y);

    public static native void nativeOnMTouchDown(int[] touchIDs, int[] touchXY);

    public static native void nativeOnMTouchMove(int[] touchIDs, int[] touchXY);

    public static native void nativeOnMTouchUp(int[] touchIDs, int[] touchXY);

    public static native void nativeInsertEvent(int eventID);

    public static native void nativeOnKeyDown(int inKeyCode);

    public static native boolean nativeOnKeyUp(int inKeyCode);

    /** Initialize engine resources */
    public static native boolean nativeInit();

    /** Render a frame */
    public static native void nativeRender();

    public static native void nativeDoPause();

    public static native void nativeDoResume();

    public static native void nativeNeedResume(boolean isFrom);

    /**
     * Receives the full obb path built by setExpantionStorageLocation.
     */
    public static native void nativeSetExpatsionLocation(String str);

    public static native void nativeSplashesShowed();

    public static native int nativeGetSplashState();

    public static native void  nativeSetTempUserName(String str);

    public static native void  nativeSetFullUserName(String str);

    public static native boolean nativeMainMenuIsLoaded();

    public static native void nativeNeedInitialize();

    /**
     * True when the copy to outputFileName succeeds; _iosSaveImgToCameraRoll branches on this
     * result.
     */
    public static native boolean nativeCreateCopyFileFromArch(String inputFileName, String outputFileName);

}
