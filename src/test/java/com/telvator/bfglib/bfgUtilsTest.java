/*
 * Checks the bfgUtils helpers on a game brought up by RunningGame. The areas covered are URL
 * keyword filling from settings, settings round-tripped through SharedPreferences, image lookup
 * that prefers a package-folder file (or its WebP twin) over the zip entry, screen resolution
 * classes and whole-entry zip reads. Each test starts the game itself and tearDown finishes it, so
 * no test relies on state another one left behind.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.telvator.brinkofconsciousness.RunningGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/** The rules of bfgUtils the library rests on, on a running game. */
@RunWith(RobolectricTestRunner.class)
public class bfgUtilsTest
{
	// 5x3 PNG and 3x2 lossless WebP
	private static final String PNG_5x3 = "iVBORw0KGgoAAAANSUhEUgAAAAUAAAADCAYAAABbNsX4AAAAEUlEQVR42mNgYPj/HxMTKwgAj9kd43vouzEAAAAASUVORK5CYII=";
	/**
	 * Both fixtures are decoded with java.util.Base64 before being written as files, so they must
	 * stay valid base64; the tests read back only width and height.
	 */
	private static final String WEBP_3x2 = "UklGRhwAAABXRUJQVlA4TA8AAAAvAkAAAAcQ/Y/+ByKi/wEA";

	/**
	 * Runs after every test, including a failing one, so the game and its server never carry over
	 * into the next test.
	 */
	@After
	public void tearDown()
	{
		RunningGame.finish();
	}

	@Test
	public void urlKeywordsAreFilledFromSettingsAndApp() throws Exception
	{
		RunningGame.start();
		// Startup runs in the background; waitFor polls until the server has logged a startup.php
		// request, so the library is up before its settings are changed and URLs are built.
		assertTrue(RunningGame.waitFor(() -> RunningGame.server.requests.stream().anyMatch(r -> r.contains("/3/startup.php"))));
		// without server_domain: the scheme and domain bfgConsts names
		bfgSettings.set("server_domain", "");
		assertEquals("https://mobileservices.gamehost.example/stats.php", bfgUtils.replaceURLKeywords(bfgConsts.BFGCONST_STATS_SERVER));

		// Points the later URLs at the test server and fixes the UDID, so the expected query text
		// can be written out exactly.
		bfgSettings.set("server_domain", RunningGame.server.url());
		bfgSettings.set("bfgUDID", "udid-1");
		// VAR_PACKAGE_VER is replaced by hand with 0 first; replaceURLKeywords fills in every
		// other keyword.
		String url = bfgUtils.replaceURLKeywords(bfgConsts.BFGCONST_STARTUP_SERVER.replace("VAR_PACKAGE_VER", "0"));
		// Only a prefix, a middle run and a suffix are asserted rather than the whole string; the
		// first argument puts the full URL into any failure message.
		assertTrue(url, url.startsWith(RunningGame.server.url() + "/3/startup.php?bfglib=04010000&"));
		assertTrue(url, url.contains("&language=en&id=com.telvator.doriangraygoogfull&bfgudid=udid-1&resolution=480&"));
		assertTrue(url, url.endsWith("&app_store=google&webp=1"));
		// Appending VAR_TIMESTAMP_PST checks that the timestamp keyword is also replaced, so no
		// VAR_ placeholder survives.
		url = bfgUtils.replaceURLKeywords(bfgConsts.BFGCONST_UDID_SERVER + "&t=" + bfgConsts.VAR_TIMESTAMP_PST);
		assertFalse(url, url.contains("VAR_"));
		// The app title is percent-encoded: each space becomes %20 and the colon becomes %3A.
		assertTrue(url, url.contains("&title=Brink%20of%20Consciousness%3A%20Dorian%20Gray%20Syndrome&"));

		// The suffix is the package name after its last dot (com.telvator.doriangraygoogfull gives
		// doriangraygoogfull), the UDID is the one set above, and the source type is the second
		// argument.
		assertEquals("http://x/?id=doriangraygoogfull&u=udid-1&src=fs",
			bfgUtils.replace_U1LINK_Keywords("http://x/?id=BFGLIBBUNDLEIDSUFFIX&u=BFGLIBUDID&src=BFGLIBSOURCETYPE", "fs"));
	}

