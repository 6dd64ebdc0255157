/*
 * Checks the two kinds of interstitial end to end. The load reaches the listener through Recorder,
 * and showAd either adds a dialog fragment (video) or starts the playable SDK's AdplayActivity
 * (playable). Recorder is shared with the other SDK tests as the listener that keeps the last ad
 * or error reported. The playable test sets up a fresh playable SDK and a Wi-Fi connection before
 * loading.
 */
package com.vm5.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.vm5.adplay.AdplayActivity;
import com.vm5.adplay.AdplayManager;
import com.vm5.adplay.AdplayManagerTest;
import com.vm5.adplay.core.AdplayCentralController;
import com.vm5.ui.ADNUiFlowCountdown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends AdnTestBase {

	/** Records what the SDK hands to its caller. */
	static class Recorder implements VM5Listener {
		/**
		 * Last ad from onAdLoaded; null until a load succeeds, which tests await.
		 */
		AdObject ad;
		/**
		 * Last error from onError; tests that load twice reset it to null between loads.
		 */
		ErrorMessage error;

		public void onAdClicked() {
		}

		public void onAdLoaded(AdObject ad) {
			this.ad = ad;
		}

		public void onError(ErrorMessage error) {
			this.error = error;
		}

		public void onAdReleased() {
		}

		public void onAdFinished() {
		}
	}

	@Test
	public void videoInterstitialLoadsShowsAndCloses() throws Exception {
		VM5Interstitial interstitial = new VM5Interstitial(activity, "placement(interstitial_video)", VM5InterstitialType.INTERSTITIAL_VIDEO);
		final Recorder recorder = new Recorder();
		interstitial.setAdListener(recorder);
		interstitial.loadAd();
		await(() -> recorder.ad != null);
		assertEquals("cr1", recorder.ad.getCreativeId());

		interstitial.showAd();
		// Running the main looper lets the fragment transaction from showAd finish, so the
		// fragment can be found by its vm5_dialog tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("vm5_dialog");
		// Children are checked by index: 1 the image, 2 the VideoPlayer, 3 the install button with
		// the creative's label, and 0 the view whose click closes the dialog.
		RelativeLayout layout = (RelativeLayout) dialog.getView();
		assertNotNull(layout);
		assertTrue(layout.getChildAt(1) instanceof RoundedImageView);
		assertNotNull(((RoundedImageView) layout.getChildAt(1)).getDrawable());
		assertTrue(layout.getChildAt(2) instanceof VideoPlayer);
		assertEquals("Install 1", ((Button) layout.getChildAt(3)).getText().toString());

		layout.getChildAt(0).performClick();
		// After the close click and another idle, the fragment is gone from the manager.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("vm5_dialog"));
	}

	@Test
	public void fetchErrorReachesOnError() throws Exception {
		VM5Interstitial interstitial = new VM5Interstitial(activity, "placement(error)", VM5InterstitialType.INTERSTITIAL);
		final Recorder recorder = new Recorder();
		interstitial.setAdListener(recorder);
		interstitial.loadAd();
		await(() -> recorder.error != null);
		// placement(error) ends in the GENERIC error and leaves ad null.
		assertEquals(ErrorMessage.GENERIC, recorder.error);
		assertNull(recorder.ad);
	}

	@Test
	public void playableInterstitialOpensAdplayActivity() throws Exception {
		// A fresh playable SDK, its download client and a Wi-Fi network (see AdplayManagerTest).
		AdplayManagerTest.freshSdk();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		VM5Interstitial interstitial = new VM5Interstitial(activity, "placement(interstitial_playable)", VM5InterstitialType.INTERSTITIAL_PLAYABLE);
		final Recorder recorder = new Recorder();
		interstitial.setAdListener(recorder);
		interstitial.loadAd();
		await(() -> recorder.ad != null);
		assertEquals("cr7", recorder.ad.getCreativeId());

		interstitial.showAd();
		final Intent[] started = new Intent[1];
		// The assignment inside the condition keeps the intent that ended the wait.
		await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(AdplayActivity.class.getName(), started[0].getComponent().getClassName());
		// showAd handed the ad's settings to the playable SDK's controller, read here by
		// reflection: ad id puzzle01, the countdown UI flow, a 30000 ms countdown and a tracking
		// URL on the server's landing path.
		AdplayCentralController controller = ReflectionHelpers.getField(AdplayManager.getInstance(), "centralController");
		assertEquals("puzzle01", controller.getAdId());
		assertEquals(ADNUiFlowCountdown.class.getName(), controller.getUiFlowClassName());
		assertEquals(30000, controller.getADNCountDownMs());
		assertTrue(controller.getADNTrackingURL().startsWith(server + "/adn/landing/7?next_cta_sid=cta-"));
	}
}
