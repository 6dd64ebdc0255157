package com.vm5.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.vm5.adplay.core.AdplayCentralController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdplayManagerTest {

	/** Records the listener's calls, which come on worker, handler and main threads. */
	static class Recorder implements AdplayListener {
		final List<String> calls = new ArrayList<String>();

		synchronized void add(String call) {
			calls.add(call);
		}

		synchronized boolean has(String call) {
			return calls.contains(call);
		}

		/** Waits up to ten seconds, running the main looper, until the call has come. */
		void await(String call) throws InterruptedException {
			for (int i = 0; i < 500 && !has(call); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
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
		StandInServer.start();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		host = Robolectric.buildActivity(Activity.class).setup().get();
		AdplayManager.getInstance().setListener(listener);
	}

	static AdplayCentralController controller() {
		return ReflectionHelpers.getField(AdplayManager.getInstance(), "centralController");
	}

	/** init with the stand-in's app, then waits for the common resources. */
	void initReady() throws InterruptedException {
		AdplayManager.getInstance().init(host, "demo_uid", "demo_key");
		for (int i = 0; i < 500 && !controller().isCommonResReady(); i++) {
			Thread.sleep(20);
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
		assertEquals(-2, AdplayManager.getInstance().loadAdList());
	}

	@Test
	public void loadAdListGivesTheServersLiveAds() throws Exception {
		initReady();
		assertEquals(0, AdplayManager.getInstance().loadAdList());
		listener.await("list [puzzle01, racer02]");
	}

	@Test
	public void loadAdListWithAWrongKeyIsABadRequest() throws Exception {
		AdplayManager.getInstance().init(host, "demo_uid", "wrong_key");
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
}