	@Test
	public void settingsSurviveARoundTripThroughPrefs() throws Exception
	{
		RunningGame.start();
		// Nested tables, a vector, a boolean and a long are stored, so the round trip must keep
		// their types and not just their text.
		Hashtable<String, Object> inner = new Hashtable<String, Object>();
		inner.put("en", "Hello");
		Hashtable<String, Object> nested = new Hashtable<String, Object>();
		nested.put("inner", inner);
		nested.put("count", 3);
		Vector<String> list = new Vector<String>();
		list.add("bfg");
		list.add("other");
		bfgSettings.set("nested", nested);
		bfgSettings.set("list", list);
		bfgSettings.set("flag", Boolean.TRUE);
		bfgSettings.set("when", 1234567890123L);
		// write stores the whole settings table in the bfglib_settings preferences, including
		// server_domain set during startup.
		bfgSettings.write();

		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE);
		// server_domain is kept as a plain string, readable with getString.
		assertEquals(RunningGame.server.url(), prefs.getString("server_domain", null));

		// readFromPrefs rebuilds typed values; the last argument is the fallback, and the null
		// cases below show it is returned when nothing is stored.
		Hashtable<String, Object> read = bfgUtils.readFromPrefs(context, "bfglib_settings", new Hashtable<String, Object>());
		assertEquals(nested, read.get("nested"));
		assertEquals(list, read.get("list"));
		assertEquals(Boolean.TRUE, read.get("flag"));
		assertEquals(1234567890123L, read.get("when"));
		// This test never set app_store; finding it shows that write saved the whole table and not
		// only the keys set here.
		assertEquals("google", read.get("app_store"));

		// a table of its own, and nothing stored gives null
		bfgUtils.writeToPrefs(context, "promoJSON", nested);
		assertEquals(nested, bfgUtils.readFromPrefs(context, "promoJSON", null));
		assertNull(bfgUtils.readFromPrefs(context, "nothing_stored", null));

