/*
 * Builds the interstitial intro card. It holds a full-size app background, a container with a
 * white strip and a play icon that slides up from below, a description image, and a separate
 * button image that floats above the icon. startCard lays out the views and starts a chain driven
 * entirely by listeners: the container slides in, then the description fades in, then the button
 * image fades in and begins a loop of hold, rise-and-grow, and fall-and-shrink. endCard breaks the
 * loop, drops the container, raises the button, and then fades and enlarges the whole card before
 * hiding it. Every position is a design unit multiplied by getRatio() and chosen per orientation.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Interstitial广告的请求卡片，表现稍微复杂一点
 */
public class InterstitialIntroCard extends BaseAdplayCard {

    private static final String TAG = "InterstitialIntroCard";

    private static final int DURATION_FADE_IN = 500;
    private static final int DURATION_FADE_OUT = 600;

    private static final int DURATION_TRANS_IN = 300;
    private static final int DURATION_TRANS_SHORT = 300;
    private static final int DURATION_TRANS_MID = 500;
    private static final int DURATION_TRANS_LONG = 800;

    private boolean cleared = false;

    /**
     * The exit callbacks act on this reference; release nulls it, so callbacks that arrive later
     * leave the card alone.
     */
    private FrameLayout rootView;
    private ImageView apkBgView;// 应用背景图
    private ImageView bgColorView;// 默认是白色底
    private FrameLayout containerView;// 容器View，包含背景色和请求图标
    private ImageView playBtnShadowView;// 可点击的按钮 Image
    private ImageView playBtnView;// 请求 图标 Image

    private ImageView descImageView;// 请求说明 Image

    private AlphaAnimation descFadeIn;// 描述 渐现 Anim
    private AlphaAnimation shadowFadeIn;// 按钮阴影 渐现 Anim
    private AlphaAnimation shadowHold;// 按钮阴影 停留 Anim

    private TransAnimation slideInAnim;// 卡片 滑入 Anim
    private AnimationSet settleAnimSet;// 按钮回落 Anim
    private AnimationSet slideOutAnimSet;// 按钮跳起 Anim
    private AnimationSet exitAnimSet;// 卡片 消失 Anim

    public InterstitialIntroCard(Context context, int window_width, int window_height, int orientation) {
        super(context, window_width, window_height, orientation);

        rootView = this;
        apkBgView = new ImageView(mContext);
        bgColorView = new ImageView(mContext);
        playBtnShadowView = new ImageView(mContext);
        playBtnView = new ImageView(mContext);
        playBtnView.setClickable(false);
        descImageView = new ImageView(mContext);
        containerView = new FrameLayout(mContext);

        FrameLayout.LayoutParams params = new LayoutParams(mWidth, mHeight);
        apkBgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(apkBgView, params);

        initAnimations();
    }

