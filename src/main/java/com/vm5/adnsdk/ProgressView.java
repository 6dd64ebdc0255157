/*
 * An ImageView that plays an optional animation when its visibility actually changes. It runs the
 * show animation on becoming visible and the hide animation on becoming invisible or gone.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class ProgressView extends ImageView {

    private Animation showAnimation;
    private Animation hideAnimation;

    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowAnimation(Animation animation) {
        showAnimation = animation;
    }

    public void setHideAnimation(Animation animation) {
        hideAnimation = animation;
    }

    @Override
    public void setVisibility(int visibility) {
        // Animations start only on a real change, such as VISIBLE to GONE. Setting the same value
        // again starts nothing. The new visibility is applied last in every case, with or without
        // an animation.
        if (getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                if (showAnimation != null) {
                    startAnimation(showAnimation);
                }
            } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
                if (hideAnimation != null) {
                    startAnimation(hideAnimation);
                }
            }
        }
        super.setVisibility(visibility);
    }
}
