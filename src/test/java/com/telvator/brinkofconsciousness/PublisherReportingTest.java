/*
 * Checks what a reporting session sends to the local stats server. receivedSession() waits for the
 * first POST to /stats.php and URL-decodes its body. It checks the form fields, ending with an
 * eight-hex-digit bfglib value and the stored bfgUDID, and parses the JSON between "&payload=" and
 * "&bfglib=". One test fills a session directly through bfgReporting; the other goes through the
 * engine interface and ends the session by pausing the game.
 */
package com.telvator.brinkofconsciousness;

import static org.junit.Assert.*;

import com.telvator.bfglib.bfgReporting;
import com.telvator.bfglib.bfgSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.Hashtable;

/** Reporting sessions sent to the stats server, and the game's reports. */
@RunWith(RobolectricTestRunner.class)
public class PublisherReportingTest
{
	@After
	public void tearDown()
	{
		RunningGame.finish();
	}

	/** The payload of the first session the stats server received. */
	static JSONObject receivedSession() throws Exception
	{
		// waitFor gives up after 200 rounds and returns false, which fails the assertion before
		// get() could throw on an empty stream.
		assertTrue(RunningGame.waitFor(() -> RunningGame.server.requests.stream().anyMatch(r -> r.startsWith("POST /stats.php"))));
		String post = RunningGame.server.requests.stream().filter(r -> r.startsWith("POST /stats.php")).findFirst().get();
		// A stored request holds the request line, then the body after the first newline. The body
		// is decoded before matching so that the payload's braces and quotes appear as plain text.
		String body = URLDecoder.decode(post.substring(post.indexOf('\n') + 1), "UTF-8");
		assertTrue(body, body.matches("apiKey=.*&payload=\\{.*\\}&bfglib=[0-9a-f]{8}&bfgudid=" + bfgSettings.getString("bfgUDID", "?")));
		// 9 is the length of "&payload=", so the JSON starts right after it.
		return new JSONObject(body.substring(body.indexOf("&payload=") + 9, body.indexOf("&bfglib=")));
	}

	@Test
	public void sessionWithEventsAndDataReachesTheStatsServer() throws Exception
	{
		RunningGame.start();
		bfgReporting reporting = bfgReporting.sharedInstance();
		// The id is put in settings before beginLogSession, and the payload is expected to carry
		// it back.
		bfgSettings.set("session_id", "session-1");
		reporting.beginLogSession();
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("button", "yes");
		reporting.logEvent("ratePrompt_tapped", parameters);
		reporting.logEvent("moregames_shown");
		reporting.logData(14, "start");
		// Two increments on key 25 must give 2.
		reporting.logDataIncrement(25);
		reporting.logDataIncrement(25);
		// logDataAppend keeps both copies of "game.a", while logDataAppendUnique drops the second
		// "game.b".
		reporting.logDataAppend(32, "game.a");
		reporting.logDataAppend(32, "game.a");
		reporting.logDataAppendUnique(30, "game.b");
		reporting.logDataAppendUnique(30, "game.b");
		reporting.endLogSession();

		JSONObject session = receivedSession();
		assertEquals("session-1", session.getString("session_id"));
		JSONArray events = session.getJSONArray("events");
		// Events are read from the end, so the last two must be the two logged here, whatever the
		// session holds before them.
		assertEquals("ratePrompt_tapped", events.getJSONObject(events.length() - 2).getString("name"));
		assertEquals("yes", events.getJSONObject(events.length() - 2).getJSONObject("parameters").getString("button"));
		assertEquals("moregames_shown", events.getJSONObject(events.length() - 1).getString("name"));
		JSONObject data = session.getJSONObject("data");
		assertEquals("start", data.getString("14"));
		assertEquals(2, data.getInt("25"));
		assertEquals("[\"game.a\",\"game.a\"]", data.getJSONArray("32").toString());
		assertEquals("[\"game.b\"]", data.getJSONArray("30").toString());
	}

	@Test
	public void gameReportEndsUpInTheSessionReport() throws Exception
	{
		MagicEngineActivity game = RunningGame.start();
		// The branding is passed first so that the engine is running before the report call.
		PublisherSessionTest.passBranding(game);

		BFGInterface._bfgRep_LevelStart("library");
		// Pausing the game ends the session, which sends it to the stats server.
		RunningGame.controller.pause();	// the player leaves: the session ends

		JSONObject session = receivedSession();
		JSONArray events = session.getJSONArray("events");
		JSONObject event = events.getJSONObject(events.length() - 1);
		assertEquals("LevelStart", event.getString("name"));
		assertEquals("library", event.getJSONObject("parameters").getString("level"));
		assertEquals("FAS", session.getJSONObject("data").getString("33"));
	}
}
