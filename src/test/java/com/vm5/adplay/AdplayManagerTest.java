/*
 * Tests the playable ad SDK through AdplayManager against StandInServer: init and its common
 * resources, listing and loading ads, showing one in AdplayActivity, the ways a show closes, and
 * analytics records. setUp gives every test a running server, a Wi-Fi connection, a fresh SDK, a
 * host activity and a Recorder as listener; tests then call the manager and wait for lines in the
 * listener's log. showAd loads and shows puzzle01 and plays the system's parts the activity waits
 * for. freshSdk and find are public so the ad SDK and app tests can set up and inspect the same
 * SDK.
 */
package com.vm5.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.vm5.adplay.core.AdplayCentralController;
import com.loopj.android.http.SyncHttpClient;
import com.vm5.adplay.player.Adplayer;
import com.vm5.network.FileDownloadClient;
import com.vm5.ui.InterstitialUiFlow;
import com.vm5.ui.StandardUiFlow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdplayManagerTest {

	/** Records the listener's calls, which come on worker, handler and main threads. */
	static class Recorder implements AdplayListener {
		/**
		 * Each callback appends a readable line such as "ready puzzle01" or "error nosuch
		 * ERR_BAD_REQUEST", and tests wait for exact lines.
		 */
		final List<String> calls = new ArrayList<String>();

		synchronized void add(String call) {
			calls.add(call);
		}

		synchronized boolean has(String call) {
			return calls.contains(call);
		}

		/** Waits up to ten seconds until the call has come, running the main looper's due tasks. */
		void await(String call) throws InterruptedException {
			// Each round runs due main-looper tasks so callbacks posted there arrive, then sleeps
			// so worker threads progress.
			for (int i = 0; i < 500 && !has(call); i++) {
				runDueTasks();
				Thread.sleep(20);
			}
			// The final check holds the lock so the list cannot change while it is searched and
			// printed in the failure message.
			synchronized (this) {
				assertTrue("no " + call + " in " + calls, calls.contains(call));
			}
		}

		public void onAdplayReady(String adId) { add("ready " + adId); }
		public void onAdplayError(String adId, AdplayErrorCode error) { add("error " + adId + " " + error.name()); }
		public void onAdplayClosed(String adId, AdplayCloseCode code, int time) { add("closed " + adId + " " + code.name()); }
		public void onAdplayFinished(String adId) { add("finished " + adId); }
		public void onAdplayShown(String adId) { add("shown " + adId); }
		public void onAdplayAdListReady(String[] adIds) { add("list " + Arrays.toString(adIds)); }
		public void onAdplayIntroStartBtnClicked() { add("start"); }
	}

	Activity host;
	Recorder listener = new Recorder();

	@Before
	public void setUp() throws Exception {
		// Started before every test here, unlike AdnTestBase's once-per-class start.
		StandInServer.start();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		freshSdk();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		AdplayManager.getInstance().setListener(listener);
	}

	/**
	 * A fresh playable SDK and download client, as in a new process. The last test's SDK drops its
	 * queued downloads: run into that test's removed folders, each would hold pooled connections.
	 */
	public static void freshSdk() {
		AdplayManager last = ReflectionHelpers.getStaticField(AdplayManager.class, "instance");
		// The release runs only when a previous instance exists and has a resource manager.
		if (last != null && controller().getResourceManager() != null) {
			controller().getResourceManager().releaseResourceLoader();
		}
		ReflectionHelpers.setStaticField(AdplayManager.class, "instance", null);
		// A new SyncHttpClient replaces the static download client, with
		// fixNoHttpResponseException false, HTTP port 80 and HTTPS port 443.
		ReflectionHelpers.setStaticField(FileDownloadClient.class, "syncClient", new SyncHttpClient(false, 80, 443));
	}

	static AdplayCentralController controller() {
		// Read on every call, so it always reflects the current manager instance.
		return ReflectionHelpers.getField(AdplayManager.getInstance(), "centralController");
	}

	/**
	 * init with the stand-in's app, then waits for the common resources. A common download that
	 * fails leaves them not ready until a later init (the SDK's own recovery), which is tried once.
	 */
	void initReady() throws InterruptedException {
		// Round 0 always runs; round 1 runs only when the first init left the common resources not
		// ready, and each round polls for up to ten seconds.
		for (int round = 0; round == 0 || round < 2 && !controller().isCommonResReady(); round++) {
			AdplayManager.getInstance().init(host, "demo_uid", "demo_key");
			for (int i = 0; i < 500 && !controller().isCommonResReady(); i++) {
				Thread.sleep(20);
			}
		}
		assertTrue(controller().isCommonResReady());
	}

	@Test
	public void initDownloadsTheCommonResources() throws Exception {
		initReady();
		File common = new File(host.getFilesDir(), "adplay/common");
		assertTrue(new File(common, "adplay_wording.json").isFile());
		assertTrue(new File(common, "-1_1.png").isFile());
		assertTrue(controller().getResourceManager().getResource(-1, 1, "en") != null);
	}

	@Test
	public void initWithoutAKeyIsABadRequest() throws Exception {
		AdplayManager.getInstance().init(host, "demo_uid", null);
		listener.await("error INIT ERR_BAD_REQUEST");
		// After the failed init, loadAdList returns -2 instead of starting a request.
		assertEquals(-2, AdplayManager.getInstance().loadAdList());
	}

	@Test
	public void loadAdListGivesTheServersLiveAds() throws Exception {
		initReady();
		// 0 means the request started; the list itself arrives through onAdplayAdListReady.
		assertEquals(0, AdplayManager.getInstance().loadAdList());
		listener.await("list [puzzle01, racer02]");
	}

	@Test
	public void loadAdListWithAWrongKeyIsABadRequest() throws Exception {
		AdplayManager.getInstance().init(host, "demo_uid", "wrong_key");
		// The pause gives init time to run before loadAdList, which is what reports the wrong key.
		Thread.sleep(300);
		AdplayManager.getInstance().loadAdList();
		listener.await("error loadAdList ERR_BAD_REQUEST");
	}

	@Test
	public void loadAdDownloadsTheAdsImages() throws Exception {
		initReady();
		assertEquals(0, AdplayManager.getInstance().loadAd("puzzle01", "token"));
		listener.await("ready puzzle01");
		File ad = new File(host.getFilesDir(), "adplay/ads/puzzle01");
		// Non-empty files show the downloads completed, not just started.
		assertTrue(new File(ad, "apk_icon.png").length() > 0);
		assertTrue(new File(ad, "apk_bg.jpg").length() > 0);
	}

	@Test
	public void loadAdOfAnUnknownOrExpiredAdIsABadRequest() throws Exception {
		initReady();
		AdplayManager.getInstance().loadAd("nosuch", "token");
		listener.await("error nosuch ERR_BAD_REQUEST");
		AdplayManager.getInstance().loadAd("old03", "token");
		listener.await("error old03 ERR_BAD_REQUEST");
	}

	@Test
	public void loadAdOfAReplyWithoutABackgroundIsAServerErrorAndEndsTheLoad() throws Exception {
		initReady();
		AdplayManager.getInstance().loadAd("quiz04", "token");
		listener.await("error quiz04 ERR_SERVER_ERROR");
		// A 0 from a fresh loadAd shows the failed quiz04 load has ended and no longer blocks
		// another load.
		assertEquals(0, AdplayManager.getInstance().loadAd("puzzle01", "token"));
	}

	/** puzzle01 shows from its files while racer02 (then old03) still loads: that load's end leaves the show on. */
	@Test
	public void aLoadThatEndsWhileAnAdShowsLeavesItShowing() throws Exception {
		initReady();
		AdplayManager.getInstance().loadAd("puzzle01", "token");
		listener.await("ready puzzle01");
		AdplayManager.getInstance().loadAd("racer02", "token");
		// puzzle01 shows from its files while racer02 is still loading.
		assertEquals(0, AdplayManager.getInstance().show("puzzle01", "token"));
		listener.await("ready racer02");
		// -4 from a second show, after racer02's load has ended, means the first show is still on.
		assertEquals(-4, AdplayManager.getInstance().show("puzzle01", "token"));
	}

	@Test
	public void aLoadThatFailsWhileAnAdShowsLeavesItShowing() throws Exception {
		initReady();
		AdplayManager.getInstance().loadAd("puzzle01", "token");
		listener.await("ready puzzle01");
		AdplayManager.getInstance().loadAd("old03", "token");
		assertEquals(0, AdplayManager.getInstance().show("puzzle01", "token"));
		listener.await("error old03 ERR_BAD_REQUEST");
		assertEquals(-4, AdplayManager.getInstance().show("puzzle01", "token"));
	}

	/**
	 * Runs the main looper's tasks that are due, a bounded number: the end card's animations
	 * restart each other without end, which keeps idle() from returning.
	 */
	static void runDueTasks() {
		for (int k = 0; k < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); k++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	public static View find(View root, String description) {
		ArrayList<View> views = new ArrayList<View>();
		root.findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return views.isEmpty() ? null : views.get(0);
	}

	/**
	 * Loads and shows puzzle01 in the given flow, opens the AdplayActivity that show starts, and
	 * plays the system's parts: the answer to the immersive flags and the TextureView's surface.
	 */
	ActivityController<AdplayActivity> showAd(String flow) throws Exception {
		initReady();
		AdplayManager.getInstance().loadAd("puzzle01", "token");
		listener.await("ready puzzle01");
		AdplayManager.getInstance().setUiFlow(flow);
		AdplayManager.getInstance().setADNTrackingURL("https://play.google.com/store/apps/details?id=com.example.puzzle");
		assertEquals(0, AdplayManager.getInstance().show("puzzle01", "token"));
		Intent intent = null;
		// Polls the host for the start intent for up to ten seconds.
		for (int i = 0; i < 500 && (intent = shadowOf(host).getNextStartedActivity()) == null; i++) {
			Thread.sleep(20);
		}
		ActivityController<AdplayActivity> ac = Robolectric.buildActivity(AdplayActivity.class, intent).setup();
		View decor = ac.get().getWindow().getDecorView();
		// A visibility of 0 is SYSTEM_UI_FLAG_VISIBLE; the test then waits for the shown callback.
		decor.dispatchSystemUiVisibilityChanged(0);
		listener.await("shown puzzle01");
		TextureView game = (TextureView) find(decor, "game_view");
		// The game view's surface is reported available at 360 by 640, as the system would report
		// it, and the test then waits for the player to be started.
		game.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
		for (int i = 0; i < 500 && !isStarted(ac.get()); i++) {
			Thread.sleep(20);
		}
		assertNotNull(find(decor, "intro_view"));
		return ac;
	}

	static boolean isStarted(AdplayActivity activity) {
		Adplayer player = ReflectionHelpers.getField(activity, "adplayer");
		// A null player means it has not been created yet; isQualified on an existing player is
		// the started signal.
		return player != null && player.isQualified();
	}

	@Test
	public void showPlaysTheTrialThenLeavesToTheStore() throws Exception {
		ActivityController<AdplayActivity> ac = showAd("com.vm5.ui.StandardUiFlow");
		assertTrue(ReflectionHelpers.getField(ac.get(), "uiFlow") instanceof StandardUiFlow);
		// Moves the main looper's clock 3600 ms ahead in one step, running the timed tasks the
		// intro and trial have posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		listener.await("start");
		listener.await("finished puzzle01");
		View decor = ac.get().getWindow().getDecorView();
		assertNotNull(find(decor, "endcard"));
		// runOneTask is bounded at 2000 tasks because the end card's animations never let the
		// looper go idle.
		for (int i = 0; i < 2000 && !ac.get().isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The store intent uses the market scheme with the app id taken from the tracking URL that
		// showAd set.
		assertEquals("market://details?id=com.example.puzzle", shadowOf(ac.get()).getNextStartedActivity().getDataString());
		assertTrue(ac.get().isFinishing());
		// The closed callback is awaited after the lifecycle ends, with CLOSE_TOSTORE as its code.
		ac.pause().stop().destroy();
		listener.await("closed puzzle01 CLOSE_TOSTORE");
	}

	@Test
	public void theCloseButtonAndTheBackKeyCloseWithTheirCodes() throws Exception {
		ActivityController<AdplayActivity> ac = showAd("com.vm5.ui.InterstitialUiFlow");
		assertTrue(ReflectionHelpers.getField(ac.get(), "uiFlow") instanceof InterstitialUiFlow);
		// The close button is found by content description, and runDueTasks lets the click's
		// main-thread work run before isFinishing is checked.
		find(ac.get().getWindow().getDecorView(), "close_btn").performClick();
		runDueTasks();
		assertTrue(ac.get().isFinishing());
		ac.pause().stop().destroy();
		listener.await("closed puzzle01 CLOSE_BUTTON");

		// A second show in the same test uses the standard flow, where the back key closes with
		// its own code.
		ac = showAd("com.vm5.ui.StandardUiFlow");
		ac.get().onBackPressed();
		assertTrue(ac.get().isFinishing());
		ac.pause().stop().destroy();
		listener.await("closed puzzle01 CLOSE_SYSTEM_BACKKEY");
	}

	@Test
	public void aClosedAdEndsItsTimerThreads() throws Exception {
		ActivityController<AdplayActivity> ac = showAd("com.vm5.ui.StandardUiFlow");
		// The activity's private timer executor is taken before closing so its termination can be
		// checked after destroy.
		ScheduledThreadPoolExecutor timers = ReflectionHelpers.getField(ac.get(), "executor");
		ac.get().onBackPressed();
		ac.pause().stop().destroy();
		assertTrue(timers.awaitTermination(1, TimeUnit.SECONDS));
	}

	/** On a device without a store app neither the store link nor the tracking link opens. */
	@Test
	public void aStoreLinkThatNoAppOpensLeavesTheAd() throws Exception {
		ActivityController<AdplayActivity> ac = showAd("com.vm5.ui.StandardUiFlow");
		// checkActivities(true) makes starting an activity that no app resolves throw
		// ActivityNotFoundException, as on a device without a store.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		find(ac.get().getWindow().getDecorView(), "store_btn").performClick();
		runDueTasks();
		// The ad still finishes and reports CLOSE_TOSTORE.
		assertTrue(ac.get().isFinishing());
		ac.pause().stop().destroy();
		listener.await("closed puzzle01 CLOSE_TOSTORE");
	}

	@Test
	public void showWithoutAFreeMachineFailsAndFreesTheShow() throws Exception {
		initReady();
		AdplayManager.getInstance().loadAd("racer02", "token");
		listener.await("ready racer02");
		assertEquals(0, AdplayManager.getInstance().show("racer02", "token"));
		// The failure to get a machine arrives later as ERR_NO_VM, after which a new show returns
		// 0 again.
		listener.await("error racer02 ERR_NO_VM");
		assertEquals(0, AdplayManager.getInstance().show("racer02", "token"));
	}

	static String kinesisRecords() throws Exception {
		InputStream in = new URL(System.getProperty("vm5.kinesis.url")).openStream();
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		// An empty reply gives an empty string, since hasNext is false there and next would throw.
		String all = scanner.hasNext() ? scanner.next() : "";
		in.close();
		return all;
	}

	@Test
	public void analyticsReachKinesisAndAreKeptWhileItIsDown() throws Exception {
		File records = new File(host.getFilesDir(), "adplay_record/records");
		// Set while the first init runs so its records end up kept in the local records file;
		// finally clears it so a failure here does not carry it into later tests.
		System.setProperty("standin.kinesis.down", "true");
		try {
			initReady();
			for (int i = 0; i < 500 && records.length() == 0; i++) {
				Thread.sleep(20);
			}
		} finally {
			System.clearProperty("standin.kinesis.down");
		}
		BufferedReader reader = new BufferedReader(new FileReader(records));
		// The first kept record's PartitionKey identifies it when it later shows up among the sent
		// records.
		String kept = new JSONObject(reader.readLine()).getString("PartitionKey");
		reader.close();

		// A second init with the property cleared must send the kept record as well.
		initReady();
		for (int i = 0; i < 500 && !kinesisRecords().contains(kept); i++) {
			Thread.sleep(20);
		}
		String sent = kinesisRecords();
		assertTrue(sent.contains(kept));
		// The sent records must also carry the stream name and the SDK tag asserted here.
		assertTrue(sent.contains("Guru-STREAM.AdPlay"));
		assertTrue(sent.contains("SDK_AD_NW_android_2.1"));
	}
}
