/*
 * Checks the game's Android shell: the activity hosting the GL view, the static
 * GameEngineInterface calls the engine makes, input forwarding and the lifecycle. Engine calls
 * appear as log messages under the tag MagicEngine, so engineGot and count search ShadowLog to
 * learn what reached the engine and how often. Most tests start the game through RunningGame, call
 * into the shell, idle the main looper and then inspect dialogs, views or the log.
 */
package com.telvator.brinkofconsciousness;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

/** The game shell, started through its launcher intent, and the engine's calls. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest
{
	@After
	public void tearDown()
	{
		RunningGame.finish();
	}

	static boolean engineGot(String text)
	{
		// An exact match on the whole message, arguments included.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MagicEngine"))
			if (item.msg.equals(text))
				return true;
		return false;
	}

	static int count(String text)
	{
		// A prefix match, so count("nativeInit") also counts any message that merely starts with
		// it.
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MagicEngine"))
			if (item.msg.startsWith(text))
				n++;
		return n;
	}

	static boolean waitForEngine(String text) throws InterruptedException
	{
		// Polls until the message appears, for calls that reach the engine off the main thread.
		return RunningGame.waitFor(() -> engineGot(text));
	}

	@Test
	public void launchStartsTheEngineAndTheLicenceCheckRefuses() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();

		// The activity registers itself as appActivity, and the GL view is the first child of the
		// content view.
		assertSame(game, GameEngineInterface.appActivity);
		assertSame(game.mGLView, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(engineGot("nativeInitActivity Brink of Consciousness: Dorian Gray Syndrome 1.0"));
		assertTrue(engineGot("nativeDoResume"));
		// The licence check answers in the background; its refusal shows a dialog whose positive
		// button reads "Close game".
		assertTrue(RunningGame.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Licence Error.", shadowOf(dialog).getTitle().toString());
		assertEquals("Close game", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void spinnerShowsAndHidesAfterFiveSeconds() throws Exception
	{
		RunningGame.start();

		// The spinner is shown through the main thread, hence the idle before the latest dialog is
		// read.
		GameEngineInterface._iosShowActivity(true);
		RunningGame.idle();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog);
		assertTrue(spinner.isShowing());
		// The spinner hides on its own, with no hide call.
		assertTrue(RunningGame.waitFor(() -> !spinner.isShowing()));
	}

	@Test
	public void savePictureThatCannotBeCopiedShowsTheError() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();

		// not a file: the engine is asked to copy it out of its archive, and can't
		assertFalse(GameEngineInterface._iosSaveImgToCameraRoll("pictures/none.png"));
		// The copy target keeps the file name under /sdcard/Pictures.
		assertTrue(engineGot("nativeCreateCopyFileFromArch pictures/none.png /sdcard/Pictures/none.png false"));
		RunningGame.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The failure dialog uses the platform's alert title.
		assertEquals(game.getString(android.R.string.dialog_alert_title), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void appVersionIsTheManifestVersion() throws Exception
	{
		RunningGame.start();
		// The version returned is the manifest's version name.
		assertEquals("1.0", GameEngineInterface._iosGetAppVer());
	}

	@Test
	public void restoreProgressDialogShowsUntilFinished() throws Exception
	{
		RunningGame.start();

		GameEngineInterface._startRestoreProgress();
		RunningGame.idle();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please wait", shadowOf(dialog).getTitle().toString());
		// The restore dialog cannot be cancelled, and progress updates keep it open until finish
		// is called.
		assertFalse(shadowOf(dialog).isCancelable());
		GameEngineInterface._restoreProgress(0.5f);
		RunningGame.idle();
		assertTrue(dialog.isShowing());
		GameEngineInterface._finishRestoreProgress();
		RunningGame.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void virtualKeyboardTogglesAndDeleteReachesTheEngine() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Hiding while already hidden changes nothing; show and hide then toggle the soft input.
		GameEngineInterface.showVirtualKeyboard(false);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		GameEngineInterface.showVirtualKeyboard(true);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		GameEngineInterface.showVirtualKeyboard(false);
		assertFalse(shadowOf(imm).isSoftInputVisible());

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// DEL is not sent as a key down; the shell sends nativeRemoveLastChar in its place.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertTrue(engineGot("nativeOnKeyDown " + KeyEvent.KEYCODE_A));
		assertTrue(engineGot("nativeOnKeyUp " + KeyEvent.KEYCODE_A));
		assertTrue(engineGot("nativeRemoveLastChar"));
		assertFalse(engineGot("nativeOnKeyDown " + KeyEvent.KEYCODE_DEL));
	}

	@Test
	public void keepScreenOnCountsNestedRequests() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();

		// Requests are counted: two trues need two falses before the flag clears, so the first
		// false leaves the screen on.
		GameEngineInterface.setKeepScreenOn(true);
		GameEngineInterface.setKeepScreenOn(true);
		RunningGame.idle();
		assertTrue(game.mGLView.getKeepScreenOn());
		GameEngineInterface.setKeepScreenOn(false);
		RunningGame.idle();
		assertTrue(game.mGLView.getKeepScreenOn());
		GameEngineInterface.setKeepScreenOn(false);
		RunningGame.idle();
		assertFalse(game.mGLView.getKeepScreenOn());
	}

	@Test
	public void expansionLocationAndDownloaderScreenFollowTheEngine() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		ExpansionDownloaderTest.started(game, SampleDownloaderActivity.class);
		ShadowLog.clear();

		GameEngineInterface.setExpantionStorageLocation();
		String pkg = game.getPackageName();
		assertTrue(engineGot("nativeSetExpatsionLocation " + Environment.getExternalStorageDirectory() + "/Android/obb/" + pkg + "/main.1." + pkg + ".obb"));
		GameEngineInterface.startDownloadActivity();
		assertNotNull(ExpansionDownloaderTest.started(game, SampleDownloaderActivity.class));
	}

	@Test
	public void rendererInitialisesTheEngineOnceThenResizesAndRenders() throws Exception
	{
		GameGLSurfaceView.GameRenderer renderer = new GameGLSurfaceView.GameRenderer();
		// as Android's GL thread does: the surface may be created again (e.g. after a pause)
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);

		// Two surface creations still initialise once; no activity runs here, so nothing else
		// matches the nativeInit prefix.
		assertEquals(1, count("nativeInit"));
		assertTrue(engineGot("nativeResize 800 480"));
		assertTrue(engineGot("nativeRender"));
	}

	@Test
	public void publisherNotificationsResumeTheEngineInOrder() throws Exception
	{
		RunningGame.start();

		// An "application resumed" notification asks the engine to resume without reinitialising.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null), 0);
		RunningGame.idle();
		assertTrue(engineGot("nativeNeedResume true"));
		assertFalse(engineGot("nativeNeedInitialize"));

		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null), 0);
		// The main-menu notification queues event 107511; the test event pushed afterwards must
		// reach the engine later, so the log shows both in push order.
		GameGLSurfaceView.mEventList.pushLogicEvent(109217);
		assertTrue(waitForEngine("nativeInsertEvent 109217"));
		// The main-menu notification also asks for a resume, making two in all.
		assertEquals(2, count("nativeNeedResume true"));
		assertEquals(Arrays.asList("nativeInsertEvent 107511", "nativeInsertEvent 109217"), ShadowLog.getLogsForTag("MagicEngine")
			.stream().map(i -> i.msg).filter(m -> m.startsWith("nativeInsertEvent")).collect(Collectors.toList()));
	}

	static MotionEvent touch(int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, and the last argument is meta state 0.
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	@Test
	public void oneFingerMovesUnderTenPixelsAreNotSent() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();

		game.mGLView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// A move is sent only when it lies more than 10 pixels from the down point: (106,108) is
		// exactly 10 away, sqrt(36+64), and is dropped, while (107,108) is about 10.6 away and is
		// sent.
		game.mGLView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 106, 108));
		game.mGLView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 107, 108));
		game.mGLView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 101, 101));
		game.mGLView.onTouchEvent(touch(MotionEvent.ACTION_UP, 101, 101));
		assertTrue(waitForEngine("nativeOnTouchUp 101 101"));
		assertTrue(engineGot("nativeOnTouchDown 100 100"));
		assertFalse(engineGot("nativeOnTouchMove 106 108"));
		// once past the threshold every move is sent
		assertTrue(engineGot("nativeOnTouchMove 107 108"));
		assertTrue(engineGot("nativeOnTouchMove 101 101"));
	}

	@Test
	public void severalFingersSendIdsAndCoordinates() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Pointer ids 3 and 4 at (10,20) and (110,120) keep ids and coordinates
			// distinguishable in the log.
			ids[i].id = i + 3;
			xy[i] = new MotionEvent.PointerCoords();
			xy[i].x = 10 + i * 100;
			xy[i].y = 20 + i * 100;
		}
		long t = SystemClock.uptimeMillis();
		// Index 1 shifted into the action marks the second pointer as the one going down.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		game.mGLView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0));
		game.mGLView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0));
		game.mGLView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0));
		// POINTER_UP carries index 0, so pointer id 3 is lifted; down and up send only the acting
		// pointer, while a move sends every pointer.
		assertTrue(waitForEngine("nativeOnMTouchUp [3] [10,20]"));
		assertTrue(engineGot("nativeOnMTouchDown [4] [110,120]"));
		assertTrue(engineGot("nativeOnMTouchMove [3,4] [10,20,110,120]"));
	}

	@Test
	public void pauseResumeAndDestroyReachTheEngineAndTheSession() throws Exception
	{
		RunningGame.start();
		// start resumes the engine once.
		assertEquals(1, count("nativeDoResume"));

		RunningGame.controller.pause();
		assertEquals(1, count("nativeDoPause"));
		RunningGame.controller.resume();
		assertEquals(2, count("nativeDoResume"));
		assertNotNull(bfgManager.sharedInstance());
		// finish pauses before destroying, and the destroy ends the bfgManager session.
		RunningGame.finish();
		assertEquals(2, count("nativeDoPause"));
		assertNull(bfgManager.sharedInstance());
	}

	@Test
	public void noConnectionMessageClosesOnOk() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		// With the device offline, the terms call starts a message activity instead.
		RunningGame.setOnline(false);

		BFGInterface._bfgShowTerms();
		Intent intent = null;
		// The last MessageActivity started is the one kept.
		for (Intent i = shadowOf(game).getNextStartedActivity(); i != null; i = shadowOf(game).getNextStartedActivity())
			if (i.getComponent().getClassName().equals(MessageActivity.class.getName()))
				intent = i;
		assertNotNull(intent);
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No connection to Internet.", shadowOf(dialog).getMessage().toString());
		assertFalse(message.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RunningGame.idle();
		// OK on the dialog finishes the message activity.
		assertTrue(message.isFinishing());
	}
}
