/*
 * Builds a fallback ad screen laid out like the end card but with no title. Its views are added in
 * order so that later ones draw on top: a blurred full-window image, a rounded white card, an app
 * icon, an overlay image and a download button. Sizes come from fixed units multiplied by
 * getRatio(), with placements chosen per orientation. Setters fill in the images and the download
 * listener, and startCard enables the button and starts its endless fade, scale-up and bounce
 * cycle.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vm5.adplay.Constants;

public class DefaultExceptionCard extends BaseAdplayCard{
	private static final String TAG = "DefaultExceptionCard";

	private ImageView apkIconImage;
	private ImageView downloadBtnImage;
	private ImageView cardBackground;
	private ImageView endPageImage;
	private ImageView bgBlurImage;
	
	private static final int FADE_DURATION = 500;
	private static final int SCALE_UP_DURATION = 300;
	private static final int BOUNCE_DURATION = 800;
	/**
	 * The three animations start one another from their end listeners. createAnimations assigns
	 * all three in the constructor, so they exist before startCard can run.
	 */
	Animation fadeAnimation, scaleUpAnimation, bounceAnimation;

	public DefaultExceptionCard(Context context, final int window_width, final int window_height,
					final int orientation) {
		super(context, window_width, window_height, orientation);
		buildViews();
	}

	private void buildViews() {
		// left_margin is set only in the landscape branch, where the icon is positioned by margins
		// instead of gravity.
		int height, width, top_margin, left_margin;

		// 8 dp converted to pixels, for example 24 pixels at density 3.0.
		float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

		FrameLayout.LayoutParams bgBlurImageParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		bgBlurImage = new ImageView(mContext);
		cardBackground = new ImageView(mContext);
		apkIconImage = new ImageView(mContext);
		endPageImage = new ImageView(mContext);
		downloadBtnImage = new ImageView(mContext);

		createAnimations();

		bgBlurImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(bgBlurImage, bgBlurImageParam);

		FrameLayout.LayoutParams cardBackgroundParam;

		// The landscape card is 878x476 units placed 94 down. At ratio 2 that is 1756x952 pixels
		// with a 188-pixel top margin.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			top_margin = (int) (94 * getRatio());
			width = (int) (878 * getRatio());
			height = (int) (476 * getRatio());
			cardBackgroundParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		} else {
			
			top_margin = (int) (238 * getRatio());
			height = (int) (720 * getRatio());
			width = (int) (570 * getRatio());
			cardBackgroundParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		}
		cardBackgroundParam.setMargins(0, top_margin, 0, 0);
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null, null));
		drawable.getPaint().setColor(Constants.COLOR_BG_WHITE);
		cardBackground.setBackground(drawable);
		addView(cardBackground, cardBackgroundParam);

		FrameLayout.LayoutParams apkIconParam;

		// In landscape the icon has no gravity, so a 206-unit left margin places it from the
		// top-left and it sits fully inside the card (161 to 341 units down, against the card's 94
		// to 570). In portrait it is centred and straddles the card's top edge at 238.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			left_margin = (int) (206 * getRatio());
			top_margin = (int) (161 * getRatio());
			height = width = (int) (180 * getRatio());
			apkIconParam = new FrameLayout.LayoutParams(width, height);
			apkIconParam.setMargins(left_margin, top_margin, 0, 0);

		} else {
			
			top_margin = (int) (161 * getRatio());
			height = width = (int) (198 * getRatio());
			apkIconParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
			apkIconParam.setMargins(0, top_margin, 0, 0);
		}

		
		apkIconImage.setScaleType(ImageView.ScaleType.FIT_START);
		addView(apkIconImage, apkIconParam);

		FrameLayout.LayoutParams endPageParam;

		// The overlay matches the card rectangle exactly and is added after the icon, so an opaque
		// overlay image covers the icon.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			top_margin = (int) (94 * getRatio());
			width = (int) (878 * getRatio());
			height = (int) (476 * getRatio());
			endPageParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		} else {
			top_margin = (int) (238 * getRatio());
			width = (int) (570 * getRatio());
			height = (int) (720 * getRatio());
			endPageParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		}

		endPageParam.setMargins(0, top_margin, 0, 0);
		endPageImage.setScaleType(ImageView.ScaleType.FIT_START);
		addView(endPageImage, endPageParam);

		FrameLayout.LayoutParams downloadBtnParam;

		// The landscape button spans 383 to 520 units down, above the card's lower edge at 570.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			top_margin = (int) (383 * getRatio());
			width = (int) (340 * getRatio());
			height = (int) (137 * getRatio());

			downloadBtnParam = new FrameLayout.LayoutParams(width, height,Gravity.CENTER_HORIZONTAL);
			downloadBtnParam.setMargins(0, top_margin, 0, 0);
		} else {
			top_margin = (int) (755 * getRatio());
			width = (int) (345 * getRatio());
			height = (int) (139 * getRatio());

			downloadBtnParam = new FrameLayout.LayoutParams(width, height,Gravity.CENTER_HORIZONTAL);
			downloadBtnParam.setMargins(0, top_margin, 0, 0);
		}
		downloadBtnImage.setScaleType(ImageView.ScaleType.FIT_START);
		downloadBtnImage.setContentDescription("googleplay_btn");
		addView(downloadBtnImage, downloadBtnParam);
	}

	private void createAnimations() {
		// Both alpha ends are 1.0, so this stage keeps the button opaque and acts as a 500 ms
		// pause before it grows.
		fadeAnimation = new AlphaAnimation(1.0f, 1.0f);
		fadeAnimation.setDuration(FADE_DURATION);

		scaleUpAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		scaleUpAnimation.setDuration(SCALE_UP_DURATION);

		// Shrinks the button from 120% back to 100% about its centre over 800 ms, with
		// BounceInterpolator making it settle in bounces.
		bounceAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		bounceAnimation.setDuration(BOUNCE_DURATION);
		bounceAnimation.setInterpolator(new BounceInterpolator());

		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			// Fade hands off to scale-up, scale-up to bounce, and bounce back to fade. This gives
			// a 1.6 s loop (500 + 300 + 800 ms) that nothing here stops.
			@Override
			public void onAnimationEnd(Animation animation) {
				if (downloadBtnImage != null) {
					downloadBtnImage.startAnimation(scaleUpAnimation);
				}
			}
		});

		scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (downloadBtnImage != null) {
					downloadBtnImage.startAnimation(bounceAnimation);
				}
			}
		});

		bounceAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (downloadBtnImage != null) {
					downloadBtnImage.startAnimation(fadeAnimation);
				}
			}
		});

	}

	public void setApkBgBlurImage(Drawable icon) {
		if (bgBlurImage != null) {
			bgBlurImage.setImageDrawable(icon);
		}
	}

	/**
	 * For a null bitmap the current image stays, and only the background behind it turns black.
	 */
	public void setApkBgBlurImage(Bitmap bm) {
		if (bgBlurImage != null) {
			if(bm != null)
				bgBlurImage.setImageBitmap(bm);
			else
				bgBlurImage.setBackgroundColor(Color.BLACK);
		}
	}

	public void setApkIconImage(Drawable icon) {
		if (apkIconImage != null) {
			apkIconImage.setImageDrawable(icon);
		}
	}

	public void setDownloadBtnImage(Drawable download_btn) {
		if (downloadBtnImage != null)
			downloadBtnImage.setImageDrawable(download_btn);
	}

	public void setEndPageImage(Drawable img) {
		if (endPageImage != null) {
			endPageImage.setImageDrawable(img);
		}
	}
	
	/**
	 * setOnClickListener makes the view clickable, so clicks are disabled right after it. They are
	 * turned back on only in startDownloadBtnAnimation.
	 */
	public void setDownloadBtnListener(View.OnClickListener pClickListener) {
		if (downloadBtnImage != null) {
			downloadBtnImage.setOnClickListener(pClickListener);
			downloadBtnImage.setClickable(false);
		}
	}

	/**
	 * Called from startCard. Enabling clicks and starting the loop in one step ties the button's
	 * activation to the card start.
	 */
	private void startDownloadBtnAnimation() {
		if (downloadBtnImage != null) {
			downloadBtnImage.setClickable(true);
			downloadBtnImage.startAnimation(fadeAnimation);
		}
	}

	@Override
	public void startCard() {
		startDownloadBtnAnimation();
	}

	@Override
	public void endCard() {

	}

}
