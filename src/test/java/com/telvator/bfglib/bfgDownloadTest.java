package com.telvator.bfglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.telvator.brinkofconsciousness.RunningGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Game-data downloads through the bfgDownload API, served by the web-services stand-in (data_url). */
@RunWith(RobolectricTestRunner.class)
public class bfgDownloadTest
{
	private File mServed;
	private String mWatched;
	private final List<String> mReports = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		Context context = RunningGame.device();
		// commit() writes synchronously, so data_url is set before the game launches below.
		context.getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE).edit()
			.putString("data_url", RunningGame.server.url() + "/data").commit();
		// Files put here are what data_url serves for this app's package.
		mServed = new File(RunningGame.webRoot, "data/" + context.getPackageName());
		mServed.mkdirs();
		RunningGame.launch();
		// the game's status callback: what it sees at each status change
		bfgDownload.setDownloadStatusChangeCallback(new Runnable() {
			public void run() {
				// Each report reads "status:size:filename", for example "1:50000:level2.pak".
				mReports.add(bfgDownload.getDownloadStatus(mWatched) + ":" + bfgDownload.getDownloadSize(mWatched) + ":" + bfgDownload.getDownloadFilename(mWatched));
			}
		});
	}

	@After
	public void tearDown()
	{
		bfgDownload.setDownloadStatusChangeCallback(null);
		RunningGame.finish();
	}

	private byte[] serve(String name, int size) throws Exception
	{
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable and different for each size.
		new Random(size).nextBytes(data);
		Files.write(new File(mServed, name).toPath(), data);
		return data;
	}

	/** The game asks for a download; Android then runs the service bfgManager started. */
	private void download(String name, boolean resume)
	{
		mWatched = name;
		assertTrue(bfgDownload.beginDownload(name, name, resume));
		Intent intent;
		// The queue also holds services started at launch, so these are skipped until the download
		// service's intent.
		do // past the services the game started before
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(bfgDownloadService.class.getName()));
		// as Android does: onStartCommand hands the intent to the service's worker thread
		Robolectric.buildIntentService(bfgDownloadService.class, intent).create().get().onStartCommand(intent, 0, 1);
	}

	private boolean reported(String report) throws Exception
	{
		return RunningGame.waitFor(() -> mReports.contains(report));
	}

	@Test
	public void downloadCompletesAndReplacesAnOldPartialFileWhenNotResumed() throws Exception
	{
		byte[] data = serve("level2.pak", 50000);
		File local = new File(bfgDownload.getLocalStoragePath(), "level2.pak");
		// Short content that differs from the served file. A non-resumed download must overwrite
		// it, not append to it or keep it.
		Files.write(local.toPath(), "stale".getBytes());

		download("level2.pak", false);

		// Status 1 with the full 50000 bytes means the download finished.
		assertTrue(reported("1:50000:level2.pak"));
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		// a finished download leaves the list once reported
		assertEquals(bfgDownload.DOWNLOAD_STATUS_UNLISTED, bfgDownload.getDownloadStatus("level2.pak"));
	}

	@Test
	public void resumedDownloadAsksOnlyForTheMissingPart() throws Exception
	{
		byte[] data = serve("music.pak", 30000);
		File local = new File(bfgDownload.getLocalStoragePath(), "music.pak");
		// A byte pattern unlike the random served data proves the first 12000 bytes were kept.
		// Only the remaining 18000 are fetched.
		byte[] kept = new byte[12000];
		Arrays.fill(kept, (byte) 7);
		Files.write(local.toPath(), kept);

		download("music.pak", true);

		assertTrue(reported("1:30000:music.pak"));
		byte[] result = Files.readAllBytes(local.toPath());
		assertEquals(30000, result.length);
		// the first part is the one kept on the device, the rest came from the server (Range)
		assertArrayEquals(kept, Arrays.copyOfRange(result, 0, 12000));
		assertArrayEquals(Arrays.copyOfRange(data, 12000, 30000), Arrays.copyOfRange(result, 12000, 30000));
	}

	@Test
	public void stopRequestEndsTheDownloadAndAMissingFileEndsWithAnError() throws Exception
	{
		// 8 << 20 is 8 MiB, large enough for the stop to arrive mid-download.
		serve("video.pak", 8 << 20);
		download("video.pak", false);
		// Waits up to about 10000 one-millisecond sleeps for the first bytes, so the stop hits a
		// running download.
		for (int i = 0; i < 10000 && bfgDownload.getDownloadSize("video.pak") == 0; i++)
			Thread.sleep(1);
		bfgDownload.stopDownload("video.pak");

		// Status 3 follows a stop. The local file stays shorter than the served one.
		assertTrue(RunningGame.waitFor(() -> mReports.stream().anyMatch(r -> r.startsWith("3:"))));
		assertTrue(new File(bfgDownload.getLocalStoragePath(), "video.pak").length() < 8 << 20);

		// Cleared so the next check sees only the missing file's reports.
		mReports.clear();
		download("missing.pak", false);
		// A file the server lacks ends with status 2 and size 0.
		assertTrue(reported("2:0:missing.pak"));
	}
}
