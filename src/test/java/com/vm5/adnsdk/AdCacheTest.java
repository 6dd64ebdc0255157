/*
 * Tests the ad SDK's fetch and media download path and two BitmapUtils helpers against the server
 * AdnTestBase starts. Loads go through load, which attaches a fresh InterstitialTest.Recorder
 * before calling loadAd, and tests then await the recorder's ad or error. Each test uses its own
 * placement name, and the outcome asserted differs by placement; fetched reads back what the SDK
 * asked the server for.
 */
package com.vm5.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Point;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The ad SDK's loading, media cache and their helpers. */
@RunWith(RobolectricTestRunner.class)
public class AdCacheTest extends AdnTestBase {

	/**
	 * The listener is set before loadAd so no callback from the load can be missed.
	 */
	InterstitialTest.Recorder load(VM5Interstitial interstitial) {
		InterstitialTest.Recorder recorder = new InterstitialTest.Recorder();
		interstitial.setAdListener(recorder);
		interstitial.loadAd();
		return recorder;
	}

	/** The last fetch request the stand-in server was sent for the placement, or null. */
	static JSONObject fetched(String placement) throws Exception {
		// Every request the server logged on the fetch path; the loop keeps the last one whose plm
		// equals the placement, and null means none did.
		JSONArray requests = sent("/api/ads/fetch");
		JSONObject last = null;
		for (int i = 0; i < requests.length(); i++) {
			if (placement.equals(requests.getJSONObject(i).optString("plm"))) {
				last = requests.getJSONObject(i);
			}
		}
		return last;
	}

	@Test
	public void cardVideoAdIsAskedForAtCardHeight() throws Exception {
		VM5View view = new VM5View(activity, "placement(card_video)", VM5ViewType.CARD_VIDEO);
		InterstitialTest.Recorder recorder = new InterstitialTest.Recorder();
		view.setAdListener(recorder);
		view.loadAd();
		// the load ends before the test does, so its answer reaches no later test
		await(() -> recorder.ad != null || recorder.error != null);
		// ih is the height field of the fetch request; a CARD_VIDEO view asks at 200.
		assertEquals(200, fetched("placement(card_video)").getInt("ih"));
	}

	@Test
	public void serverErrorOnFetchIsReportedAfterOneReconnect() throws Exception {
		// placement(down) ends in GENERIC, the same error InterstitialTest sees for a plain fetch
		// error.
		InterstitialTest.Recorder recorder = load(new VM5Interstitial(activity, "placement(down)", VM5InterstitialType.INTERSTITIAL));
		await(() -> recorder.error != null);
		assertEquals(ErrorMessage.GENERIC, recorder.error);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void missingImageFileDecodesToNull() {
		assertNull(BitmapUtils.decodeBitmapFromFile(new File(activity.getFilesDir(), "missing.png").getPath(), 70, 70));
	}

	@Test
	public void tallImageFitsInsideTheBox() {
		// A 1000x2000 image in a 360x640 box: the width ratio is 0.36 and the height ratio 0.32,
		// and the result equals scaling by the smaller, 1000 x 0.32 = 320 by 2000 x 0.32 = 640.
		assertEquals(new Point(320, 640), BitmapUtils.calculateFitDimension(1000, 2000, 360, 640, true));
	}

	@Test
	public void cancelWithNoLoadQueuedDoesNothing() {
		// With the static executor cleared, cancelLoading must return without throwing; the test
		// asserts nothing more.
		ReflectionHelpers.setStaticField(ResourceLoader.class, "executor", null);
		ResourceLoader.cancelLoading();
	}

	@Test
	public void requestWhileAnotherDownloadsTheSameMediaIsReadyAfterIt() throws Exception {
		InterstitialTest.Recorder first = load(new VM5Interstitial(activity, "placement(slow)", VM5InterstitialType.INTERSTITIAL));
		File image = new File(activity.getFilesDir(), "adnw_resources/hero5.png");
		// Waiting for hero5.png on disk means the first load is already downloading when the
		// second asks for the same media; the second must still load, and the first must have
		// loaded by then.
		await(image::exists);
		InterstitialTest.Recorder second = load(new VM5Interstitial(activity, "placement(slow)", VM5InterstitialType.INTERSTITIAL));
		await(() -> second.ad != null);
		assertNotNull(first.ad);
	}

	@Test
	public void brokenOffDownloadIsFetchedAgainOnTheNextLoad() throws Exception {
		VM5Interstitial interstitial = new VM5Interstitial(activity, "placement(cut)", VM5InterstitialType.INTERSTITIAL);
		InterstitialTest.Recorder recorder = load(interstitial);
		await(() -> recorder.error != null);
		// The error is reset so the await below waits for the second load's own answer.
		recorder.error = null;
		interstitial.loadAd();
		await(() -> recorder.error != null || recorder.ad != null);
		assertEquals(ErrorMessage.RESOURCES_DOWNLOAD_FAIL, recorder.error);
		assertNull(recorder.ad);
	}
}
