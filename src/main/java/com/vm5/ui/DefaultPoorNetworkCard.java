/*
 * Shows a warning bar that blinks until it is stopped: a red background strip with an icon view
 * stacked over it, both given the same full-width layout whose height depends on orientation.
 * startCard starts a fade-out on the whole card, and the fade-out and fade-in listeners each start
 * the other when they end, so the card pulses with a 2000 ms period. endCard breaks that chain and
 * clears the animation.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vm5.adplay.Constants;

/**
 * 网络不稳定提示条，循环闪烁
 */
public class DefaultPoorNetworkCard extends BaseAdplayCard {

    private static final String TAG = "DefaultPoorNetworkCard";

    private ImageView bgImageView;
    private ImageView wifiIconView;

    /**
     * Reused for every cycle; each end listener restarts the other animation on selfView.
     */
    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);

    private int durationMs = 1000;
    private DefaultPoorNetworkCard selfView;

    public DefaultPoorNetworkCard(Context context, int window_width, int window_height, int orientation) {
        super(context, window_width, window_height, orientation);
        selfView = this;
        initViews();
    }

    private void initViews() {
        bgImageView = new ImageView(mContext);
        wifiIconView = new ImageView(mContext);
        // 64 or 68 units scaled by getRatio(); at ratio 2 that gives 128 px in landscape and 136
        // px in portrait.
        int barHeight = (mOrientation == Configuration.ORIENTATION_LANDSCAPE ? (int) (64 * getRatio())
                : (int) (68 * getRatio()));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
        bgImageView.setBackgroundColor(Constants.COLOR_WARNING_RED);
        addView(bgImageView, params);
        // Uses the same params as the background, so the icon view sits on top of the red strip at
        // the same size.
        addView(wifiIconView, params);
    }

    public void setBgImage(Drawable drawable) {
        if (bgImageView != null) {
            bgImageView.setImageDrawable(drawable);
        }
    }

    public void setWifiIconImage(Drawable drawable) {
        if (wifiIconView != null) {
            wifiIconView.setImageDrawable(drawable);
        }
    }

    private void startBlinkLoop() {
        // Reset so that a loop restarted after endCard begins each animation afresh.
        fadeOut.reset();
        fadeIn.reset();

        fadeOut.setDuration(durationMs);
        fadeIn.setDuration(durationMs);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (selfView != null) {
                    selfView.startAnimation(fadeIn);
                }
            }
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (selfView != null) {
                    selfView.startAnimation(fadeOut);
                }
            }
        });

        selfView.startAnimation(fadeOut);
    }

    private void stopAnimations() {
        // Listeners are removed first: cancel() can report an end, and a listener still attached
        // would then start the other fade and keep the blink going.
        if (fadeOut != null) {
            fadeOut.setAnimationListener(null);
        }
        if (fadeIn != null) {
            fadeIn.setAnimationListener(null);
            fadeIn.cancel();
        }
        if (fadeOut != null) {
            fadeOut.cancel();
        }
        selfView.clearAnimation();
    }

    @Override
    public void startCard() {
        startBlinkLoop();
    }

    @Override
    public void endCard() {
        stopAnimations();
    }

}
