/*
 * On each frame, applyTransformation blends the start and end positions by the interpolated time,
 * writes them into the view's margins and requests a layout. Only views whose layout params are
 * margin params move; others are left as they are. The view is moved through layout, so its real
 * bounds change, not just how it is drawn.
 */
package com.vm5.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

/**
 * Moves a view from (fromX, fromY) to (toX, toY) by setting the left and top margins of its
 * layout params. mode picks the pace: MODE_LINEAR, MODE_OVERSHOOT, or MODE_EASE (as any other
 * value) for the default ease in and out.
 */
public class TransAnimation extends Animation {
	public static final int MODE_LINEAR = 0;
	public static final int MODE_OVERSHOOT = 1;
	public static final int MODE_EASE = 2;

	private View target;
	private int fromX;
	private int toX;
	private int fromY;
	private int toY;

	public TransAnimation(View target, int fromX, int toX, int fromY, int toY, int mode, int duration) {
		this.target = target;
		this.fromX = fromX;
		this.toX = toX;
		this.fromY = fromY;
		this.toY = toY;
		setDuration(duration);
		// MODE_EASE and any other value leave Animation's default interpolator in place.
		if (mode == MODE_LINEAR) {
			setInterpolator(new LinearInterpolator());
		} else if (mode == MODE_OVERSHOOT) {
			setInterpolator(new AnticipateOvershootInterpolator());
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = target.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
			// Example: from 0 to 100 at time 0.5 gives 50. With the overshoot interpolator, the
			// time goes below 0 and above 1, so the margins pass beyond both ends before settling.
			// The cast truncates.
			lp.leftMargin = (int) ((toX - fromX) * interpolatedTime + fromX);
			lp.topMargin = (int) ((toY - fromY) * interpolatedTime + fromY);
			target.requestLayout();
		}
	}
}
