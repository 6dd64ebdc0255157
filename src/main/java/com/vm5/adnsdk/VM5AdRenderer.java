/*
 * Callbacks for turning an ad into a view: create it, render it, clean and release it per ad, then
 * release the renderer.
 */
package com.vm5.adnsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface VM5AdRenderer {
    View createAdView(Activity activity, ViewGroup parent);

    void renderAdView(View view, AdObject adObject);

    void cleanAdView(View view, AdObject adObject);

    void releaseAdView(View view, AdObject adObject);

    void release();
}
