/*
 * Stand-in for Google Mobile Ads' AdView (a banner from the ad network): a plain orange box with
 * the word "AD" once an ad is loaded; nothing is fetched.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(0xFFFFB300);
	}

	public void setAdSize(AdSize adSize) {
		setMinHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest adRequest) {
		setText("AD");
	}
}
