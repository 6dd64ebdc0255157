/*
 * Wraps one ad for native display, picks its card type and records when it was last viewed.
 * getViewType returns a video card when the ad has a video URL and a playable card otherwise.
 * isOutOfDate turns true once more than 2000 ms have passed since the last onViewed, and it stays
 * false until onViewed is first called.
 */
package com.vm5.adnsdk;

import android.view.View;

public class NativeAd {
    private static final long OUT_OF_DATE_MS = 2000;

    private long viewedTime = -1;
    private View nativeAdView;
    private AdObject adObject;

    public NativeAd(AdObject adObject) {
        this.adObject = adObject;
    }

    public VM5ViewType getViewType() {
        if (adObject == null) {
            throw new IllegalStateException("AdObject can not be null");
        }
        if (adObject.getVideoUrl() != null) {
            return VM5ViewType.CARD_VIDEO;
        } else {
            return VM5ViewType.CARD_PLAYABLE;
        }
    }

    public AdObject getAdObject() {
        return adObject;
    }

    public void onViewed() {
        this.viewedTime = System.currentTimeMillis();
    }

    public boolean isOutOfDate() {
        return (viewedTime >= 0 && System.currentTimeMillis() - viewedTime > OUT_OF_DATE_MS);
    }

    public void setNativeAdView(View nativeAdView) {
        this.nativeAdView = nativeAdView;
    }

    public View getNativeAdView() {
        return nativeAdView;
    }
}
