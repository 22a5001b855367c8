/*
 * Drives a full start of the game under Robolectric and prints what the player would end up
 * seeing. start() first prepares the device through RunningGame, then copies the stubs/web tree
 * into RunningGame.webRoot so that the local server answers from it. It launches the activity and
 * waits until a request for /3/startup.php arrives. It then prints any alert dialog that is
 * showing, drains the activities the game asked to start and builds the first of them as the front
 * one. Finally it dumps that activity's visible texts, the first line of each server request and
 * the MagicEngine log, and tearDown() ends the game.
 */
package com.telvator.brinkofconsciousness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The README's start: the web-services stand-in serves stubs/web, the game is launched through
 * its launcher intent, runs a few seconds, and what the screen shows is printed.
 * Run with: mvn test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart
{
	@After
	public void tearDown()
	{
		RunningGame.finish();
	}

	@Test
	public void start() throws Exception
	{
		// device() has to run before the copy, because it creates the fresh temporary webRoot and
		// the server that serves it.
		RunningGame.device();
		Path web = new File("stubs/web").toPath();
		try (Stream<Path> files = Files.walk(web)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Files.walk visits each directory before its contents, so parent folders exist
				// before the files in them are copied. For web itself the relative path is empty,
				// so `to` is webRoot, which already exists.
				Path to = RunningGame.webRoot.toPath().resolve(web.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Activity game = RunningGame.launch();
		// The result of waitFor is ignored: after its 200 rounds it returns false, and the
		// printout follows either way.
		RunningGame.waitFor(() -> RunningGame.server.requests.stream().anyMatch(r -> r.contains("/3/startup.php")));

		System.out.println("== Brink of Consciousness: what the screen shows ==");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog is null when no dialog was ever built, and a dismissed dialog is
		// skipped by the isShowing check.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog over " + game.getClass().getSimpleName() + ": " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			System.out.println("Dialog button: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		}
		// the activities the game opened, latest first; Android brings the latest to the front
		Application app = RuntimeEnvironment.getApplication();
		Intent front = null;
		// Each getNextStartedActivity call removes the intent it returns, so this loop empties the
		// queue and only the first intent popped is kept as the front.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			System.out.println("Opened over the game: " + (i.getComponent() != null ? i.getComponent().getClassName() : i));
			if (front == null)
				front = i;
		}
		Activity top = game;
		if (front != null && front.getComponent() != null)
			top = Robolectric.buildActivity(Class.forName(front.getComponent().getClassName()).asSubclass(Activity.class), front).setup().get();
		RunningGame.idle();
		System.out.println("Foreground activity: " + top.getClass().getName());
		printTexts(top.getWindow().getDecorView(), "Text: ");
		System.out.println("Web services asked for:");
		for (String r : RunningGame.server.requests)
			System.out.println("  " + r.split("\n")[0]);
		System.out.println("Engine calls:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MagicEngine"))
			System.out.println("  " + item.msg);
	}

	/**
	 * Walks the view tree depth-first and prints every shown TextView with non-empty text. Buttons
	 * are TextViews, so their labels print too.
	 */
	private static void printTexts(View view, String prefix)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println(prefix + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), prefix);
	}
}
