/*
 * Checks ViewAdjuster.resetViewChild, which rescales layout sizes, margins and text size from a
 * design resolution to a screen resolution, including views nested below the root's direct
 * children. In fit mode one ratio applies to everything. In fill mode widths and heights each get
 * their own ratio. The second test shows that views without an id, or sharing one, are still
 * scaled.
 */
package com.garsalix.Utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewAdjusterTest {

	@Test
	public void resetViewChildScalesSizesMarginsAndTextFromTheDesign() {
		Context context = RuntimeEnvironment.getApplication();
		RelativeLayout root = new RelativeLayout(context);
		RelativeLayout box = new RelativeLayout(context);
		box.setId(1);
		RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(100, 200);
		boxParams.setMargins(10, 20, 0, 0);
		root.addView(box, boxParams);
		TextView text = new TextView(context);
		text.setId(2);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.setMargins(4, 0, 0, 0);
		box.addView(text, textParams);

		// 720x1280 design on a 360x800 screen: fitting keeps the smaller ratio, 0.5
		ViewAdjuster adjuster = new ViewAdjuster(720, 1280, 360, 800, false);
		adjuster.resetViewChild(context, root);

		// The width ratio is 360/720 = 0.5 and the height ratio is 800/1280 = 0.625, and fit keeps
		// 0.5. So box goes from 100x200 to 50x100, its margins from 10,20 to 5,10, and the 30 px
		// text to 15 px.
		assertEquals(0.5f, adjuster.getScreenScaleRatio(), 0.0001f);
		assertEquals(50, box.getLayoutParams().width);
		assertEquals(100, box.getLayoutParams().height);
		assertEquals(5, boxParams.leftMargin);
		assertEquals(10, boxParams.topMargin);
		// The nested text view's width 50 becomes 25 and its margin 4 becomes 2, which shows that
		// resetViewChild reaches grandchildren of the root.
		assertEquals(25, text.getLayoutParams().width);
		// WRAP_CONTENT is left as it is rather than multiplied by the ratio.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, text.getLayoutParams().height);
		assertEquals(2, textParams.leftMargin);
		assertEquals(15f, text.getTextSize(), 0.01f);

		// filling the screen stretches widths and heights by their own ratios
		ViewAdjuster fill = new ViewAdjuster(720, 1280, 360, 800, true);
		RelativeLayout.LayoutParams stretched = new RelativeLayout.LayoutParams(100, 200);
		RelativeLayout other = new RelativeLayout(context);
		RelativeLayout child = new RelativeLayout(context);
		child.setId(3);
		other.addView(child, stretched);
		fill.resetViewChild(context, other);
		// Fill reports the height ratio 0.625, yet the child's width is still scaled by 0.5 (100
		// to 50) while its height uses 0.625 (200 to 125).
		assertEquals(0.625f, fill.getScreenScaleRatio(), 0.0001f);
		assertEquals(50, child.getLayoutParams().width);
		assertEquals(125, child.getLayoutParams().height);
	}

	@Test
	public void resetViewChildScalesChildrenWithoutOrWithRepeatedIds() {
		Context context = RuntimeEnvironment.getApplication();
		RelativeLayout root = new RelativeLayout(context);
		TextView noId = new TextView(context);
		root.addView(noId, new RelativeLayout.LayoutParams(100, 40));
		RelativeLayout first = new RelativeLayout(context);
		RelativeLayout second = new RelativeLayout(context);
		first.setId(5);
		second.setId(5);
		root.addView(first, new RelativeLayout.LayoutParams(100, 200));
		root.addView(second, new RelativeLayout.LayoutParams(100, 200));

		// The id-less view and both views with id 5 are scaled, so nothing is skipped or merged by
		// id: 100x40 becomes 50x20, and each 100 wide becomes 50.
		new ViewAdjuster(720, 1280, 360, 800, false).resetViewChild(context, root);

		assertEquals(50, noId.getLayoutParams().width);
		assertEquals(20, noId.getLayoutParams().height);
		assertEquals(50, first.getLayoutParams().width);
		assertEquals(50, second.getLayoutParams().width);
	}
}