		// numeric strings, and removing a setting
		bfgSettings.set("rate", "1.5");
		bfgSettings.set("since", "1234567890123");
		// String values are parsed on read: "1.5" as a double, and the 13-digit string as a long
		// beyond int range; the second argument is the fallback.
		assertEquals(1.5, bfgSettings.getDouble("rate", 0), 0);
		assertEquals(1234567890123L, bfgSettings.getLong("since", 0));
		// Setting null removes the key, so get returns null.
		bfgSettings.set("flag", null);
		assertNull(bfgSettings.get("flag"));
	}

	@Test
	public void packageFileOrItsWebpTwinWinsOverTheZipCopy() throws Exception
	{
		RunningGame.start();
		ZipLoaderVM zip = bfgAdManager.sharedInstance().defaultPackage_zipFile;
		File dir = new File(bfgAdManager.sharedInstance().getPackagePath());
		// On a fresh device the package folder may not exist yet, so it is created before any
		// files are written into it.
		dir.mkdirs();
		String path = dir.getPath();

		// With nothing in the package folder, the image comes from the default package zip, whose
		// placeholder is 120 pixels wide.
		Bitmap fromZip = bfgUtils.loadImageFromZipFile(zip, "placeholder.png", 1.0f, path);
		assertEquals(120, fromZip.getWidth());

		// A same-named file in the package folder then takes precedence over the zip entry.
		Files.write(new File(dir, "placeholder.png").toPath(), Base64.getDecoder().decode(PNG_5x3));
		Bitmap fromPackage = bfgUtils.loadImageFromZipFile(zip, "placeholder.png", 1.0f, path);
		assertEquals(5, fromPackage.getWidth());
		assertEquals(3, fromPackage.getHeight());

		// Only banner.webp exists, yet a request for banner.png finds it through the shared base
		// name.
		Files.write(new File(dir, "banner.webp").toPath(), Base64.getDecoder().decode(WEBP_3x2));
		Bitmap fromWebp = bfgUtils.loadImageFromZipFile(zip, "banner.png", 1.0f, path);
		assertEquals(3, fromWebp.getWidth());
		assertEquals(2, fromWebp.getHeight());

		// A name found in neither place gives null, and so does a null zip passed to the
		// two-argument overload.
		assertNull(bfgUtils.loadImageFromZipFile(zip, "missing.png", 1.0f, path));
		assertNull(bfgUtils.loadImageFromZipFile(null, "placeholder.png"));
	}

	@Test
	public void resolutionTypeFollowsTheSmallerScreenSide() throws Exception
	{
		RunningGame.start();
		String[] qualifiers = { "w599dp-h1024dp-mdpi", "w1024dp-h600dp-mdpi", "w719dp-h1280dp-mdpi", "w720dp-h1280dp-mdpi", "w800dp-h1280dp-mdpi" };
		// The type follows the smaller side in dp: 599 gives 0, 600 and 719 give 1, 720 gives 2
		// and 800 gives 3.
		int[] types = { 0, 1, 1, 2, 3 };
		for (int i = 0; i < qualifiers.length; i++) {
			RuntimeEnvironment.setQualifiers(qualifiers[i]);
			assertEquals(qualifiers[i], types[i], bfgUtils.sharedInstance().getScreenResolutionType());
		}
		// The loop leaves the 800dp screen in place, which is type 3, so a minimum of 3 holds and
		// 4 does not.
		assertTrue(bfgUtils.hasMinimumResolution(3));
		assertFalse(bfgUtils.hasMinimumResolution(4));
	}

	@Test
	public void zipEntryIsReadWhole() throws Exception
	{
		RunningGame.start();
		// fullPathFromBundle locates the bundled zip; fileAddress returns the whole entry,
		// compared byte for byte with the source file it was packed from.
		ZipLoaderVM zip = ZipLoaderVM.initFromZipFile(bfgUtils.fullPathFromBundle("bfgpromodashboard_resources.zip"));
		byte[] expected = Files.readAllBytes(Paths.get("src/main/zips/bfgpromodashboard_resources/bfgpromodashboard.bfgstrings"));
		assertArrayEquals(expected, zip.fileAddress("bfgpromodashboard.bfgstrings"));
		assertNull(zip.fileAddress("missing.txt"));
		// bfgStrings resolves a "zip/key" name from the same bundled resources.
		assertEquals("OK", bfgStrings.stringFromKey("bfgpromodashboard/ok"));

		// a bundle zip written as a stream: sizes only after each entry's data
		File apk = new File(RunningGame.webRoot, "streamed.apk");
		// The apk's assets hold streamed.zip, which in turn holds a.txt; bfgPackagesTest.zip
		// builds both archives.
		Files.write(apk.toPath(), bfgPackagesTest.zip("assets/streamed.zip", bfgPackagesTest.zip("a.txt", "streamed")));
		// A fresh AssetManager is pointed at that apk through the hidden addAssetPath, and a
		// ContextWrapper hands it to bfgManager, so initFromZipFile reads from these assets.
		AssetManager assets = ReflectionHelpers.callConstructor(AssetManager.class);
		ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
		bfgManager.setBaseContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			public AssetManager getAssets() { return assets; }
		});
		try {
			assertEquals("streamed", ZipLoaderVM.initFromZipFile("streamed.zip").fileAsText("a.txt"));
		}
		finally {
			// The base context is reset in finally, so later tests never read the test apk.
			bfgManager.setBaseContext(null);
		}
	}
}
