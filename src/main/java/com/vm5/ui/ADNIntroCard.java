/*
 * Shows an animated intro card over a full-window background image: a text card slides up from
 * below the screen, a play box slides in from the right edge and an exit box from the left edge,
 * and the play button then pulses in a loop. Every size and position is a ratio of the window
 * width or height, with separate portrait and landscape values. The animations are chained through
 * their listeners, and the exit box's slide-in starts a Timer that counts down once a second. The
 * Timer posts each tick to a Handler, and when the count reaches zero the card reports an
 * auto-start through SideTabIntroCardCallBack. The two click entry points act only once the pulse
 * has begun; each stops the countdown and slides everything out, and the card then reports that
 * the layout has disappeared. release() detaches listeners and animations, stops the timer and
 * drops the callback.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vm5.utils.AdLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ADNIntroCard extends DefaultIntroCard {

	private static final String SIDE_TAB_TAG = "SideTabAdCard";
	/**
	 * Remaining whole seconds. The setter writes it, and so does the Timer thread in
	 * startCountdown, which counts it down one step per tick.
	 */
	private long currentSec;
	private long autoStartDelayMills;
	/**
	 * Stores the delay and recomputes the seconds by integer division, so 5500 ms gives 5. The
	 * constructor calls this before initViews. startCountdown later recomputes currentSec from the
	 * field again.
	 */
	public void setAutoStartDelayMills(long autoStartDelayMills) {
		this.autoStartDelayMills = autoStartDelayMills;
		this.currentSec = autoStartDelayMills / 1000;
	}

	public long getCurrentSec() {
		return currentSec;
	}

	/**
	 * Truncates to whole seconds, for example 5000 ms gives 5.
	 */
	public long getAutoStartDelaySec() {
		return autoStartDelayMills / 1000L;
	}

	/**
	 * Receives the countdown Timer's messages and runs them on the Looper of the thread that built
	 * the card. It holds the card only weakly, so a queued message does not keep the card
	 * reachable. A message that arrives after the card has been collected is dropped.
	 */
	private static class CardHandler extends Handler {
		private static final int MSG_COUNTDOWN = 0;
		private static final int MSG_AUTO_START = 1;
		private WeakReference<ADNIntroCard> cardRef;

		private CardHandler(ADNIntroCard card) {
			this.cardRef = new WeakReference<ADNIntroCard>(card);
		}

		@Override
		public void handleMessage(Message msg) {
			// Null once the card has been garbage collected; every message is then ignored.
			final ADNIntroCard card = cardRef.get();

			if (card != null) {
				if (msg.what == MSG_COUNTDOWN) {
					// arg1 carries the seconds left after this tick, already decremented by the
					// timer task.
					card.updateCountdownText(msg.arg1);

				} else if (msg.what == MSG_AUTO_START) {
					// Turns off clicks on the play box during the delay before onAutoStart.
					// stopCountdown removes the delayed runnable as well, because it is posted to
					// this same handler.
					card.playContainer.setClickable(false);

					postDelayed(new Runnable() {
						@Override
						public void run() {
							if (card.layoutCallBack != null)
								card.layoutCallBack.onAutoStart();
						}
					}, LayoutRatios.CLICK_DELAY_MS);
				}
			}
		}
	}

	/**
	 * Ratios are fractions of the window size. Widths, the tab size and the tab margin multiply
	 * mWidth; tops, heights and bottoms multiply mHeight. The timing constants are in
	 * milliseconds.
	 */
	private static class LayoutRatios {
		private static final float BOX_TOP_RATIO_LANDSCAPE = 0.475f;
		private static final float PLAY_HEIGHT_RATIO_LANDSCAPE = 0.236f;
		private static final float PLAY_WIDTH_RATIO_LANDSCAPE = 0.255f;
		private static final float PLAY_TAB_MARGIN_LANDSCAPE = 0.139f;
		private static final float TAB_SIZE_LANDSCAPE = 0.097f;
		private static final float CARD_HEIGHT_LANDSCAPE = 0.291f;
		private static final float TAB_TOP_LANDSCAPE = 0.502f;
		private static final int BRAND_COLOR = Color.rgb(252, 152, 28);  
		
		private static final boolean FLAG_ON = true;
		private static final boolean FLAG_OFF = false;
		/**
		 * Appended to the seconds number to form the countdown label, both in showCard and on each
		 * tick.
		 */
		private static final String COUNTDOWN_SUFFIX = "\u79d2\u5f8c\u81ea\u52d5\u958b\u59cb\u8a66\u73a9";
		private static final String EMPTY_TEXT = "";
		
		private static final int DEFAULT_DURATION_MS = 500 ;
		private static final int  INTRO_INTERPOLATOR_TENSION = 2 ;
		private static final long SCALE_DURATION_MS = 200l ;
		
		/**
		 * Serves as the start offset of tabMoveAnim in both orientations, and also as its duration
		 * in portrait.
		 */
		private static final long MOVE_DELAY_MS = 500l;
		private static final long MIN_SECONDS = 5l;
		/**
		 * Default delay used by the five-argument constructor: 5000 ms gives a 5-second countdown.
		 */
		private static final long DEFAULT_DELAY_MS = 5000l;
		/**
		 * Gap between disabling the play box and calling onAutoStart.
		 */
		private static final long CLICK_DELAY_MS = 300l ;
		
		private static final float CARD_TOP_LANDSCAPE = 0.709f;
		private static final float CARD_HEIGHT_PORTRAIT = 0.18f;
		private static final float CARD_WIDTH_PORTRAIT = 1.0f;

		private static final float TEXT_BOTTOM_LANDSCAPE = 0.133f;
		private static final float TEXT_WIDTH_LANDSCAPE = 0.292f;
		private static final float TEXT_HEIGHT_LANDSCAPE = 0.09f;
		
		private static final float BOX_TOP_RATIO_PORTRAIT = 0.627f;
		private static final float PLAY_HEIGHT_RATIO_PORTRAIT = 0.127f;
		private static final float PLAY_WIDTH_RATIO_PORTRAIT = 0.432f;
		private static final float PLAY_TAB_MARGIN_PORTRAIT = 0.233f;
		private static final float TAB_TOP_PORTRAIT = 0.644f;
		private static final float TAB_SIZE_PORTRAIT = 0.167f;
		private static final float CARD_WIDTH_LANDSCAPE = 0.748f;
		private static final float CARD_TOP_PORTRAIT = 0.82f;
		private static final float TEXT_WIDTH_PORTRAIT = 0.505f;
		
		private static final float TEXT_HEIGHT_PORTRAIT = 0.05f;
		private static final float TEXT_BOTTOM_PORTRAIT = 0.072f;

		/**
		 * Each getter below returns the portrait constant when isPortrait is true, and the
		 * landscape constant otherwise.
		 */
		private static float getBoxTopRatio(boolean isPortrait) {
			return isPortrait ? BOX_TOP_RATIO_PORTRAIT : BOX_TOP_RATIO_LANDSCAPE;
		}

		private static float getPlayWidthRatio(boolean isPortrait) {
			return isPortrait ? PLAY_WIDTH_RATIO_PORTRAIT : PLAY_WIDTH_RATIO_LANDSCAPE;
		}

		private static float getPlayHeightRatio(boolean isPortrait) {
			return isPortrait ? PLAY_HEIGHT_RATIO_PORTRAIT : PLAY_HEIGHT_RATIO_LANDSCAPE;
		}

		private static float getPlayTabMargin(boolean isPortrait) {
			return isPortrait ? PLAY_TAB_MARGIN_PORTRAIT : PLAY_TAB_MARGIN_LANDSCAPE;
		}

		private static float getTabTopRatio(boolean isPortrait) {
			return isPortrait ? TAB_TOP_PORTRAIT : TAB_TOP_LANDSCAPE;
		}

		private static float getTabSizeRatio(boolean isPortrait) {
			return isPortrait ? TAB_SIZE_PORTRAIT : TAB_SIZE_LANDSCAPE;
		}

		private static float getCardWidthRatio(boolean isPortrait) {
			return isPortrait ? CARD_WIDTH_PORTRAIT : CARD_WIDTH_LANDSCAPE;
		}

		private static float getCardHeightRatio(boolean isPortrait) {
			return isPortrait ? CARD_HEIGHT_PORTRAIT : CARD_HEIGHT_LANDSCAPE;
		}

		private static float getCardTopRatio(boolean isPortrait) {
			return isPortrait ? CARD_TOP_PORTRAIT : CARD_TOP_LANDSCAPE;
		}

		private static float getTextBottomRatio(boolean isPortrait) {
			return isPortrait ? TEXT_BOTTOM_PORTRAIT : TEXT_BOTTOM_LANDSCAPE;
		}

		private static float getTextWidthRatio(boolean isPortrait) {
			return isPortrait ? TEXT_WIDTH_PORTRAIT : TEXT_WIDTH_LANDSCAPE;
		}

		private static float getTextHeightRatio(boolean isPortrait) {
			return isPortrait ? TEXT_HEIGHT_PORTRAIT : TEXT_HEIGHT_LANDSCAPE;
		}
	}

	/**
	 * onAutoStart fires 300 ms after the countdown reaches zero. onLayoutDisappear fires once per
	 * click path: with true after the play button's grow-and-fade ends, or with false after the
	 * exit box finishes sliding out on the exit path.
	 */
	public interface SideTabIntroCardCallBack {
		void onAutoStart();

		void onLayoutDisappear(boolean hasClicked);
	}

	/**
	 * Created during field initialisation, so it binds to the Looper of the thread that constructs
	 * the card.
	 */
	private CardHandler cardHandler = new CardHandler(this);
	private boolean isCountdown;
	private boolean isPortrait;
	/**
	 * Keeps the pulse loop going. The click methods clear it, and the loop then stops after the
	 * current shrink-back.
	 */
	private boolean pulseEnabled = true;
	/**
	 * Set only by startClickAnimation. It decides whether the exit box's slide-out end or the tab
	 * fade end reports the disappearance.
	 */
	private boolean hasClicked = false;
	/**
	 * Set each time the grow pulse starts. It gates both click methods, which reset it, so a
	 * second click is ignored.
	 */
	private boolean pulseReady = false;
	private SideTabIntroCardCallBack layoutCallBack;

	/**
	 * The animations below are all built in showCard, are null until startCard runs, and are
	 * nulled again by release.
	 */
	private Animation introAnim;
	private Animation textContainerOutAnim;
	private Animation playContainerOutAnim;
	private Animation exitContainerInAnim;
	private Animation exitContainerOutAnim;
	private AnimationSet tabFadeAnim;
	private Animation playPulseBackAnim;
	private Animation playPulseAnim;
	private Animation exitScaleInAnim;
	private Animation playScaleInAnim;
	private Animation tabMoveAnim;
	private Animation playContainerInAnim;

	private FrameLayout textContainer;
	private FrameLayout playContainer;
	private FrameLayout exitContainer;

	private ImageView playBtnImage;
	private ImageView exitBtnImage;
	private ImageView whiteImage;
	private ImageView apkBgImage;
	private ImageView playTabImage;
	private ImageView exitTabImage;

	private View playTouchArea;

	private TextView countdownText;

	/**
	 * Created lazily by startCountdown; stopCountdown cancels it and nulls it.
	 */
	private Timer countdownTimer;

	
	public ADNIntroCard(Context context, int window_width, int window_height,
			int orientation, boolean isCountdown, long autoStartDelayMills) {
		super(context, window_width, window_height, orientation);

		this.isCountdown = isCountdown;
		// mOrientation is the superclass field compared against the Android portrait constant.
		// Every ratio lookup below reads this flag.
		this.isPortrait = mOrientation == Configuration.ORIENTATION_PORTRAIT;

		setAutoStartDelayMills(autoStartDelayMills);
		// Only creates the views. Layout params and animations wait until startCard.
		initViews();
	}

	public ADNIntroCard(Context context, int window_width, int window_height,
			int orientation, boolean isCountdown) {

		// Uses a 5000 ms delay.
		this(context, window_width, window_height, orientation, isCountdown,
				LayoutRatios.DEFAULT_DELAY_MS);
	}

	/**
	 * Builds the view tree. Only the top-level views are added here; their children are added into
	 * the containers in showCard. In a FrameLayout later children draw on top, so textContainer is
	 * topmost and the transparent playTouchArea sits above playContainer. The containers and both
	 * button images start INVISIBLE, and animation listeners reveal them.
	 */
	private void initViews() {
		AdLog.d("ADNIntroCard","initView Start");
		// apkBgImage : App Cover Image
		// textContainer : Area for Auto Countdown
		// playContainer : Container for Play Button
		// exitContainer : Container for Exit Button
		// playTabImage : Background of Play Button
		// exitTabImage : Background of Exit Button
		// playBtnImage : Image of Play Button
		// exitBtnImage : Image of Exit Button
		// countdownText : Text for countdown

		textContainer = new FrameLayout(mContext);
		playContainer = new FrameLayout(mContext);
		exitContainer = new FrameLayout(mContext);

		apkBgImage = new ImageView(mContext);
		playBtnImage = new ImageView(mContext);
		exitBtnImage = new ImageView(mContext);
		whiteImage = new ImageView(mContext);

		playTabImage = new ImageView(mContext);
		playTouchArea = new View(mContext);
		exitTabImage = new ImageView(mContext);
		countdownText = new TextView(mContext);

		apkBgImage.setScaleType(ImageView.ScaleType.FIT_XY);
		playBtnImage.setScaleType(ImageView.ScaleType.FIT_XY);
		exitBtnImage.setScaleType(ImageView.ScaleType.FIT_XY);
		whiteImage.setScaleType(ImageView.ScaleType.FIT_XY);

		playTabImage.setScaleType(ImageView.ScaleType.FIT_XY);

		exitTabImage.setScaleType(ImageView.ScaleType.FIT_XY);


		textContainer.setVisibility(View.INVISIBLE);
		playContainer.setVisibility(View.INVISIBLE);
		exitContainer.setVisibility(View.INVISIBLE);
		playBtnImage.setVisibility(View.INVISIBLE);
		exitBtnImage.setVisibility(View.INVISIBLE);
		
		AdLog.d("ADNIntroCard","initView End");
		
		addView(apkBgImage);
		addView(playContainer);
		addView(playTouchArea);
		addView(exitContainer);
		addView(textContainer);
	
	}

	/**
	 * Moves a view by rewriting its FrameLayout margins every frame instead of applying a matrix
	 * transform, so its laid-out position, and with it the clickable area, really moves. It is an
	 * inner class so that it can read the card's mWidth and mHeight. The target must carry
	 * FrameLayout.LayoutParams.
	 */
	private class SlideAnimation extends Animation {
		private static final int MODE_LINEAR = 0;
		private static final int MODE_OVERSHOOT = 1;

		private static final int DIRECTION_RIGHT = 0;
		private static final int DIRECTION_LEFT = 1;
		private static final int DIRECTION_TOP = 2;
		private static final int DIRECTION_BOTTOM = 3;
		private static final int DIRECTION_NONE = -1;

		private View target;
		private int fromX;
		private int fromY;
		private int toX;
		private int toY;

		private int sideBar = DIRECTION_NONE;
		private int viewWidth;
		private int viewHeight;

		/**
		 * Arguments run fromX, toX, fromY, toY, all as left and top margins in pixels. Any mode
		 * other than the two listed keeps Animation's default interpolator.
		 */
		private SlideAnimation(View target, int fromX, int toX, int fromY, int toY, int mode, int duration) {
			this.target = target;
			this.fromX = fromX;
			this.fromY = fromY;
			this.toX = toX;
			this.toY = toY;
			setDuration(duration);

			if (mode == MODE_LINEAR)
				setInterpolator(new LinearInterpolator());
			else if (mode == MODE_OVERSHOOT)
				setInterpolator(new AnticipateOvershootInterpolator(
						LayoutRatios.INTRO_INTERPOLATOR_TENSION));
			AdLog.d(SIDE_TAB_TAG, "fromx: " + this.fromX + "toX: " + this.toX);
		}

		private SlideAnimation(View target, int fromX, int toX, int fromY, int toY, int mode) {
			this(target, fromX, toX, fromY, toY, mode, LayoutRatios.DEFAULT_DURATION_MS);
		}

		// Moves the target by changing its margins; clampToSide stretches it
		// at the side it is attached to.
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			//LayoutParam decides the margin of the View
			ViewGroup.LayoutParams param = target.getLayoutParams();
			// margins: left, top, right, bottom
			int margins[] = new int[4];
			
			// Linear blend of the endpoints, for example from 1080 to 614 at 0.5 gives 847. The
			// anticipate-overshoot interpolator can push the time outside 0..1, which moves the
			// margin past either endpoint.
			margins[0] = (int) ((toX - fromX) * interpolatedTime + fromX);
			margins[1] = (int) ((toY - fromY) * interpolatedTime + fromY);
			// The right and bottom margins are the complements of the left and top ones for a view
			// of the configured size. For example, 1080 - 466 - 614 = 0 means the view is flush
			// right. tabMoveAnim is never configured, so it uses a size of 0 here.
			margins[2] = mWidth - viewWidth - margins[0];
			margins[3] = mHeight - viewHeight - margins[1];
			clampToSide(margins);
			
			AdLog.d(SIDE_TAB_TAG, "m0: " + margins[0] + "m2: " + margins[2] + "m3: " + margins[3]);
			((FrameLayout.LayoutParams) param).setMargins(margins[0], margins[1], margins[2], margins[3]);
			target.requestLayout();
		}

		/**
		 * When an overshoot carries an edge-attached view past its resting point, this widens or
		 * heightens the view and zeroes the margin on its edge side, so no gap opens at that edge.
		 * For example, the exit box sliding from -466 to 0 that overshoots to a left margin of 30
		 * becomes 496 wide with left margin 0.
		 */
		private void clampToSide(int margins[]) {
			ViewGroup.LayoutParams param = target.getLayoutParams();
			// Views without a configured side, such as the play button in tabMoveAnim, slide
			// without any stretching.
			if (sideBar == DIRECTION_NONE)
				return;
			if (sideBar == DIRECTION_LEFT) {
				if (margins[0] >= maxOf(fromX, toX)) {
					param.width = mWidth - margins[2];
					margins[0] = 0;
				}
			} else if (sideBar == DIRECTION_TOP) {
				if (margins[1] >= maxOf(fromY, toY)) {
					param.height = mHeight - margins[3];
					margins[1] = 0;
				}
			} else if (sideBar == DIRECTION_RIGHT) {
				if (margins[0] <= minOf(fromX, toX)) {
					param.width = mWidth - margins[0];
					margins[2] = 0;
				}
			} else if (sideBar == DIRECTION_BOTTOM) {
				if (margins[1] <= minOf(fromY, toY)) {
					param.height = mHeight - margins[1];
					margins[3] = 0;
				}
			}
			AdLog.d(SIDE_TAB_TAG, "margin0:" + margins[0] + " margins2:" + margins[2]);
			AdLog.d(SIDE_TAB_TAG, "lpwidth : " + param.width + "sideBar: " + sideBar);
		}

		private int minOf(int first, int second) {
			return first <= second ? first : second;
		}

		private int maxOf(int first, int second) {
			return first <= second ? second : first;
		}
 
		/**
		 * Must be called before the animation starts for edge-attached views, because viewWidth
		 * and viewHeight feed the complement margins.
		 */
		private void configure(int sideBar, int viewWidth, int viewHeight) {
			this.sideBar = sideBar;
			this.viewHeight = viewHeight;
			this.viewWidth = viewWidth;
		}

		private void clearTarget() {
			target = null;
		}

	}

	/**
	 * Sizes every view from the window, builds all twelve animations, adds the child views into
	 * their containers and starts the chain. Because it adds views to parents, it runs once per
	 * card. Android rejects adding a view that already has a parent.
	 */
	private void showCard(boolean isCountdown) {

		AdLog.d("ADNIntroCard","Show Card Start");

		// Example in portrait at 1080x1920: the card is 1080 wide and (int)(1920*0.18) = 345 tall.
		FrameLayout.LayoutParams containerLaP = new FrameLayout.LayoutParams((int) (mWidth * LayoutRatios.getCardWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getCardHeightRatio(isPortrait)));

		// bottomMargin -mHeight places textContainer below the screen before it slides in
		containerLaP.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		containerLaP.bottomMargin = -mHeight;

		// SlideAnimation arguments: target, fromX, toX, fromY, toY, mode
		introAnim = new SlideAnimation(textContainer, (mWidth - (int) (mWidth * LayoutRatios.getCardWidthRatio(isPortrait))) / 2,
				(mWidth - (int) (mWidth * LayoutRatios.getCardWidthRatio(isPortrait))) / 2, mHeight,  (int) (mHeight * LayoutRatios.getCardTopRatio(isPortrait)),
				SlideAnimation.MODE_OVERSHOOT);
		
		((SlideAnimation) introAnim).configure(SlideAnimation.DIRECTION_BOTTOM,
				(int) (mWidth * LayoutRatios.getCardWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getCardHeightRatio(isPortrait)));
		
		introAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				textContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// First link of the chain: the play box slides in only once the text card has
				// landed.
				playContainer.startAnimation(playContainerInAnim);
			}
		});
		
		// Drops the card from its top position to 110% of mHeight, for example 1188 at 1080 high,
		// so it ends fully off-screen. Both click paths use it.
		textContainerOutAnim = new SlideAnimation(textContainer, (mWidth - (int) (mWidth * LayoutRatios.getCardWidthRatio(isPortrait))) / 2,
				(mWidth - (int) (mWidth * LayoutRatios.getCardWidthRatio(isPortrait))) / 2, (int) (mHeight * LayoutRatios.getCardTopRatio(isPortrait)),
				mHeight * 11/10, SlideAnimation.MODE_OVERSHOOT);
		((SlideAnimation) textContainerOutAnim).configure(
				SlideAnimation.DIRECTION_BOTTOM,
				(int) (mWidth * LayoutRatios.getCardWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getCardHeightRatio(isPortrait)));

		// Invisible hit area with the play box's width and 1.5 times its height, anchored
		// bottom-end. Its bottom margin mHeight*(1 - boxTop - playHeight) lines its bottom up with
		// the box's bottom. In portrait at 1920 high it is 365 px tall against a 243 px box, so
		// taps up to about 120 px above the box still hit it.
		FrameLayout.LayoutParams touchAreaLap = new FrameLayout.LayoutParams(
				(int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getPlayHeightRatio(isPortrait) * 1.5));
		
		touchAreaLap.gravity = Gravity.BOTTOM | Gravity.END;
		touchAreaLap.bottomMargin = (int) (mHeight * (1 - LayoutRatios.getBoxTopRatio(isPortrait) - LayoutRatios.getPlayHeightRatio(isPortrait)));

		FrameLayout.LayoutParams playLap = new FrameLayout.LayoutParams(
				(int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getPlayHeightRatio(isPortrait)));

		playLap.gravity = Gravity.END | Gravity.TOP;
		// Parks the box two screen heights down until its slide-in rewrites the margins.
		playLap.topMargin = mHeight * 2;

		// Slides from a left margin of mWidth, just off the right edge, to mWidth - playWidth. For
		// example, in portrait at 1080 wide the play box is 466 wide and stops at 614. y stays at
		// the box top.
		playContainerInAnim = new SlideAnimation(playContainer, mWidth, (mWidth - (int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait))),
				(int) (mHeight * LayoutRatios.getBoxTopRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getBoxTopRatio(isPortrait)), SlideAnimation.MODE_OVERSHOOT);
		((SlideAnimation) playContainerInAnim).configure(SlideAnimation.DIRECTION_RIGHT,
				(int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getPlayHeightRatio(isPortrait)));
		playContainerInAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				playContainer.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				playBtnImage.setVisibility(View.VISIBLE);
				// The play button appears only after its box has arrived, and then grows from
				// zero.
				playBtnImage.startAnimation(playScaleInAnim);

			}
		});

		// Mirror of the slide-in: from its resting left margin out past the right edge.
		playContainerOutAnim = new SlideAnimation(playContainer,
				(mWidth - (int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait))), mWidth,
				(int) (mHeight * LayoutRatios.getBoxTopRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getBoxTopRatio(isPortrait)),
				SlideAnimation.MODE_OVERSHOOT);
		((SlideAnimation) playContainerOutAnim).configure(
				SlideAnimation.DIRECTION_RIGHT,
				(int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getPlayHeightRatio(isPortrait)));

		FrameLayout.LayoutParams exitLap = new FrameLayout.LayoutParams(
				(int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getPlayHeightRatio(isPortrait)));

		exitLap.gravity = Gravity.START | Gravity.TOP;
		exitLap.topMargin = mHeight * 2;

		// Slides from a left margin of -playWidth, fully off the left edge, to 0.
		exitContainerInAnim = new SlideAnimation(exitContainer,
				-(int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait)), 0,
				(int) (mHeight * LayoutRatios.getBoxTopRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getBoxTopRatio(isPortrait)),
				SlideAnimation.MODE_OVERSHOOT);
		((SlideAnimation) exitContainerInAnim).configure(
				SlideAnimation.DIRECTION_LEFT,
				(int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getPlayHeightRatio(isPortrait)));
		exitContainerInAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				exitContainer.setVisibility(View.VISIBLE);
				// The countdown's first tick comes one second after the exit box starts moving in.
				startCountdown();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				exitBtnImage.setVisibility(View.VISIBLE);
			}
		});

		exitContainerOutAnim = new SlideAnimation(exitContainer, 0,
				-(int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getBoxTopRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getBoxTopRatio(isPortrait)),
				SlideAnimation.MODE_OVERSHOOT);
		((SlideAnimation) exitContainerOutAnim).configure(
				SlideAnimation.DIRECTION_LEFT,
				(int) (mWidth * LayoutRatios.getPlayWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getPlayHeightRatio(isPortrait)));
		exitContainerOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// On the play path hasClicked is true and the tab fade reports instead, so each
				// path reports exactly once.
				if (!hasClicked)
					notifyLayoutDisappear();
				hideContainers();
			}
		});

		// The tab is square, with both sides taken from the width. In portrait at 1080 wide it is
		// (int)(1080*0.167) = 180 px, with a margin of (int)(1080*0.233) = 251 px.
		int tabWidthPixel = (int) (mWidth * LayoutRatios.getTabSizeRatio(isPortrait));
		int tabMarginPixel = (int) (mWidth * LayoutRatios.getPlayTabMargin(isPortrait));
		FrameLayout.LayoutParams playTabLap = new FrameLayout.LayoutParams(tabWidthPixel, tabWidthPixel);
		FrameLayout.LayoutParams exitTabLap = new FrameLayout.LayoutParams(tabWidthPixel, tabWidthPixel);

		playTabLap.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		exitTabLap.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		playTabLap.rightMargin = tabMarginPixel;
		exitTabLap.leftMargin = tabMarginPixel;

		// Grows from zero to full size about its centre in 200 ms.
		playScaleInAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		playScaleInAnim.setDuration(LayoutRatios.SCALE_DURATION_MS);
		playScaleInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The exit box slide-in and the first pulse start together.
				exitContainer.startAnimation(exitContainerInAnim);
				playBtnImage.startAnimation(playPulseAnim);
			}
		});

		exitScaleInAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		exitScaleInAnim.setDuration(LayoutRatios.SCALE_DURATION_MS);

		// One pulse cycle is a 500 ms wait, a 500 ms grow to 1.5 times size and a 500 ms shrink
		// back. The two listeners alternate the animations for as long as pulseEnabled stays true.
		playPulseAnim = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		playPulseAnim.setDuration(500);
		playPulseAnim.setStartOffset(500);
		playPulseBackAnim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		playPulseBackAnim.setDuration(500);

		playPulseAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				pulseReady = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				playBtnImage.startAnimation(playPulseBackAnim);
			}
		});

		playPulseBackAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (pulseEnabled)
					playBtnImage.startAnimation(playPulseAnim);
			}
		});
      
		AdLog.d(SIDE_TAB_TAG, "mWidth: " + mWidth + "nheight: " + mHeight +"btnSize : "+ tabWidthPixel);
		// Moves the play button from its tab position to the horizontal centre at a fixed y. For
		// example, in portrait at 1080 wide it goes from 1080 - 180 - 251 = 649 to (1080 - 180) /
		// 2 = 450. startClickAnimation places the button at the same starting margins, so it does
		// not jump.
		tabMoveAnim = new SlideAnimation(playBtnImage, 
                (mWidth - tabWidthPixel - (int) (mWidth * LayoutRatios.getPlayTabMargin(isPortrait))), 
                (mWidth - tabWidthPixel)/2,
				(int) (mHeight * LayoutRatios.getTabTopRatio(isPortrait)), 
				(int) (mHeight * LayoutRatios.getTabTopRatio(isPortrait)),
				SlideAnimation.MODE_LINEAR);
		// It waits 500 ms in both orientations, then moves for 500 ms in portrait or 1000 ms in
		// landscape.
		if (isPortrait) {
			AdLog.d(SIDE_TAB_TAG, "Move To Center Portrait");
			tabMoveAnim.setDuration(LayoutRatios.MOVE_DELAY_MS);
			tabMoveAnim.setStartOffset(LayoutRatios.MOVE_DELAY_MS);
		} else {
			AdLog.d(SIDE_TAB_TAG, "Move To Center Landscape");
			tabMoveAnim.setDuration(1000);
			tabMoveAnim.setStartOffset(LayoutRatios.MOVE_DELAY_MS);
		}
		tabMoveAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// This reads the field when the move ends, so building tabFadeAnim after this
				// listener is fine.
				playBtnImage.startAnimation(tabFadeAnim);
			}
		});

		// false means each child keeps its own interpolator. The set's 500 ms duration applies to
		// both the fivefold growth and the fade to transparent.
		tabFadeAnim = new AnimationSet(false);
		ScaleAnimation tabGrow = new ScaleAnimation(1.0f, 5.0f, 1.0f, 5.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation tabFadeOut = new AlphaAnimation(1.0f, 0f);
		tabFadeAnim.addAnimation(tabGrow);
		tabFadeAnim.addAnimation(tabFadeOut);
		tabFadeAnim.setDuration(LayoutRatios.DEFAULT_DURATION_MS);
		tabFadeAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				playBtnImage.setVisibility(View.GONE);
				// Reached only on the play path, where hasClicked is true.
				notifyLayoutDisappear();
			}
		});

		FrameLayout.LayoutParams bgLap = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

		// Example in portrait at 1920 high: the label is (int)(1920*0.05) = 96 px tall, and its
		// bottom sits 138 px above the card's bottom.
		FrameLayout.LayoutParams textLap = new FrameLayout.LayoutParams(
				(int) (mWidth * LayoutRatios.getTextWidthRatio(isPortrait)),
				(int) (mHeight * LayoutRatios.getTextHeightRatio(isPortrait)));
		textLap.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		textLap.bottomMargin = (int) (mHeight * LayoutRatios.getTextBottomRatio(isPortrait));

		textContainer.setLayoutParams(containerLaP);
		playContainer.setLayoutParams(playLap);
		exitContainer.setLayoutParams(exitLap);

		playTouchArea.setLayoutParams(touchAreaLap);
		// At alpha 0 the view draws nothing but still receives touches, so it enlarges the play
		// button's hit area.
		playTouchArea.setAlpha(0);

		playBtnImage.setLayoutParams(playTabLap);
		exitBtnImage.setLayoutParams(exitTabLap);

		apkBgImage.setLayoutParams(bgLap);
		whiteImage.setLayoutParams(bgLap);
		playTabImage.setLayoutParams(bgLap);
		exitTabImage.setLayoutParams(bgLap);

		countdownText.setLayoutParams(textLap);
		countdownText.setTextColor(LayoutRatios.BRAND_COLOR);
		// The first label uses the truncated seconds, for example 5000 ms shows 5 followed by the
		// suffix. Without a countdown the label is empty.
		String countdownString = isCountdown? (autoStartDelayMills / 1000)+LayoutRatios.COUNTDOWN_SUFFIX : LayoutRatios.EMPTY_TEXT;
		countdownText.setText(countdownString);
		countdownText.setGravity(Gravity.CENTER);

		// The text size is 0.65 times the label height in pixels, for example 0.65 * 96 ≈ 62 px in
		// portrait at 1920 high.
		if (isCountdown)
			countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.65f * mHeight
					* LayoutRatios.getTextHeightRatio(isPortrait));

		// Order sets the drawing order: each background image goes first, behind the text or
		// button added after it.
		textContainer.addView(whiteImage);
		textContainer.addView(countdownText);
		playContainer.addView(playTabImage);
		playContainer.addView(playBtnImage);
		exitContainer.addView(exitTabImage);
		exitContainer.addView(exitBtnImage);

		// Starts the chain: text card, then play box, then the play button's scale-in, then the
		// exit box and the pulse.
		textContainer.startAnimation(introAnim);
		AdLog.d("ADNIntroCard","Show Card End");
	}

	/**
	 * Play-click path. It does nothing until the pulse has started. Stopping the countdown first
	 * removes any pending auto-start. The play button is moved out of playContainer into the card
	 * itself, so it can travel to the screen centre while its box slides away.
	 */
	public void startClickAnimation() {
		if (!pulseReady)
			return;

		pulseReady = false;
		pulseEnabled = false;
		hasClicked = true;
		stopCountdown();

		// Transfer playBtnImage from playContainer to this card.
		playBtnImage.setVisibility(View.INVISIBLE);
		playContainer.removeView(playBtnImage);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playBtnImage.getLayoutParams();
		lp.gravity = Gravity.START | Gravity.TOP;
		int tabWidthPixel = (int) (mWidth * LayoutRatios.getTabSizeRatio(isPortrait));
		// The same left margin as tabMoveAnim's starting x, for example 649 in portrait at 1080
		// wide.
		lp.leftMargin = (mWidth - tabWidthPixel- (int) (mWidth * LayoutRatios.getPlayTabMargin(isPortrait)));
		lp.topMargin = (int) (mHeight * LayoutRatios.getTabTopRatio(isPortrait));
		addView(playBtnImage, lp);
		playBtnImage.startAnimation(tabMoveAnim);
		textContainer.startAnimation(textContainerOutAnim);
		playContainer.startAnimation(playContainerOutAnim);
		exitContainer.startAnimation(exitContainerOutAnim);
	}

	/**
	 * Exit-click path, gated like the play path. hasClicked stays false, so the exit box's
	 * slide-out end reports onLayoutDisappear(false).
	 */
	public void exitClickAnimation() {
		if (!pulseReady)
			return;
		pulseReady = false;
		pulseEnabled = false;

		stopCountdown();
		textContainer.startAnimation(textContainerOutAnim);
		playContainer.startAnimation(playContainerOutAnim);
		exitContainer.startAnimation(exitContainerOutAnim);
	}

	private void notifyLayoutDisappear() {
		if (layoutCallBack != null)
			layoutCallBack.onLayoutDisappear(hasClicked);
	}

	/**
	 * Runs when the exit box's slide-out ends, on both click paths.
	 */
	private void hideContainers() {
		if (playContainer != null)
			playContainer.setVisibility(View.GONE);
		if (exitContainer != null)
			exitContainer.setVisibility(View.GONE);
	}


	/**
	 * Runs on the UI thread when the exit box starts sliding in; the ticks then run on the Timer's
	 * own thread. With a 5000 ms delay the ticks post 4, 3, 2, 1, 0, and the auto-start message
	 * follows the 0.
	 */
	private void startCountdown() {
		if (countdownTimer == null)
			countdownTimer = new Timer();
		
		// without countdown the counter starts below zero and never reaches zero
		if(!isCountdown){
            // This overwrites the field, so getAutoStartDelaySec returns -1 from then on.
            autoStartDelayMills = -1000L;
		}
		currentSec = autoStartDelayMills / 1000L;

		countdownTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Once zero is reached the task stops posting, although the timer keeps firing
				// until stopCountdown cancels it.
				if (currentSec != 0L) {
					Message msg = new Message();
					msg.what = CardHandler.MSG_COUNTDOWN;
					msg.arg1 = (int) --currentSec;
					cardHandler.sendMessage(msg);
					if (currentSec == 0L)
						cardHandler.sendMessage(cardHandler.obtainMessage(CardHandler.MSG_AUTO_START));
				}
			}
		}, 1000L, 1000L);
	}

	private void stopCountdown() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		// The null token removes every pending message and callback, including the delayed
		// onAutoStart runnable.
		cardHandler.removeCallbacksAndMessages(null);
	}

	private void updateCountdownText(int seconds) {
		// Without a countdown the ticks still arrive, and they are ignored here.
		if (isCountdown){
			countdownText.setText(seconds + LayoutRatios.COUNTDOWN_SUFFIX);
		}
	}

	// Drawable settings
	@Override
	public void setPlayBtnImage(Drawable drawable) {
		applyImage(playBtnImage, drawable);
	}

	public void setPlayTabImage(Drawable drawable) {
		applyImage(playTabImage, drawable);
	}

	public void setExitBtnImage(Drawable drawable) {
		applyImage(exitBtnImage, drawable);
	}

	public void setExitTabImage(Drawable drawable) {
		applyImage(exitTabImage, drawable);
	}

	public void setWhiteImage(Drawable drawable) {
		applyImage(whiteImage, drawable);
	}

	@Override
	public void setApkBgImage(Drawable drawable) {
		applyImage(apkBgImage, drawable);
	}

	private void applyImage(ImageView view, Drawable drawable) {
		if (view != null)
			view.setImageDrawable(drawable);
	}

	// Callback settings
	public void setPlayBtnListener(View.OnClickListener l) {
		playContainer.setOnClickListener(l);
		playTouchArea.setOnClickListener(l);
	}

	public void setExitBtnListener(View.OnClickListener l) {
		exitContainer.setOnClickListener(l);
	}

	public void setLayoutCallBack(SideTabIntroCardCallBack callBack) {
		layoutCallBack = callBack;
	}

	@Override
	public Bitmap getBgBitmap() {
		if (apkBgImage == null)
			return null;
		// The bitmap comes from the view's drawing cache, which release turns off again.
		apkBgImage.setDrawingCacheEnabled(true);
		return apkBgImage.getDrawingCache(true);
	}
	
	//clear resources
	@Override
	public void release() {
		 AdLog.d("ADNIntrocard","**release**");
		this.setOnClickListener(null);
		setPlayBtnListener(null);
		setExitBtnListener(null);
		
		this.setVisibility(INVISIBLE);
		
		if(apkBgImage!=null){
			apkBgImage.setDrawingCacheEnabled(false);
		}
		if(whiteImage!=null){
			whiteImage.setDrawingCacheEnabled(false);
		}
		if(playBtnImage!=null){
			playBtnImage.setDrawingCacheEnabled(false);
		}
		if(exitBtnImage!=null){
			exitBtnImage.setDrawingCacheEnabled(false);
		}
		if(playTabImage!=null){
			playTabImage.setDrawingCacheEnabled(false);
		}
		if(exitTabImage!=null){
			exitTabImage.setDrawingCacheEnabled(false);
		}
		this.removeAllViews();
		if(introAnim!=null){
			introAnim.setAnimationListener(null);
			introAnim=null;
		}
		if(textContainerOutAnim!=null){
			textContainerOutAnim.setAnimationListener(null);
			textContainerOutAnim=null;
		}
		if(playContainerInAnim!=null){
			playContainerInAnim.setAnimationListener(null);
			playContainerInAnim=null;
		}
		if(playContainerOutAnim!=null){
			playContainerOutAnim.setAnimationListener(null);
			playContainerOutAnim=null;
		}
		if(exitContainerInAnim!=null){
			exitContainerInAnim.setAnimationListener(null);
			exitContainerInAnim=null;
		}
		if(exitContainerOutAnim!=null){
			exitContainerOutAnim.setAnimationListener(null);
			exitContainerOutAnim=null;
		}
		if(tabFadeAnim!=null){
			tabFadeAnim.setAnimationListener(null);
			tabFadeAnim=null;
		}
		if(tabMoveAnim!=null){
			tabMoveAnim.setAnimationListener(null);
			tabMoveAnim=null;
		}
		if(playScaleInAnim!=null){
			playScaleInAnim.setAnimationListener(null);
			playScaleInAnim=null;
		}
		if(exitScaleInAnim!=null){
			exitScaleInAnim.setAnimationListener(null);
			exitScaleInAnim=null;
		}
		if(playPulseAnim!=null){
			playPulseAnim.setAnimationListener(null);
			playPulseAnim=null;
		}
		if(playPulseBackAnim!=null){
			playPulseBackAnim.setAnimationListener(null);
			playPulseBackAnim=null;
		}
	
		stopCountdown();
		
		layoutCallBack=null;
		
	}
 
	@Override
	public void startCard() {

		// Passes the field value, which showCard uses for the label text and size.
		showCard(isCountdown);
	}

	@Override
	public void endCard() {
		// Ending the card is a full release.
		release();
		
	}
 
	
}
