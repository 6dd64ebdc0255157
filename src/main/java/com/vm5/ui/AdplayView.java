/*
 * A black TextureView whose height is scaled from the window size. In landscape it is turned 270
 * degrees about a pivot derived from that height and the border; in portrait it gets wrap-content
 * FrameLayout params.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.TextureView;
import android.widget.FrameLayout;

public class AdplayView extends TextureView {

	public AdplayView(Context context, int window_width, int window_height, int orientation, int border) {
		super(context);

		this.setBackgroundColor(Color.BLACK);
	    
		boolean isTablet;
	    // Landscape 1600x1200 has 1600 < 1200*1.66 = 1992, so the height is cut to 1600*9/16 =
	    // 900; in portrait the width is cut instead.
	    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	isTablet = window_width < window_height * 1.66;
	    	if (isTablet) {
	    		window_height = window_width * 9 / 16;
	    	}
	    } else {
	    	isTablet = window_height < window_width * 1.66;
	    	if (isTablet) {
	    		window_width = window_height * 9 / 16;
	    	}
	    }
	    
	    final double REFERENCE_WIDTH = 1280;
		double ratio;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ratio = window_width / REFERENCE_WIDTH;
		} else {
			ratio = window_height / REFERENCE_WIDTH;
		}
		
		int height;
		final int REAL_HEIGHT = 1196;
		final int REAL_LANDSCAPE_HEIGHT = 653;
		// Landscape width 1920 gives a ratio of 1.5 and a height of (int)(653*1.5) = 979.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			height = (int)(REAL_LANDSCAPE_HEIGHT * ratio);
		} else {
			height = (int)(REAL_HEIGHT * ratio);
		}
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// With both pivots at half of height - border, the top-left square of that side maps
			// onto itself. The turned view therefore fills the landscape area from the same
			// corner.
			this.setPivotX((float)((height - border) * 0.5));
			this.setPivotY((float)((height - border) * 0.5));
			this.setRotation(270);
		} else {
			this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
