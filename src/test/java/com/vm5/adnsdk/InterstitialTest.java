package com.vm5.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends AdnTestBase {

	/** Records what the SDK hands to its caller. */
	static class Recorder implements VM5Listener {
		AdObject ad;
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
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("vm5_dialog");
		RelativeLayout layout = (RelativeLayout) dialog.getView();
		assertNotNull(layout);
		assertTrue(layout.getChildAt(1) instanceof RoundedImageView);
		assertNotNull(((RoundedImageView) layout.getChildAt(1)).getDrawable());
		assertTrue(layout.getChildAt(2) instanceof VideoPlayer);
		assertEquals("Install 1", ((Button) layout.getChildAt(3)).getText().toString());

		layout.getChildAt(0).performClick();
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
		assertEquals(ErrorMessage.GENERIC, recorder.error);
		assertNull(recorder.ad);
	}
}
