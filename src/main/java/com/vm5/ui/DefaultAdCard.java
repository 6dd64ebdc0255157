/*
 * Lays out a full-window ad card with a top bar of three images: a centred title, a close button
 * on the left and a store button on the right, all sized per orientation through getRatio().
 * Callers fill in the images and click listeners through the setters after construction.
 * hideTopBar and fadeInTopBar switch all three images together and keep topBarHidden in step with
 * those calls. On tablet layouts a white stroke border is set as a LayerDrawable background, and
 * its alpha is zeroed and faded back along with the bar.
 */
package com.vm5.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vm5.utils.AdLog;

/**
 * 廣告卡片畫面
 * <p>上方控制功能區包含以下
 * <ul>
 * <li>關閉廣告按鈕
 * <li>廣告商店連結按鈕
 * <li>圖形標題
 * </ul>
 */
public class DefaultAdCard extends BaseAdplayCard {
	private static final String TAG = "DefaultAdCard";

	private ImageView adplayTitleImage;
	private ImageView closeBtnImage;
	private ImageView storeBtnImage;
	/**
	 * Stroke width in pixels, 4 scaled by getRatio(). It also enlarges the card and bar heights in
	 * tablet landscape.
	 */
	private int strokeWidth;
	private boolean topBarHidden = false;
	private LayerDrawable layerDrawable;

	public DefaultAdCard(Context context, final int window_width,
			final int window_height, final int orientation) {
		super(context, window_width, window_height, orientation);

		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			strokeWidth = (int) Math.round(4 * getRatio());
		} else {
			strokeWidth = (int) Math.round(4 * getRatio());
		}

