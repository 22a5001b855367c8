/*
 * Tests the content package pipeline against files placed in RunningGame's web root. The startup
 * settings name an ads zip, which is downloaded and unzipped into the .ads folder of the external
 * cache; stale files and the archive are removed, and a .webp is decoded when asked for by its
 * .png name. Other cases cover a consumer without a bundled default, a blocked download path, a
 * delta package lacking an image its rules name, and bfgZip alone. The static helpers are shared
 * with bfgAdsTest.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.telvator.brinkofconsciousness.RunningGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Content packages named by the startup settings: downloaded, unzipped, checked, cleaned up. */
@RunWith(RobolectricTestRunner.class)
public class bfgPackagesTest
{
	/** A 2x2 lossless WebP made with libwebp: red, green / blue, white. */
	static final byte[] WEBP = Base64.getDecoder().decode("UklGRiwAAABXRUJQVlA4TB8AAAAvAUAAAB8gEEjeHzqN+RcQFPwf3fxHZA/gBgwR/Q8BAA==");

	public int mUpdates;

	public void adsUpdated(NSNotification notification)
	{
		mUpdates++;
	}

	@After
	public void tearDown()
	{
		RunningGame.finish();
	}

	/** A zip of name/content pairs (String or byte[] contents), as the server sends packages. */
	static byte[] zip(Object... entries) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		// Arguments alternate name and content, so their count must be even; strings are written
		// as UTF-8.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
		}
		out.close();
		return bytes.toByteArray();
	}

	/** Rules with one ad, and one whose dates are over. */
	static String adsJson(String image, String url)
	{
		// Both ads share the image and URL, and the display times of 1 keep the cycle short; ad2's
		// end date lies in the past, so only ad1 should be shown.
		return "{\"display_length\":1,\"time_between_ads\":1,\"ads\":{\"ad1\":{\"identifier\":\"com.bfg.ad1\",\"type\":\"bfg\","
			+ "\"appstore_url\":\"" + url + "\",\"images\":{\"en\":\"" + image + "\"}},"
			+ "\"ad2\":{\"identifier\":\"com.bfg.ad2\",\"type\":\"bfg\",\"end_datetime\":\"2013-01-31 23:59:59\","
			+ "\"appstore_url\":\"" + url + "\",\"images\":{\"en\":\"" + image + "\"}}}}";
	}

	static void put(String path, byte[] data) throws Exception
	{
		File file = new File(RunningGame.webRoot, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	@Test
	public void adPackageOfTheStartupSettingsIsAppliedAndItsWebpImageDecoded() throws Exception
	{
		Context context = RunningGame.device();
		// The startup reply names the ads package by URL on the same test server.
		put("3/startup.php", ("{\"ad_url\":\"" + RunningGame.server.url() + "/ads/package.php?id=7\"}").getBytes());
		put("ads/package.php", zip("ads.json", adsJson("banner.png", "market://details?id=x"), "banner.webp", WEBP));
		// a file left by an older package
		File folder = new File(context.getExternalCacheDir(), ".ads");
		folder.mkdirs();
		Files.write(new File(folder, "old_banner.png").toPath(), new byte[] {1});
		// Set up here because the observer must be registered before launch to catch the first
		// update.
		NSNotificationCenter.initialize();
		NSNotificationCenter.defaultCenter().addObserver(this, "adsUpdated", bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED, null);

		RunningGame.launch();

		assertTrue(RunningGame.waitFor(() -> mUpdates == 1));
		assertEquals(folder.getAbsolutePath(), bfgAdManager.sharedInstance().getPackagePath());
		assertTrue(new File(folder, "ads.json").exists());
		assertTrue(new File(folder, "banner.webp").exists());
		assertFalse(new File(folder, "old_banner.png").exists());
		assertFalse(new File(folder, "package.zip").exists());

		// the ad's image is asked for as .png and comes from the .webp twin
		Bitmap image = bfgAdManager.sharedInstance().loadImage("banner.png");
		assertEquals(2, image.getWidth());
		assertEquals(2, image.getHeight());
		assertEquals(0xFFFF0000, image.getPixel(0, 0));
		assertEquals(0xFF00FF00, image.getPixel(1, 0));
		assertEquals(0xFF0000FF, image.getPixel(0, 1));
	}

	@Test
	public void packageMissingAnActiveFileAsksForTheFullPackage() throws Exception
	{
		RunningGame.start();
		// no bundled package to fall back on
		bfgPackageConsumer bare = new bfgPackageConsumer();
		// With no default zip, a missing JSON file yields null instead of a fallback.
		bare.defaultPackage_zipFile = null;
		assertNull(bare.loadJSONUseDefaultOnException("none.json"));

		// a package whose file can't be made is dropped, and the queue goes on
		File blocked = new File(bfgAdManager.sharedInstance().getPackagePath(), "package.zip");
		// A folder at the archive's path keeps the download from being written, so the package
		// must be dropped for the queue to empty.
		blocked.mkdirs();
		bfgPackageManager.sharedInstance().addPackage(RunningGame.server.url() + "/ads/delta.php?id=7", bfgAdManager.sharedInstance());
		assertTrue(RunningGame.waitFor(() -> bfgPackageManager.sharedInstance().getpackages().isEmpty()));
		blocked.delete();

		put("ads/delta.php", zip("ads.json", adsJson("new_banner.png", "market://details?id=x")));

		// id=8 is served the delta zip, whose rules name new_banner.png, which the zip lacks.
		bfgPackageManager.sharedInstance().addPackage(RunningGame.server.url() + "/ads/delta.php?id=8", bfgAdManager.sharedInstance());

		// asked again in full until its retries run out
		assertTrue(RunningGame.waitFor(() -> bfgPackageManager.sharedInstance().getpackages().isEmpty()));
		assertTrue(RunningGame.server.requests.contains("GET /ads/delta.php?id=8&full_package=true"));
	}

	@Test
	public void zipOpensOnlyItsOwnArchiveAndMakesMissingFolders() throws Exception
	{
		RunningGame.device();
		File file = new File(RunningGame.webRoot, "p.zip");
		Files.write(file.toPath(), zip("sub/a.txt", "A"));
		bfgZip archive = new bfgZip();
		// Opening, closing and reopening checks that a closed archive can be opened again, and a
		// missing path returns false in between.
		assertTrue(archive.zipOpenFile(file.getPath()));
		archive.zipCloseFile();
		assertFalse(archive.zipOpenFile(file.getPath() + ".missing"));
		assertTrue(archive.zipOpenFile(file.getPath()));
		File out = new File(RunningGame.webRoot, "out");
		// sub/a.txt needs a sub folder that out lacks, so unzipping must create it.
		assertTrue(archive.unzipFileTo(out.getPath(), true));
		assertTrue(new File(out, "sub/a.txt").exists());
	}
}