    private void initAnimations() {

        int startX = 0;
        int startY = mHeight;
        // endY is where the container settles: 411 units in landscape or 703 in portrait, which at
        // ratio 1.5 gives 616 px and 1054 px after truncation. The start at mHeight matches the
        // top margin that layoutViews gives the container.
        int endY = (mOrientation == Configuration.ORIENTATION_LANDSCAPE ? (int) (411 * getRatio()) : (int) (703 * getRatio()));
        slideInAnim = new TransAnimation(containerView, startX, startX, startY, endY, TransAnimation.MODE_OVERSHOOT,
                DURATION_TRANS_SHORT);

        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // layoutViews adds the container at alpha 0, so it stays hidden until the slide
                // actually begins.
                containerView.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each stage starts the next from its end callback. descFadeIn is assigned after
                // this listener is built, which works because the field is read only when the
                // slide ends.
                descImageView.startAnimation(descFadeIn);
            }
        });

        descFadeIn = new AlphaAnimation(0f, 1f);
        descFadeIn.setDuration(DURATION_FADE_IN);
        descFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The description is laid out at alpha 0, and a view animation's alpha multiplies
                // the view's own alpha, so the property must be raised to 1 or the fade-in would
                // stay invisible.
                descImageView.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                playBtnShadowView.setVisibility(View.VISIBLE);
                playBtnShadowView.startAnimation(shadowFadeIn);
            }
        });

        shadowFadeIn = new AlphaAnimation(0f, 1f);
        shadowFadeIn.setDuration(DURATION_FADE_IN);
        shadowFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // For the same reason as the description: the button image was laid out at alpha
                // 0.
                playBtnShadowView.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                playBtnShadowView.setAlpha(1.0f);
                playBtnShadowView.startAnimation(shadowHold);
            }
        });

        // Fading from 1 to 1 changes nothing visible; this is a 500 ms pause between loop rounds,
        // and its end starts the rise.
        shadowHold = new AlphaAnimation(1f, 1f);
        shadowHold.setDuration(DURATION_TRANS_MID);
        shadowHold.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Hides the icon inside the container once the button image covers the same spot,
                // so only one copy is drawn while the button moves.
                playBtnView.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (playBtnShadowView != null) {
                    playBtnShadowView.startAnimation(slideOutAnimSet);
                }
            }
        });

        // The rise runs from the resting y (411 or 703 units) up to 324 or 512 units, with x fixed
        // at 858 units in landscape or 0 in portrait. At ratio 1 that is 87 or 191 px upward over
        // 300 ms, while zoomInAnim grows the button to 1.2×.
        startX = (mOrientation == Configuration.ORIENTATION_LANDSCAPE ? (int) (858 * getRatio()) : 0);
        startY = (mOrientation == Configuration.ORIENTATION_LANDSCAPE ? (int) (411 * getRatio()) : (int) (703 * getRatio()));
        endY = (mOrientation == Configuration.ORIENTATION_LANDSCAPE ? (int) (324 * getRatio()) : (int) (512 * getRatio()));
        Animation slideOutAnim = new TransAnimation(playBtnShadowView, startX, startX, startY, endY,
                TransAnimation.MODE_LINEAR, DURATION_TRANS_IN);

        Animation zoomInAnim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        zoomInAnim.setDuration(DURATION_TRANS_IN);

        slideOutAnimSet = new AnimationSet(false);
        slideOutAnimSet.addAnimation(zoomInAnim);
        slideOutAnimSet.addAnimation(slideOutAnim);

        slideOutAnimSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (playBtnShadowView != null) {
                    playBtnShadowView.startAnimation(settleAnimSet);
                }
            }
        });

        Animation zoomOutAnim = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        zoomOutAnim.setDuration(DURATION_TRANS_LONG);

        startX = 0;
        startY = 0;
        endY = 0;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            startX = (int) (858 * getRatio());
            startY = (int) (324 * getRatio());
            endY = (int) (411 * getRatio());
        } else {
            startX = 0;
            startY = (int) (512 * getRatio());
            endY = (int) (703 * getRatio());
        }
        // Settling reverses the rise: y goes from 324/512 back to 411/703 units and scale from
        // 1.2× to 1× over 800 ms. Its end restarts shadowHold, so one round lasts 500 + 300 + 800
        // = 1600 ms and repeats until playExitAnimation detaches the listeners.
        int endX = startX;

        Animation slideBackAnim = new TransAnimation(playBtnShadowView, startX, endX, startY, endY,
                TransAnimation.MODE_EASE, DURATION_TRANS_LONG);

        settleAnimSet = new AnimationSet(false);
        settleAnimSet.addAnimation(zoomOutAnim);
        settleAnimSet.addAnimation(slideBackAnim);

        settleAnimSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (playBtnShadowView != null) {
                    playBtnShadowView.startAnimation(shadowHold);
                }
            }
        });
    }

    private void layoutViews() {
        FrameLayout.LayoutParams params = null;
        int containerHeight = 0;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            containerHeight = (int) (302 * getRatio());
        } else {
            containerHeight = (int) (643 * getRatio());
        }
        params = new LayoutParams(LayoutParams.MATCH_PARENT, containerHeight);
        // A top margin of mHeight places the container just below the visible card until
        // slideInAnim brings it up.
        params.setMargins(0, mHeight, 0, 0);
        containerView.setAlpha(0);
        addView(containerView, params);

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (185 * getRatio()), Gravity.BOTTOM);
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (505 * getRatio()), Gravity.BOTTOM);
        }
        // The white strip fills the bottom 185 of the 302-unit landscape container (505 of 643 in
        // portrait). The top 117 units (138 in portrait) stay see-through, and the play icon,
        // anchored at the top, overlaps the strip.
        bgColorView.setBackgroundColor(Color.WHITE);
        containerView.addView(bgColorView, params);

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            int playBtnSize = (int) (234 * getRatio());
            params = new LayoutParams(playBtnSize, playBtnSize);
            params.setMargins((int) (858 * getRatio()), 0, 0, 0);
        } else {
            int playBtnSize = (int) (276 * getRatio());
            params = new LayoutParams(playBtnSize, playBtnSize, Gravity.CENTER_HORIZONTAL);
        }
        playBtnView.setScaleType(ImageView.ScaleType.FIT_START);
        containerView.addView(playBtnView, params);

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (125 * getRatio()),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else {
            params = new LayoutParams((int) (672 * getRatio()), (int) (355 * getRatio()),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        descImageView.setAlpha(0.0f);
        // The description is a child of the card itself, not of the container, so it does not move
        // with the slide.
        addView(descImageView, params);

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            int shadowImageSize = (int) (234 * getRatio());
            params = new LayoutParams(shadowImageSize, shadowImageSize);
            // The top of 411 units (703 in portrait) and the left of 858 units equal the
            // container's final y and the icon's left margin, so the button image lands on the
            // icon once the slide-in ends.
            params.setMargins((int) (858 * getRatio()), (int) (411 * getRatio()), 0, 0);
        } else {
            int shadowImageSize = (int) (276 * getRatio());
            params = new LayoutParams(shadowImageSize, shadowImageSize, Gravity.CENTER_HORIZONTAL);
            params.setMargins(0, (int) (703 * getRatio()), 0, 0);
        }
        playBtnShadowView.setScaleType(ImageView.ScaleType.FIT_START);
        playBtnShadowView.setAlpha(0.0f);
        // The button is kept unclickable here. setPlayBtnListener's setOnClickListener makes a
        // View clickable, so a listener set before startCard is switched off again and then needs
        // setPlayBtnClickable(true).
        playBtnShadowView.setClickable(false);
        addView(playBtnShadowView, params);

        containerView.startAnimation(slideInAnim);
    }

    /**
     * 卡片消失效果
     */
    private void playExitAnimation() {
        // Taps are disabled first, so the button cannot be pressed while the card is leaving.
        playBtnShadowView.setClickable(false);

        // Every loop listener is detached before any cancel(), because cancel() can fire an end
        // callback that would start the next stage again.
        if (slideOutAnimSet != null) {
            slideOutAnimSet.setAnimationListener(null);
        }
        if (settleAnimSet != null) {
            settleAnimSet.setAnimationListener(null);
        }
        if (shadowHold != null) {
            shadowHold.setAnimationListener(null);
        }
        if (slideOutAnimSet != null) {
            slideOutAnimSet.cancel();
        }
        if (settleAnimSet != null) {
            settleAnimSet.cancel();
        }
        if (shadowHold != null) {
            shadowHold.cancel();
        }
        playBtnShadowView.clearAnimation();

        int startX = 0;
        int endY = 0;
        int startY = 0;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            startY = (int) (411 * getRatio());
            // The container drops from its resting y to mHeight, back off the bottom of the card,
            // in 300 ms.
            endY = mHeight;
        } else {
            startY = (int) (703 * getRatio());
            endY = mHeight;
        }

        TransAnimation slideDownAnim = new TransAnimation(containerView, startX, startX, startY, endY,
                TransAnimation.MODE_LINEAR, DURATION_TRANS_SHORT);
        startX = 0;
        startY = 0;
        endY = 0;
        int endX = 0;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            startX = (int) (858 * getRatio());
            startY = (int) (411 * getRatio());
            // At the same time the button image rises from 411 to 209 units (703 to 460 in
            // portrait), taking the same 300 ms as the drop.
            endY = (int) (209 * getRatio());
            endX = startX;
        } else {
            startX = 0;
            startY = (int) (703 * getRatio());
            endY = (int) (460 * getRatio());
            endX = startX;
        }
        Animation shadowRiseAnim = new TransAnimation(playBtnShadowView, startX, endX, startY, endY,
                TransAnimation.MODE_LINEAR, DURATION_TRANS_IN);

        shadowRiseAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (descImageView != null) {
                    descImageView.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (rootView != null) {
                    // The whole card fades and grows only after the button has risen; the null
                    // check skips this once release has run.
                    rootView.startAnimation(exitAnimSet);
                }
            }
        });

        Animation fadeOutZoomOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOutZoomOut.setDuration(DURATION_FADE_OUT);
        // Enlarges the card to five times its size about its center while fadeOutZoomOut fades it,
        // both over 600 ms.
        Animation zoomOut = new ScaleAnimation(1.0f, 5.0f, 1.0f, 5.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        zoomOut.setDuration(DURATION_FADE_OUT);

        exitAnimSet = new AnimationSet(false);
        exitAnimSet.addAnimation(fadeOutZoomOut);
        exitAnimSet.addAnimation(zoomOut);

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
        containerView.startAnimation(slideDownAnim);
        playBtnShadowView.startAnimation(shadowRiseAnim);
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

    public void setPlayBtnShadowImage(Drawable drawable) {
        if (playBtnShadowView != null) {
            playBtnShadowView.setImageDrawable(drawable);
        }
    }

    public void setPlayBtnImage(Drawable drawable) {
        if (playBtnView != null) {
            playBtnView.setImageDrawable(drawable);
        }
    }

    /**
     * The listener goes on the button image rather than the icon, since that image is drawn on top
     * at the icon's position and the icon is made unclickable in the constructor.
     */
    public void setPlayBtnListener(OnClickListener listener) {
        if (playBtnShadowView != null) {
            playBtnShadowView.setOnClickListener(listener);
        }
    }

    public void setPlayBtnClickable(boolean enable) {
        if (playBtnShadowView != null) {
            playBtnShadowView.setClickable(enable);
        }
    }

    @Override
    public void clearAnimation() {
        cleared = true;
        super.clearAnimation();
    }

    @Override
    public void release() {
        // Hides the card at once and nulls rootView, so pending exit callbacks skip their work.
        // Removing the listeners of exitAnimSet, descFadeIn and slideInAnim stops a running chain
        // at those stages.
        setOnClickListener(null);
        playBtnShadowView.setOnClickListener(null);
        rootView.setVisibility(INVISIBLE);
        rootView = null;
        if (apkBgView != null) {
            apkBgView.setDrawingCacheEnabled(false);
        }

        if (exitAnimSet != null) {
            exitAnimSet.setAnimationListener(null);
            exitAnimSet = null;
        }

        if (descFadeIn != null) {
            descFadeIn.setAnimationListener(null);
            descFadeIn = null;
        }

        if (slideInAnim != null) {
            slideInAnim.setAnimationListener(null);
            slideInAnim = null;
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
