/*
 * Stand-in for the early anjlab in-app billing library's BillingProcessor (Google Play billing).
 * It answers unpaid: purchase buys nothing. The products owned are shared by every processor in
 * the process, and only a test's own call to testPurchase adds one.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {
	private static final List<String> owned = new ArrayList<String>();
	private static final List<BillingProcessor> live = new ArrayList<BillingProcessor>();

	private IBillingHandler handler;
	private boolean initialized;

	/** Connects to the (stand-in) billing service; onBillingInitialized follows on the main thread. */
	public BillingProcessor(Activity activity) {
		synchronized (live) {
			live.add(this);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isLive()) {
					initialized = true;
					if (handler != null) {
						handler.onBillingInitialized();
					}
				}
			}
		});
	}

	/** For tests only: records productId as owned in this process and tells the newest processor's handler. */
	public static void testPurchase(String productId) {
		BillingProcessor current = null;
		synchronized (live) {
			if (!owned.contains(productId)) {
				owned.add(productId);
			}
			if (!live.isEmpty()) {
				current = live.get(live.size() - 1);
			}
		}
		if (current != null && current.handler != null) {
			current.handler.onProductPurchased(productId);
		}
	}

	private boolean isLive() {
		synchronized (live) {
			return live.contains(this);
		}
	}

	public void verifyPurchasesWithLicenseKey(String licenseKey) {
	}

	public void setBillingHandler(IBillingHandler handler) {
		this.handler = handler;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean loadOwnedPurchasesFromGoogle() {
		// Fetches nothing here and only reports whether initialization has run; the library asks
		// Google Play for the owned purchases.
		return initialized;
	}

	public List<String> listOwnedProducts() {
		synchronized (live) {
			return new ArrayList<String>(owned);
		}
	}

	/** Unpaid: no purchase is made. */
	public boolean purchase(String productId) {
		// Always false, and no purchase flow starts; the library opens the Google Play purchase
		// screen instead.
		return false;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void release() {
		synchronized (live) {
			live.remove(this);
		}
		initialized = false;
	}
}
