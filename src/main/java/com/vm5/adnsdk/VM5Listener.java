package com.vm5.adnsdk;

/**
 * An interface listens to ads' events.
 */

public interface VM5Listener {
	/**
	 * This is called when the ad is clicked. <br>
	 */
	void onAdClicked();

	/**
	 * called when the ad has been loaded successfully
	 * @param ad return just loaded ad object
	 */
	void onAdLoaded(AdObject ad);

	/**
	 * called when the ad failed to load for some reason.
	 * @param error describes the loading error
	 */
	void onError(ErrorMessage error);

	/**
	 * Called when the ad has been released. Remove all your
	 * references to the ad's view at this time to allow memory freeing-up
	 */
	void onAdReleased();
	
	/**
	 * Callback at the end of ad's lifecycle.
	 */
	void onAdFinished();
}
