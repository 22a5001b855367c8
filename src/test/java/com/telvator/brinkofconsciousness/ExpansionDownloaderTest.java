/*
 * Checks how the game handles its expansion obb file and the downloader screen. Without the file,
 * the game starts the downloader screen, which starts a download service and ends on the licensing
 * failure. With the file present, the screen is skipped. The helpers drain Robolectric's queues of
 * started activities and services to find one of a given class, and GameShellTest reuses started.
 */
package com.telvator.brinkofconsciousness;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The expansion-file downloader screen, its service and its alarm. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloaderTest
{
	@After
	public void tearDown()
	{
		RunningGame.finish();
	}

	/**
	 * Drains started activities until one of cls turns up; any others are discarded, so call order
	 * matters.
	 */
	static Intent started(Activity activity, Class<?> cls)
	{
		for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	static Intent startedService()
	{
		// Only the download service is returned; other services started meanwhile are consumed.
		Application app = RuntimeEnvironment.getApplication();
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			if (i.getComponent() != null && i.getComponent().getClassName().equals(DownloadExpantionFileService.class.getName()))
				return i;
		return null;
	}

	@Test
	public void withoutTheFileTheScreenEndsShowingTheUnlicensedFailure() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		Intent intent = started(game, SampleDownloaderActivity.class);
		assertNotNull(intent);

		// Only create runs here, so the screen starts its service before anything binds it.
		ActivityController<SampleDownloaderActivity> screen = Robolectric.buildActivity(SampleDownloaderActivity.class, intent).create();
		Intent start = startedService();
		assertNotNull(start);
		// Android's part: run the started service and hand its binder to whoever binds it
		DownloadExpantionFileService service = Robolectric.buildService(DownloadExpantionFileService.class, start).create().startCommand(0, 1).get();
		// Registering the binder lets the screen's bindService connect to this service instance
		// when it starts.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(start.getComponent(), service.onBind(start));
		screen.start().resume();

		TextView status = (TextView) screen.get().findViewById(com.telvator.doriangraygoogfull.R.id.statusText);
		// Without a licence the download fails; waitFor polls until that status text appears.
		assertTrue(RunningGame.waitFor(() -> status.getText().toString().equals("Download failed because you may not have purchased this app")));
		// The screen stays open after the failure, and its pause button offers Resume.
		assertFalse(screen.get().isFinishing());
		TextView pause = (TextView) screen.get().findViewById(com.telvator.doriangraygoogfull.R.id.pauseButton);
		assertEquals("Resume", pause.getText().toString());
	}

	@Test
	public void pauseAndCancelBeforeTheServiceConnects() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		// Only create runs, so no service is connected, and the buttons must still work.
		SampleDownloaderActivity screen = Robolectric.buildActivity(SampleDownloaderActivity.class, started(game, SampleDownloaderActivity.class)).create().get();
		screen.findViewById(com.telvator.doriangraygoogfull.R.id.pauseButton).performClick();
		screen.findViewById(com.telvator.doriangraygoogfull.R.id.cancelButton).performClick();
		// Cancel finishes the screen even without a connection.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withTheFileTheGameGoesOnWithoutTheScreen() throws Exception
	{
		Application app = (Application) RunningGame.device();
		// The main obb path is external storage, then Android/obb/<package>/main.1.<package>.obb;
		// an empty file is enough to pass the check.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/main.1." + app.getPackageName() + ".obb");
		obb.getParentFile().mkdirs();
		assertTrue(obb.createNewFile());
		MagicEngineActivity game = RunningGame.launch();
		// With the file present, the game starts no downloader.
		assertNull(started(game, SampleDownloaderActivity.class));

		// opened all the same, it returns to the game at once
		SampleDownloaderActivity screen = Robolectric.buildActivity(SampleDownloaderActivity.class).setup().get();
		assertTrue(screen.isFinishing());
		assertNull(startedService());
	}

	@Test
	public void alarmRestartsTheDownloadService() throws Exception
	{
		RunningGame.start();

		// An explicit broadcast to the alarm receiver; idle runs it, and the receiver starts the
		// download service.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), SampleAlarmReceiver.class));
		RunningGame.idle();
		assertNotNull(startedService());
	}
}
