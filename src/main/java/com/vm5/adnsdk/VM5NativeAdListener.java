/*
 * Callbacks telling the adapter a native ad was loaded or removed.
 */
package com.vm5.adnsdk;

public interface VM5NativeAdListener {
	void onAdLoaded();
	void onAdRemoved();
}
