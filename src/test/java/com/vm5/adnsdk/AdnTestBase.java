/*
 * Base for the ad SDK tests. Subclasses share the static server address, from which request URLs
 * and landing-link assertions are built, and call await with conditions over their listeners or
 * views. sent reads the server's log for one path as a JSON array, and tracked filters the track
 * log by event code and creative id.
 */
package com.vm5.adnsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Starts the stand-in server, hosts the SDK in a support FragmentActivity, and drops the SDK's singletons after each test. */
abstract class AdnTestBase {
	/**
	 * Base URL returned by StandInServer.start, set once per class and read by subclasses to build
	 * or check URLs.
	 */
	static String server;
	FragmentActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = standin.StandInServer.start();
	}

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	@After
	public void dropSingletons() {
		// These steps run only when CentralManager.instance is set, and CentralManager is cleared
		// last, after the other managers are shut down, dropped or reset.
		if (CentralManager.instance != null) {
			AdInfoManager.getInstance(null).shutdown();
			ReflectionHelpers.setStaticField(ResourceManager2.class, "instance", null);
			SDKController.getInstanceOrThrow().reset();
			CentralManager.instance = null;
		}
		// ImpressionManager is cleared even after tests that never set up the SDK.
		ReflectionHelpers.setStaticField(ImpressionManager.class, "instance", null);
	}

	/** Runs the main looper (and its clock, about as fast as real time) until the condition holds, for at most 30 s. */
	static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, not the looper's clock, so a condition that never holds
		// fails after 30 real seconds.
		long end = System.currentTimeMillis() + 30000;
		// The condition is checked before any idling, so one that already holds returns at once.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Each round moves the looper clock 50 ms and sleeps 50 ms, so delayed main-thread
			// tasks and the SDK's worker threads both progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** What the stand-in server has been sent on the path (a GET there lists it). */
	static JSONArray sent(String path) throws Exception {
		try (InputStream in = new URL(server + path).openStream()) {
			// The \A delimiter makes next() return the whole body; an empty body makes next()
			// throw NoSuchElementException, and the body must parse as a JSON array.
			return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** The events the stand-in server has been sent on /api/ads/track. */
	static JSONArray trackedEvents() throws Exception {
		return sent("/api/ads/track");
	}

	static boolean tracked(int event, String creative) throws Exception {
		JSONArray events = trackedEvents();
		for (int i = 0; i < events.length(); i++) {
			// optString gives an empty string for a missing ctv_id, so such events never match a
			// creative; getInt requires every event to have an event field.
			if (events.getJSONObject(i).getInt("event") == event && creative.equals(events.getJSONObject(i).optString("ctv_id"))) {
				return true;
			}
		}
		return false;
	}
}
