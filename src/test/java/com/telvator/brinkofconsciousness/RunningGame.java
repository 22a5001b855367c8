package com.telvator.brinkofconsciousness;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.telvator.bfglib.bfgManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import webservices.LocalWebServices;

/**
 * The game as its user starts it: a device with mounted storage and Wi-Fi, the
 * web-services stand-in serving a fresh folder (server_domain points at it), and
 * MagicEngineActivity launched through the launcher intent of the manifest.
 */
public class RunningGame
{
	public static LocalWebServices server;
	public static File webRoot;
	public static ActivityController<MagicEngineActivity> controller;

	/** Prepares the device and the server; call launch() after filling webRoot. */
	public static Context device() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Mounted storage makes the external paths (Pictures, obb) available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setOnline(true);
		// A fresh folder on every call, so files from another run are never served.
		webRoot = Files.createTempDirectory("web").toFile();
		server = new LocalWebServices(webRoot);
		// commit() writes synchronously, so the game reads this domain from its very first start.
		context.getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE).edit()
			.putString("server_domain", server.url()).commit();
		return context;
	}

	@SuppressWarnings("unchecked")
	public static MagicEngineActivity launch() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's launcher intent picks the activity, just as the launcher would.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<MagicEngineActivity> cls = (Class<MagicEngineActivity>) Class.forName(intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(cls, intent);
		controller.setup();
		// Runs the main-thread work that setup posted.
		idle();
		return controller.get();
	}

	/** device() and launch() together, for tests that need nothing served. */
	public static MagicEngineActivity start() throws Exception
	{
		device();
		return launch();
	}

	/** Wi-Fi connected or not; the mobile network is always down. */
	public static void setOnline(boolean online)
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, state);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		// Sets the names that getTypeName reports.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		// Cleared first so no network from an earlier call remains.
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// Offline means no active network at all, not a disconnected active one.
		shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
	}

	/** Runs the main looper until the condition holds (background tasks get up to 10 s). */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// 200 rounds of 50 ms is about 10 s; the condition is checked after each idle.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean())
				return true;
			// A real sleep lets background threads progress, while the main looper runs only in
			// idle().
			Thread.sleep(50);
		}
		return false;
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Ends the game as Android would (pause, stop, destroy) and stops the server,
	 * then clears what static state the game keeps, so the next test starts clean.
	 */
	public static void finish()
	{
		try {
			// Skipped when no launch built a controller or the activity is already destroyed.
			if (controller != null && !controller.get().isDestroyed())
				controller.pause().stop().destroy();
		}
		finally {
			// In finally so the static state is cleared even when the lifecycle throws.
			controller = null;
			if (bfgManager.sharedInstance() != null)
				bfgManager.destroy(); // a launch that failed half-way
			set(BFGInterface.class, "instance", null);
			set(BFGInterface.class, "adController", null);
			set(GameEngineInterface.class, "mDialog", null);
			java.util.Timer timer = ReflectionHelpers.getStaticField(GameEngineInterface.class, "mActivityTimer");
			if (timer != null)
				timer.cancel(); // its spinner belongs to this game
			set(GameEngineInterface.class, "dialogLoading", null);
			// Resets the keep-screen-on count so the next game starts from zero.
			GameEngineInterface.num_KeepScreenOn_calls = 0;
			if (server != null)
				server.stop();
			server = null;
		}
	}

	/**
	 * Sets a static field, since the receiver is null. A missing field throws
	 * IllegalStateException instead of leaving old state behind.
	 */
	private static void set(Class<?> cls, String field, Object value)
	{
		try {
			Field f = cls.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
