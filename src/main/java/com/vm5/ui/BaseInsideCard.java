/*
 * Builds a black card framed by a white stroke border, centred horizontally below a top gap. The
 * constructor sets strokeWidth before calling init(), because init() and addBorder() draw the
 * border with it. Child views added through addBorderView are inset by half the stroke so that
 * they sit just inside the visible line.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.vm5.utils.AdLog;

public class BaseInsideCard extends BaseAdplayCard {
	private static final String TAG = "BaseInsideCard";

	private int strokeWidth;

	public BaseInsideCard(Context context, final int window_width,
			final int window_height, final int orientation) {
		super(context, window_width, window_height, orientation);

		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// With a ratio of 1.5, 4 * 1.5 rounds to a 6-pixel stroke.
			strokeWidth = (int) Math.round(4 * getRatio());
		} else {
			strokeWidth = (int) Math.round(4 * getRatio());
		}

		AdLog.d(TAG, "STROKE_WIDTH = " + strokeWidth);

		init();
	}

	public int getMargin() {
		return strokeWidth;
	}

	public void addBorderView(View view) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// A STROKE paint is centred on the rectangle edge, so only half its width falls inside the
		// view, and a half-stroke margin places the child against that inner half.
		lp.setMargins(strokeWidth / 2, strokeWidth / 2, strokeWidth / 2,
				strokeWidth / 2);

		addView(view, lp);
	}

	public void addBorderView(View view, FrameLayout.LayoutParams lp) {

		// lp must carry pixel sizes, since MATCH_PARENT and WRAP_CONTENT are negative constants.
		// For 400x300 with a 6-pixel stroke, the child is 394x294 with 3-pixel margins.
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				lp.width - strokeWidth, lp.height - strokeWidth);
		layout.setMargins(strokeWidth / 2, strokeWidth / 2, strokeWidth / 2,
				strokeWidth / 2);
		addView(view, layout);
	}

	public void init() {
		setBackgroundColor(Color.BLACK);

		int marginTop = 0;

		// Landscape leaves a 52-unit gap above the card and portrait leaves 58, both scaled and
		// truncated.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
			marginTop = (int) (52 * getRatio());
		else
			marginTop = (int) (58 * getRatio());

		final int layoutHeight = getLayoutHeight();
		final int layoutWidth = getLayoutWidth();

		FrameLayout.LayoutParams layoutCard = new FrameLayout.LayoutParams(
				layoutWidth, layoutHeight, Gravity.CENTER_HORIZONTAL);
		layoutCard.setMargins(0, marginTop, 0, 0);
		setLayoutParams(layoutCard);

		addBorder();

		AdLog.d(TAG,
				String.format("width=%d, height=%d", layoutWidth, layoutHeight));
	}

	protected void addBorder() {
		ShapeDrawable drawable = new ShapeDrawable(new RectShape());
		Paint p = drawable.getPaint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(strokeWidth);
		// setBackground replaces the black colour set in init(), so the background becomes only
		// the white outline.
		setBackground(drawable);
	}

}
