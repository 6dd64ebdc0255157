/*
 * Every setTextSize call records the resulting pixel size as the upper bound. Each layout then
 * starts from that bound and lowers the size by 10% per step until the wrapped text fits the
 * height and its longest word fits on one line. Resizing goes through super.setTextSize, so the
 * bound itself never shrinks.
 */
package com.vm5.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text size, as set, is the largest: at layout the text shrinks until it fits
 * the view's box.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE_PX = 8f;
	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Compound padding includes any compound drawables, so the box is the area left for the
		// text itself.
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
			return;
		}
		TextPaint paint = new TextPaint(getPaint());
		// Starting from the maximum each time lets the text grow back when the box gets larger.
		float size = maxTextSize;
		while (size > MIN_TEXT_SIZE_PX) {
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
			// The longest-word test is needed because StaticLayout breaks a word too long for a
			// line, which would fit the height but split the word.
			if (layout.getHeight() <= height && paint.measureText(longestWord(text)) <= width) {
				break;
			}
			// Example: 20 → 18 → 16.2 → 14.58 and so on, clamped at 8. When the size reaches 8,
			// the loop ends untested, so 8 px is used even if the text still does not fit.
			size = Math.max(MIN_TEXT_SIZE_PX, size * 0.9f);
		}
		// Setting the size triggers another layout, which computes the same size and stops here.
		// The comparison keeps layouts from repeating.
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private static String longestWord(CharSequence text) {
		String longest = "";
		// Leading whitespace yields an empty first piece, which never wins the length test.
		for (String word : text.toString().split("\\s+")) {
			if (word.length() > longest.length()) {
				longest = word;
			}
		}
		return longest;
	}
}
