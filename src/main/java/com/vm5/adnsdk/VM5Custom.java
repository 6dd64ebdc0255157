package com.vm5.adnsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Ad whose views the app lays out itself. At most one ad, container and click-view list are
 * registered at a time; they are kept for re-registration on video start.
 */
public class VM5Custom implements CentralManager.AdListener {
	private static final String logTag = "VM5Custom";
	private CentralManager adManager;
	private String placementId;
	private ViewGroup adContainer;
	private List<View> adViews;
	private VM5Listener listener = null;
	private AdObject currentAd;
	
	/**
	 * Default constructor
	 * @param context current activity or data model
	 * @param placementId the ID of the placement
	 */
	public VM5Custom(Context context, String placementId) {
		adManager = CentralManager.getInstance(context);
		// The id returned by requestAd, not the one passed in, is the key for the listener,
		// loading and removal below.
		this.placementId = adManager.requestAd(context, placementId, AdType.DEFAULT);
		adManager.setListener(this.placementId, this);
		listener=null;
	}

	/**
	 * Constructor with appId
	 * @deprecated Use the other constructor instead
	 */
	@Deprecated
	public VM5Custom(Context context, String appId, String placementId) {
		this(context, placementId);
		// The app id is set only after the other constructor has already requested the ad.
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
	 * load an ad content from the ad server to the device.
	 */
	public void loadAd() {
		adManager.loadAd(placementId);
	}
	/**
	 * <p>Register a View to be the interaction handler of the ad.</p>
	 * @param ad the Ad to be rendered in the registered view
	 * @param adContainer the ViewGroup that contains all of ad's view widgets
	 * @param viewList list of Views to be treated as ad's click view
	 */
	public void registerViewForInterAction(AdObject ad, ViewGroup adContainer, List<View> viewList) {
		// The previous ad is released before the fields are overwritten, since clean() reads them.
		clean();
		this.currentAd = ad;
		this.adContainer = adContainer;
		this.adViews = viewList;
		adManager.registerAd(ad, adContainer, viewList);
	}
	
	/**
	 * clean before register an other view into an adobject.
	 */
	public void clean() {
		if (currentAd != null) {
			adManager.unregisterAd(currentAd);
		}
		if (adContainer != null) {
			// Runs before the fields are nulled, so releaseAd still gets the old container and ad.
			adManager.releaseAd(adContainer, currentAd);
		}
		adContainer = null;
		adViews = null;
		currentAd = null;
	}
	
	/**
	 * release the ad's resources.
	 * <strong>You should call this method when your activity is onDestroy()</strong>
	 */
	public void release() {
		// The views are released first, then the listener is dropped locally and in the manager.
		clean();
		listener = null;
		adManager.removeListener(placementId);
	}

	/**
	 * set an VM5Listener to trace ad's status
	 * @param listener the listener, pass null if you want to remove the listener
	 */
	public void setAdListener(VM5Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onAdError(ErrorMessage error) {
		if (listener != null) {
			listener.onError(error);
		}
	}

	@Override
	public void onAdReady(AdObject ad) {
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
		Logger.info(logTag, "onVideoPause(" + ad + ")");
		// A paused video's ad is unregistered; onVideoStart registers the current ad again.
		adManager.unregisterAd(ad);
	}

	@Override
	public void onVideoStart(AdObject ad) {
		Logger.info(logTag, "onVideoStart(" + ad + ")");
		// Another ad that starts is unregistered. The current ad is re-registered with the stored
		// container and views, but nothing is registered after clean().
		if (ad != currentAd) {
			adManager.unregisterAd(ad);
		}
		if (currentAd != null) {
			adManager.registerAd(currentAd, adContainer, adViews);
		}
	}

	@Override
	public void onVideoFinish(AdObject ad) {
		Logger.info(logTag, "onVideoFinish(" + ad + ")");
	}

}
