/*
 * Drives the expansion-file download screen. It starts DownloadExpantionFileService if needed and
 * connects a client stub to it while visible. It mirrors the service's state and progress into a
 * status line, a progress bar and a pause/resume button. When the download completes, or the
 * resources already exist, the activity finishes. Button presses reach the service through
 * mRemoteService, which exists only after onServiceConnected.
 */
package com.telvator.brinkofconsciousness;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.telvator.doriangraygoogfull.R;

/** Downloads the expansion file the game's resources are in, then returns to the game. */
public class SampleDownloaderActivity extends Activity implements IDownloaderClient
{
    private TextView mStatusText;
    private ProgressBar mPB;
    private Button mPauseButton;

    /**
     * True while the service reports a paused-by-request or unlicensed state; it picks whether the
     * button resumes or pauses.
     */
    private boolean mStatePaused;

    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (GameEngineInterface.nativeGameResourceExist())
        {
            finish();
            return;
        }

        // The service uses this PendingIntent to bring this activity back. FLAG_ACTIVITY_CLEAR_TOP
        // reuses an existing instance instead of stacking another.
        Intent notifierIntent = new Intent(this, getClass());
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, DownloadExpantionFileService.class);

        // onStart connects this stub and onStop disconnects it, so state and progress arrive only
        // while the activity is visible.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloadExpantionFileService.class);
        setContentView(R.layout.downloader);
        mStatusText = (TextView) findViewById(R.id.statusText);
        mPB = (ProgressBar) findViewById(R.id.progressBar);
        mPauseButton = (Button) findViewById(R.id.pauseButton);

        mPauseButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Presses made before the service connects are ignored.
                if (mRemoteService == null)
                    return;
                if (mStatePaused)
                    mRemoteService.requestContinueDownload();
                else
                    mRemoteService.requestPauseDownload();
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Finishes even when not yet connected, in which case nothing is aborted.
                if (mRemoteService != null)
                    mRemoteService.requestAbortDownload();
                finish();
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Null when onCreate finished early because the resources already exist.
        if (mDownloaderClientStub != null)
            mDownloaderClientStub.connect(this);
    }

    @Override
    protected void onStop()
    {
        if (mDownloaderClientStub != null)
            mDownloaderClientStub.disconnect(this);
        super.onStop();
    }

    public void onServiceConnected(Messenger m)
    {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registers the stub's messenger so that the service sends its state and progress
        // callbacks to this activity.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    public void onDownloadStateChanged(int newState)
    {
        if (newState == IDownloaderClient.STATE_COMPLETED)
        {
            finish();
            return;
        }
        mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        // The unlicensed failure is grouped with a requested pause, so the button offers Resume in
        // both cases.
        mStatePaused = (newState == IDownloaderClient.STATE_PAUSED_BY_REQUEST
                || newState == IDownloaderClient.STATE_FAILED_UNLICENSED);
        mPauseButton.setText(mStatePaused ? R.string.text_button_resume : R.string.text_button_pause);
    }

    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        // Shifting right by 8 divides both byte counts by 256, so long totals fit in an int
        // without changing their ratio. For example, 600,000,000 bytes becomes a maximum of
        // 2,343,750.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
    }
}
