/*
 * Requests an interstitial ad for one placement from the shared CentralManager and registers
 * itself as that placement's listener. It holds the ad delivered through onAdReady until showAd
 * displays it, and forwards every other callback to an optional VM5Listener. Video start and pause
 * events go to the fragment tagged "vm5_dialog". Calls should run constructor, loadAd, wait for
 * onAdReady, then showAd. showAd consumes the stored ad, so each loaded ad is shown at most once;
 * release detaches the listener and drops the context.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Entry point of Interstitial Ads
 */
public class VM5Interstitial implements CentralManager.AdListener {
	private static final String logTag = "VM5Interstitial";
	private static final VM5InterstitialType defaultType = VM5InterstitialType.INTERSTITIAL;
	private String placementId;
	private CentralManager adManager;
	private VM5Listener listener = null;
	private AdObject currentAd = null;
	
	private Context context;
	
	/**
	 * Constructor with default type - VM5InterstitialType.INTERSTITIAL
	 *
	 * @param context current activity or data model
	 * @param placementId the ID of the placement
	 */
	public VM5Interstitial(Context context, String placementId) {
		this(context, placementId, defaultType);
	}

	@Deprecated
	public VM5Interstitial(Context context, String appId, String placementId) {
		this(context, appId, placementId, defaultType);
	}
	
	/**
	 * Constructor with specific type of interstitial playable
	 * @param context current activity or data model
	 * @param placementId the ID of the placement
	 * @param type type of VM5InterstitialType
	 */
	public VM5Interstitial(Context context, String placementId, VM5InterstitialType type) {
		this.context = context;
		// The manager gets the application context, but the field keeps the caller's context so
		// showAd can test for a FragmentActivity.
		this.adManager = CentralManager.getInstance(this.context.getApplicationContext());
		AdType adType;
		// Any type without its own case falls back to AdType.INTERSTITIAL.
		switch(type) {
		case INTERSTITIAL: adType=AdType.INTERSTITIAL; break;
		case INTERSTITIAL_PLAYABLE: adType=AdType.INTERSTITIAL_PLAYABLE; break;
		case INTERSTITIAL_VIDEO: adType=AdType.INTERSTITIAL_VIDEO; break;
		default: adType=AdType.INTERSTITIAL;
		}
		// The id returned here, not the argument, keys every later setListener, loadAd and
		// removeListener call.
		this.placementId = adManager.requestAd(this.context, placementId, adType, 1);
		adManager.setListener(this.placementId, this);
	}
	
	@Deprecated
	public VM5Interstitial(Context context, String appId, String placementId, VM5InterstitialType type) {
		this(context, placementId, type);
		adManager.setAppId(appId);
	}

	/**
	 * set VM5Sdk test mode
	 * @param testMode set true to use sandbox mode
	 */
	public void setSandbox(boolean testMode) {
		CentralManager.getInstance().setTestMode(testMode);
	}

	/**
	 * set an VM5Listener to trace ad's status
	 * @param listener the listener, pass null if you want to remove the listener
	 */
	public void setAdListener(VM5Listener listener) {
		this.listener = listener;
	}

	/**
	 * Clean up internal structure
	 */
	public void release(){
		CentralManager.getInstance().pause();

		adManager.preloadResources(placementId);
		adManager.removeListener(placementId);

		listener = null;
		// With context null, the video callbacks' instanceof checks fail, so they do nothing after
		// release.
		context = null;
	}
	
	/**
	 * Load AdObject
	 */
	public void loadAd() {
		// Cleared so a showAd call made before onAdReady arrives shows nothing.
		currentAd = null;
		adManager.loadAd(placementId);
	}
	
	/**
	 * Show AdObject
	 */
	public void showAd() {
		if (currentAd != null) {
			// Playable ads are not displayed here; only their events are tracked.
			if (currentAd.getAdTrigger().getType().equals("playable")) {
				CentralManager.getInstance().trackAdEvents(currentAd);
			}
			else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				// The fragment route needs a live FragmentActivity; otherwise InterstitialActivity
				// is started with the ad as extra and FLAG_ACTIVITY_NEW_TASK, which a non-activity
				// context requires.
				if (context instanceof FragmentActivity && !((FragmentActivity)context).isFinishing()) {
					// use Fragment
					FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// Removing the earlier fragment keeps a single "vm5_dialog", so the video
					// callbacks reach the current one.
					Fragment lastFrag = fragmentManager.findFragmentByTag("vm5_dialog");
					if (lastFrag != null) {
						fragmentTransaction.remove(lastFrag);
					}
					fragmentTransaction.add(InterstitialFragment.newInstance(currentAd), "vm5_dialog");
					// Allowing state loss lets the ad show even after the activity saved its
					// state.
					fragmentTransaction.commitAllowingStateLoss();
				}
				else{
					// use activity
					Intent intent = new Intent(context, InterstitialActivity.class);
					intent.putExtra("mObj", currentAd);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
			else {
				Logger.error(logTag, "Version too old!!");
			}
		}
		// Cleared on every path, including playable ads and old Android versions, so a second
		// showAd needs a new load.
		currentAd = null;
	}

	@Override
	public void onAdError(ErrorMessage error) {
		if (listener != null) {
			listener.onError(error);
		}
	}

	@Override
	public void onAdReady(AdObject ad) {
		// Stored before the listener runs so showAd can be called from inside onAdLoaded.
		currentAd = ad;
		if (listener != null) {
			listener.onAdLoaded(ad);
		}
	}

	@Override
	public void onAdClicked() {
		if (listener != null) {
			listener.onAdClicked();
		}
	}
	
	@Override
	public void onAdFinished() {
		if (listener != null) {
			listener.onAdFinished();
		}
	}
	
	@Override
	public void onAdReleased() {
		if (listener != null) {
			listener.onAdReleased();
		}
	}
	
	@Override
	public void onVideoPause(AdObject ad) {
		// Only the fragment route receives pause events; an ad shown through InterstitialActivity
		// gets nothing here.
		if (context instanceof FragmentActivity && !((FragmentActivity)context).isFinishing()) {
			FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
			Fragment lastFrag = fragmentManager.findFragmentByTag("vm5_dialog");
			if (lastFrag != null) {
				((InterstitialFragment) lastFrag).onVideoPause(ad);
			}
		}
	}

	@Override
	public void onVideoStart(AdObject ad) {
		if (context instanceof FragmentActivity && !((FragmentActivity)context).isFinishing()) {
			FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
			Fragment lastFrag = fragmentManager.findFragmentByTag("vm5_dialog");
			if (lastFrag != null) {
				((InterstitialFragment) lastFrag).onVideoStart(ad);
			}
		}
	}

	@Override
	public void onVideoFinish(AdObject ad) {
	}
}