		buildViews();
	}

	/**
	 * Wraps a single white stroke rectangle in a LayerDrawable so that layer insets can move two
	 * of its sides.
	 */
	private void addTabletBorder() {
		ShapeDrawable drawable = new ShapeDrawable(new RectShape());
		Paint p = drawable.getPaint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(strokeWidth);
		Drawable backgrounds[] = new Drawable[1];
		backgrounds[0] = drawable;

		layerDrawable = new LayerDrawable(backgrounds);
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Negative left and right insets widen the layer by strokeWidth on each side, pushing
			// those stroke lines past the view's edges and leaving the top and bottom lines inside
			// it. Portrait does the same vertically.
			layerDrawable.setLayerInset(0, -strokeWidth, 0, -strokeWidth, 0);
		} else {
			layerDrawable.setLayerInset(0, 0, -strokeWidth, 0, -strokeWidth);
		}
		setBackground(layerDrawable);
	}

	private void buildViews() {
		final int height = mWindowHeight;
		final int width = mWindowWidth;
		int height_top_bar;
		int width_adplay_title;
		int width_close_store_btn;
		int height_close_store_btn;

		AdLog.d(TAG, String.format("width=%d, height=%d", width, height));

		// Tablet landscape cards grow by one strokeWidth in height and are centred on both axes to
		// leave room for the border. For example, a height of 720 with a 6-pixel stroke becomes
		// 726.
		if (isTabletLayout() && mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
					height + strokeWidth, Gravity.CENTER);
			setLayoutParams(lp);
		} else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
					height, Gravity.CENTER_HORIZONTAL);
			setLayoutParams(lp);
		}

		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			height_top_bar = (int) (52 * getRatio());
			width_adplay_title = (int) (715 * getRatio());
		} else {
			height_top_bar = (int) (58 * getRatio());
			width_adplay_title = (int) (293 * getRatio());
		}

		// The top bar grows by the same stroke; at ratio 1.5, 52 * 1.5 = 78 plus 6 gives 84.
		if (isTabletLayout() && mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			height_top_bar += strokeWidth;
		}

		/*
		 * Top Bar ==Start==
		 */
		FrameLayout.LayoutParams top_bar_layout = new FrameLayout.LayoutParams(
				width_adplay_title, height_top_bar, Gravity.CENTER_HORIZONTAL);

		adplayTitleImage = new ImageView(mContext);
		addView(adplayTitleImage, top_bar_layout);
		/*
		 * ==End==
		 */
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			height_close_store_btn = (int) (52 * getRatio());
			width_close_store_btn = (int) (283 * getRatio());
		} else {
			height_close_store_btn = (int) (58 * getRatio());
			width_close_store_btn = (int) (213 * getRatio());
		}

		if (isTabletLayout() && mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			height_close_store_btn += strokeWidth;
		}

		/*
		 * CLOSE Button ==Start==
		 */
		FrameLayout.LayoutParams close_btn_layout = new FrameLayout.LayoutParams(
				width_close_store_btn, height_close_store_btn);

		// With no gravity the close button sits at the top-left, and FIT_START aligns its image to
		// that corner.
		closeBtnImage = new ImageView(mContext);
		closeBtnImage.setContentDescription("close_btn");
		closeBtnImage.setScaleType(ImageView.ScaleType.FIT_START);
		addView(closeBtnImage, close_btn_layout);
		/*
		 * ==End==
		 */

		/*
		 * Store Button ==Start==
		 */
		FrameLayout.LayoutParams store_btn_layout = new FrameLayout.LayoutParams(
				width_close_store_btn, height_close_store_btn, Gravity.RIGHT);
		// Gravity.RIGHT together with FIT_END mirrors the close button, keeping the store image
		// flush against the right edge.
		storeBtnImage = new ImageView(mContext);
		storeBtnImage.setContentDescription("store_btn");
		storeBtnImage.setScaleType(ImageView.ScaleType.FIT_END);
		addView(storeBtnImage, store_btn_layout);
		/*
		 * ==End==
		 */

		if (isTabletLayout())
			addTabletBorder();

	}

	public void setAdplayTitleImage(Drawable top_bar_icon) {
		if (adplayTitleImage != null) {
			adplayTitleImage.setImageDrawable(top_bar_icon);
		}
	}

	public void setCloseBtnImage(Drawable close_icon) {
		if (closeBtnImage != null) {
			closeBtnImage.setImageDrawable(close_icon);
		}
	}

	public void setStoreBtnImage(Drawable store_icon) {
		if (storeBtnImage != null) {
			storeBtnImage.setImageDrawable(store_icon);
		}
	}

	public void setCloseBtnListener(OnClickListener pClickListener) {
		if (closeBtnImage != null) {
			closeBtnImage.setOnClickListener(pClickListener);
		}
	}

	public void setStoreBtnListener(OnClickListener pClickListener) {
		if (storeBtnImage != null) {
			storeBtnImage.setOnClickListener(pClickListener);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps each image's size in the layout, so the bar reappears in
	 * the same place.
	 */
	public void hideTopBar() {
		topBarHidden = true;

		if (storeBtnImage != null) {

			storeBtnImage.setVisibility(View.INVISIBLE);

		}
		if (adplayTitleImage != null) {

			adplayTitleImage.setVisibility(View.INVISIBLE);
		}
		if (closeBtnImage != null) {

			closeBtnImage.setVisibility(View.INVISIBLE);
		}

		// layerDrawable is created only when buildViews took the tablet path, so this call relies
		// on isTabletLayout() giving the same answer now.
		if (isTabletLayout())
			layerDrawable.setAlpha(0);
	}

	public void fadeInTopBar() {
		topBarHidden = false;

		// A single AlphaAnimation instance drives all three images, so they fade from transparent
		// to opaque together over 1000 ms.
		Animation ani = new AlphaAnimation(0.0f, 1.0f);
		ani.setDuration(1000);

		if (storeBtnImage != null) {
			storeBtnImage.setVisibility(View.VISIBLE);
			storeBtnImage.startAnimation(ani);
		}
		if (adplayTitleImage != null) {
			adplayTitleImage.setVisibility(View.VISIBLE);
			adplayTitleImage.startAnimation(ani);

		}
		if (closeBtnImage != null) {
			closeBtnImage.setVisibility(View.VISIBLE);
			closeBtnImage.startAnimation(ani);
		}

		if (isTabletLayout()) {
			if (layerDrawable != null) {
				// This animates the border drawable's alpha from 0 to 255 over 1000 ms, the
				// duration of the shared view fade.
				ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
						layerDrawable,
						PropertyValuesHolder.ofInt("alpha", 0, 255));
				animator.setDuration(1000);
				animator.start();
			}
		}

	}

	/**
	 * Reports the flag set by hideTopBar and cleared by fadeInTopBar; it follows those calls, not
	 * the views' actual visibility.
	 */
	public boolean isTopBarHidden() {
		return topBarHidden;
	}
}
