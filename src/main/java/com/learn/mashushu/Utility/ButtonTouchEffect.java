/*
 * Gives a button a pressed look by tinting its background on touch down and removing the tint on
 * up or cancel.
 */
package com.learn.mashushu.Utility;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class ButtonTouchEffect {

	/** Darkens the button while it is pressed; the touch goes on to its click listener. */
	public static void buttonEffect(Button button) {
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Black at alpha 80 of 255, drawn with SRC_ATOP, darkens only the background's
					// own pixels; the button must have a background, or this line throws.
					v.getBackground().setColorFilter(Color.argb(80, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
				// Cancel clears the tint too, so a touch taken away by a scrolling parent does not
				// leave the button dark.
				case MotionEvent.ACTION_CANCEL:
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				return false;
			}
		});
	}
}
