/*
 * Checks FaceBookAdapter against StandInServer under Robolectric. One test signs in through getMe
 * and then checks that a fresh adapter on the same activity restores the access token and that
 * parserFBMe reads the email from the reply. The other test posts to the wall and checks both the
 * reply and the thread it arrived on. Replies come back asynchronously, so each test idles the
 * main looper in a bounded loop until its listener has run.
 */
package com.facebook.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FaceBookAdapterTest {

	@Test
	public void getMeSignsInSavesTheSessionAndReadsMe() throws Exception {
		StandInServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the anonymous listener hand its reply back, because a captured
		// local cannot be reassigned from inside it.
		final String[] me = new String[1];
		new FaceBookAdapter(activity).getMe(new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				me[0] = response;
			}
		}, true);
		// Polls at most 500 times, 10 ms apart, which is about five seconds, and idles the main
		// looper each round so posted callbacks run. On timeout me[0] stays null and the
		// assertions below fail.
		for (int i = 0; i < 500 && me[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		// The second adapter shares no in-memory state with the first, so a non-null token here
		// shows the session was saved and read back.
		FaceBookAdapter restored = new FaceBookAdapter(activity);
		assertNotNull(restored.getAccessToken());
		assertEquals("player@example.com", restored.parserFBMe(me[0]).email);
	}

	@Test
	public void postToWallSignsInAndPostsOffTheMainThreadTellingTheListener() throws Exception {
		StandInServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] reply = new String[1];
		final Thread[] thread = new Thread[1];
		new FaceBookAdapter(activity).postToWall(new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				thread[0] = Thread.currentThread();
				reply[0] = response;
			}
		}, "hello", "abc123");
		for (int i = 0; i < 500 && reply[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertNotNull(reply[0]);
		assertTrue(reply[0].contains("\"id\""));
		// assertNotSame compares references, so this passes only when onComplete ran off the main
		// looper's thread.
		assertNotSame(Looper.getMainLooper().getThread(), thread[0]);
	}
}
