/*
 * Builds the closing screen of an ad from six views, added in this order so that later views draw
 * on top: a blurred full-window image, a rounded white card, an app icon, a title, an overlay
 * image and a download button. Positions and sizes are fixed units multiplied by getRatio(),
 * chosen by orientation and, for the title, by whether lang is "jp". Callers supply the images,
 * text and download listener through the setters. startCard then makes the button clickable and
 * starts an endless fade, scale-up and bounce cycle on it.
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

public class DefaultEndCard extends BaseAdplayCard{
	private static final String TAG = "DefaultEndCard";

	private ImageView apkIconImage;
	private ImageView downloadBtnImage;
	private ImageView cardBackground;
	private ImageView endPageImage;
	private ImageView bgBlurImage;
	private AutoResizeTextView titleText;
	private static final int FADE_DURATION = 500;
	private static final int SCALE_UP_DURATION = 300;
	private static final int BOUNCE_DURATION = 800;
	/**
	 * Language code passed to the constructor. It must be non-null, because buildViews calls
	 * equals on it.
	 */
	private String lang = "en";
	/**
	 * Three animations that restart one another from their end listeners, forming a loop on the
	 * download button.
	 */
	Animation fadeAnimation, scaleUpAnimation, bounceAnimation;

	public DefaultEndCard(Context context, final int window_width, final int window_height,
					final int orientation, String lang) {
		super(context, window_width, window_height, orientation);
		this.lang = lang;
		buildViews();
	}

	private void buildViews() {
		int height, width, top_margin;

		// Converts 8 dp to pixels with the display density; at density 2.0 the corners get a
		// 16-pixel radius.
		float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
				.getDisplayMetrics());

		FrameLayout.LayoutParams bgBlurImageParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		bgBlurImage = new ImageView(mContext);
		cardBackground = new ImageView(mContext);
		apkIconImage = new ImageView(mContext);
		downloadBtnImage = new ImageView(mContext);
		endPageImage = new ImageView(mContext);
		titleText = new AutoResizeTextView(mContext);

		createAnimations();

		bgBlurImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(bgBlurImage, bgBlurImageParam);

		FrameLayout.LayoutParams cardBackgroundParam;

		// The landscape card is 846x483 units placed 122 units down. At ratio 1.5 that is 1269x724
		// pixels with a 183-pixel top margin, since 724.5 truncates to 724.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			top_margin = (int) (122 * getRatio());
			height = (int) (483 * getRatio());
			width = (int) (846 * getRatio());
			cardBackgroundParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		} else {
			top_margin = (int) (238 * getRatio());
			height = (int) (720 * getRatio());
			width = (int) (570 * getRatio());
			cardBackgroundParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		}

		cardBackgroundParam.setMargins(0, top_margin, 0, 0);

		// The eight radii are x and y pairs for the four corners. All are equal, so the corners
		// are evenly rounded.
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[] { cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null,
				null));
		drawable.getPaint().setColor(Constants.COLOR_BG_WHITE);
		cardBackground.setBackground(drawable);
		addView(cardBackground, cardBackgroundParam);

		FrameLayout.LayoutParams apkIconParam;

		// The icon is square. In both orientations it starts above the card's top edge and ends
		// below it (landscape 32 to 204 units against a card top at 122), so it straddles that
		// edge.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			top_margin = (int) (32 * getRatio());
			height = width = (int) (172 * getRatio());
			apkIconParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		} else {
			top_margin = (int) (161 * getRatio());
			height = width = (int) (198 * getRatio());
			apkIconParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		}

		apkIconParam.setMargins(0, top_margin, 0, 0);
		apkIconImage.setScaleType(ImageView.ScaleType.FIT_START);
		addView(apkIconImage, apkIconParam);

		FrameLayout.LayoutParams titleParam;

		// Japanese titles get a larger box (wider in landscape, wider and taller in portrait) and
		// a slightly different top margin.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(lang.equals("jp")) {
				top_margin = (int) (236 * getRatio());
				width = (int) (760 * getRatio());
				height = (int) (69* getRatio());
			} else {
				top_margin = (int) (229 * getRatio());
				width = (int) (662 * getRatio());
				height = (int) (69 * getRatio());
			}
			titleParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		} else {
			if(lang.equals("jp")) {
				top_margin = (int) (387 * getRatio());
				width = (int) (510 * getRatio());
				height = (int) (110 * getRatio());
			} else {
				top_margin = (int) (414 * getRatio());
				width = (int) (500 * getRatio());
				height = (int) (90 * getRatio());
			}
			titleParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		}

		titleParam.setMargins(0, top_margin, 0, 0);
		titleText.setGravity(Gravity.CENTER);
		// setTextSize(float) takes scaled pixels, so the title is set to 100 sp.
		titleText.setTextSize(100);
		titleText.setTextColor(Constants.COLOR_TEXT_BLACK);
		addView(titleText, titleParam);

		FrameLayout.LayoutParams endPageParam;

		// The overlay uses the same size and top margin as the card background and is added after
		// the icon and title, so its image draws over both.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			top_margin = (int) (122 * getRatio());
			width = (int) (846 * getRatio());
			height = (int) (483 * getRatio());
			
		} else {
			top_margin = (int) (238 * getRatio());
			width = (int) (570 * getRatio());
			height = (int) (720 * getRatio());
		}

		endPageParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		endPageParam.setMargins(0, top_margin, 0, 0);
		endPageImage.setScaleType(ImageView.ScaleType.FIT_START);
		addView(endPageImage, endPageParam);

		FrameLayout.LayoutParams downloadBtnParam;

		// In landscape the button starts 446 units down, inside the card that spans 122 to 605. In
		// portrait it starts at 755, inside the card that spans 238 to 958.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			top_margin = (int) (446 * getRatio());
			width = (int) (326 * getRatio());
			
			height = (int) (132 * getRatio());
		} else {
			top_margin = (int) (755 * getRatio());
			width = (int) (345 * getRatio());
			height = (int) (139 * getRatio());
		}

		downloadBtnParam = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
		downloadBtnParam.setMargins(0, top_margin, 0, 0);
		downloadBtnImage.setScaleType(ImageView.ScaleType.FIT_START);
		downloadBtnImage.setContentDescription("googleplay_btn");
		addView(downloadBtnImage, downloadBtnParam);

	}

	private void createAnimations() {
		// Both alpha ends are 1.0, so this stage leaves the button fully opaque and only holds it
		// still for 500 ms before the scale-up.
		fadeAnimation = new AlphaAnimation(1.0f, 1.0f);
		fadeAnimation.setDuration(FADE_DURATION);

		// Scales about the view's own centre (0.5 of its width and height) from 100% to 120% over
		// 300 ms.
		scaleUpAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleUpAnimation.setDuration(SCALE_UP_DURATION);

		// Returns from 120% to 100% over 800 ms, with BounceInterpolator making the size settle in
		// a few bounces.
		bounceAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		bounceAnimation.setDuration(BOUNCE_DURATION);
		bounceAnimation.setInterpolator(new BounceInterpolator());

		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// Each stage's end starts the next (fade, then scale-up, then bounce, then fade
			// again), so one cycle takes 1.6 s and no method in this class stops the loop.
			@Override
			public void onAnimationEnd(Animation animation) {
				if (downloadBtnImage != null) {
					downloadBtnImage.startAnimation(scaleUpAnimation);
				}
			}
		});

		scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (downloadBtnImage != null) {
					downloadBtnImage.startAnimation(bounceAnimation);
				}
			}
		});

		bounceAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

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
	 * A null bitmap leaves any current image in place and only paints the view's background black
	 * behind it.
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

	public void setTitleText(CharSequence title) {
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	public void setEndPageImage(Drawable img) {
		if (endPageImage != null) {
			endPageImage.setImageDrawable(img);
		}
	}

	/**
	 * setOnClickListener makes a view clickable, so setClickable(false) must come after it. The
	 * button then ignores taps until startCard runs.
	 */
	public void setDownloadBtnListener(View.OnClickListener pClickListener) {
		if (downloadBtnImage != null) {
			downloadBtnImage.setOnClickListener(pClickListener);
			downloadBtnImage.setClickable(false);
		}
	}

	/**
	 * Enables clicks in the same step that starts the loop, so the button only responds once the
	 * card has been started.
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
