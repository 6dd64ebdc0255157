/*
 * Builds an intro card: a full-size, center-cropped app background is added at construction, and
 * startCard lays a translucent black layer, a description image and a play button over it and
 * animates them in. The animations are created once in the constructor and chained through
 * listeners: the black layer and the description fade in, the button scales in, and when its entry
 * ends the button spins until endCard or clearAnimation stops it. endCard cancels the spin, fades
 * the background and description out, and enlarges the button while fading it, then hides the
 * whole card. startCard must run before endCard, because the exit animates views that only
 * startCard attaches.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vm5.adplay.Constants;

public class DefaultIntroCard extends BaseAdplayCard {

    private static final String TAG = "IntroCard";

    private static final int FADE_IN_MS = 500;
    private static final int SCALE_MS = 1000;
    private static final int SPIN_MS = 2000;
    private static final int FADE_OUT_MS = 600;

    /**
     * Set by clearAnimation; once true, the end of the button's entry animation no longer starts
     * the spin.
     */
    private boolean cleared = false;

    /**
     * Points at this card so the exit callback can hide it; release nulls it, so a callback
     * arriving later skips the hide.
     */
    private FrameLayout rootView;
    private ImageView bgColorView;
    private ImageView apkBgView;
    private ImageView descImageView;
    private ImageView playBtnView;

    private AlphaAnimation fadeInAnim;
    private AnimationSet entryAnimSet;
    private RotateAnimation spinAnim;
    private AnimationSet exitAnimSet;

    public DefaultIntroCard(Context context, int window_width, int window_height, int orientation) {
        super(context, window_width, window_height, orientation);

        rootView = this;
        apkBgView = new ImageView(mContext);
        playBtnView = new ImageView(mContext);
        playBtnView.setClickable(false);
        bgColorView = new ImageView(mContext);
        descImageView = new ImageView(mContext);

        FrameLayout.LayoutParams params = new LayoutParams(mWidth, mHeight);
        apkBgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(apkBgView, params);

        initAnimations();
    }

    private void initAnimations() {
        fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(FADE_IN_MS);
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // A view Animation changes only how a view is drawn, not its alpha property, so the
            // property is set to 1 when the fade ends to keep both views opaque.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (bgColorView != null) {
                    bgColorView.setAlpha(1.0f);
                }
                if (descImageView != null) {
                    descImageView.setAlpha(1.0f);
                }
            }
        });

        AlphaAnimation alphaEntryAnim = new AlphaAnimation(0, 1);
        alphaEntryAnim.setDuration(SCALE_MS);

        // Grows the button from 0 to full size about its center over SCALE_MS; the
        // anticipate-overshoot interpolator first dips below the start value, then passes full
        // size before settling.
        ScaleAnimation scaleEntryAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleEntryAnim.setInterpolator(new AnticipateOvershootInterpolator());
        scaleEntryAnim.setDuration(SCALE_MS);

        // 1080 degrees is three full turns about the center every SPIN_MS, so one turn takes about
        // 2000 / 3 ≈ 667 ms, repeated until cancelled.
        spinAnim = new RotateAnimation(0, 1080, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        spinAnim.setDuration(SPIN_MS);
        spinAnim.setRepeatCount(Animation.INFINITE);

        // false lets each child keep its own interpolator, so only the scale overshoots while the
        // alpha fade stays on the default curve.
        entryAnimSet = new AnimationSet(false);
        entryAnimSet.addAnimation(alphaEntryAnim);
        entryAnimSet.addAnimation(scaleEntryAnim);
        entryAnimSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (playBtnView != null) {
                    playBtnView.setAlpha(1.0f);
                    // This callback can run after clearAnimation; without the check, a cleared
                    // card would start spinning again.
                    if (!cleared) {
                        playBtnView.startAnimation(spinAnim);
                    }
                }
            }
        });
    }

    /**
     * Adds children to this card, so it must run only once: adding a view that already has a
     * parent throws IllegalStateException.
     */
    private void layoutViews() {
        FrameLayout.LayoutParams params = new LayoutParams(mWidth, mHeight);
        bgColorView.setBackgroundColor(Constants.COLOR_TRANS_BLACK);
        addView(bgColorView, params);

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Sizes scale with getRatio(); at ratio 1.5 the landscape description is 567×291 px
            // (378·1.5, 194·1.5), placed 498 px from the top. The casts truncate, so 190·1.333
            // gives 253.
            params = new LayoutParams((int) (378 * getRatio()), (int) (194 * getRatio()), Gravity.CENTER_HORIZONTAL);
            params.setMargins(0, (int) (332 * getRatio()), 0, 0);
            addView(descImageView, params);

            params = new LayoutParams((int) (getRatio() * 190), (int) (getRatio() * 190), Gravity.CENTER_HORIZONTAL);
            params.setMargins(0, (int) (118 * getRatio()), 0, 0);
            playBtnView.setScaleType(ImageView.ScaleType.FIT_START);
            addView(playBtnView, params);

        } else {
            params = new LayoutParams((int) (392 * getRatio()), (int) (199 * getRatio()), Gravity.CENTER_HORIZONTAL);
            params.setMargins(0, (int) (587 * getRatio()), 0, 0);
            addView(descImageView, params);

            params = new LayoutParams((int) (getRatio() * 190), (int) (getRatio() * 190), Gravity.CENTER_HORIZONTAL);
            params.setMargins(0, (int) (372 * getRatio()), 0, 0);
            playBtnView.setScaleType(ImageView.ScaleType.FIT_START);
            addView(playBtnView, params);

        }

        // The same fadeInAnim instance runs on both views, so they fade in together and its single
        // end callback sets both to opaque.
        bgColorView.startAnimation(fadeInAnim);
        descImageView.startAnimation(fadeInAnim);

        playBtnView.startAnimation(entryAnimSet);
    }

    private void playExitAnimation() {
        // Listeners are detached before cancel(), because cancel() can report the end of an
        // animation, and the entry listener would then start the spin again.
        if (spinAnim != null) {
            spinAnim.setAnimationListener(null);
        }
        if (entryAnimSet != null) {
            entryAnimSet.setAnimationListener(null);
        }
        if (spinAnim != null) {
            spinAnim.cancel();
        }
        if (entryAnimSet != null) {
            entryAnimSet.cancel();
        }
        playBtnView.clearAnimation();

        Animation bgFadeOut = new AlphaAnimation(1.0f, 0.0f);
        bgFadeOut.setDuration(FADE_OUT_MS);
        Animation btnFadeOut = new AlphaAnimation(1.0f, 0.0f);
        btnFadeOut.setDuration(FADE_OUT_MS);
        // Enlarges the button to five times its size about its center while btnFadeOut fades it;
        // both run for FADE_OUT_MS.
        Animation scale = new ScaleAnimation(1.0f, 5.0f, 1.0f, 5.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(FADE_OUT_MS);

        exitAnimSet = new AnimationSet(false);
        exitAnimSet.addAnimation(btnFadeOut);
        exitAnimSet.addAnimation(scale);

        exitAnimSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (rootView != null) {
                    rootView.setVisibility(View.INVISIBLE);
                }
            }
        });
        playBtnView.startAnimation(exitAnimSet);

        // One bgFadeOut instance drives both the background and the description, so they finish
        // together.
        apkBgView.startAnimation(bgFadeOut);
        descImageView.startAnimation(bgFadeOut);
    }

    public void setDescImage(Drawable drawable) {
        if (descImageView != null) {
            descImageView.setImageDrawable(drawable);
        }
    }

    public void setApkBgImage(Drawable drawable) {
        if (apkBgView != null) {
            apkBgView.setImageDrawable(drawable);
        }
    }

    public void setPlayBtnImage(Drawable drawable) {
        if (playBtnView != null) {
            playBtnView.setImageDrawable(drawable);
        }
    }

    @Override
    public void clearAnimation() {
        cleared = true;
        super.clearAnimation();
    }

    @Override
    public void release() {
        // Hides the card and drops rootView, so an exit animation still running skips its hide;
        // removing the entry listener keeps the spin from starting afterwards.
        setOnClickListener(null);
        rootView.setVisibility(INVISIBLE);
        rootView = null;
        if (apkBgView != null) {
            apkBgView.setDrawingCacheEnabled(false);
        }

        if (entryAnimSet != null) {
            entryAnimSet.setAnimationListener(null);
            entryAnimSet = null;
        }
    }

    /**
     * Turns on the background view's drawing cache and returns its cached bitmap; release turns
     * the cache off again.
     */
    public Bitmap getBgBitmap() {
        if (apkBgView == null) {
            return null;
        }
        apkBgView.setDrawingCacheEnabled(true);
        return apkBgView.getDrawingCache(true);
    }

    @Override
    public void startCard() {
        layoutViews();
    }

    @Override
    public void endCard() {
        playExitAnimation();
    }

}
