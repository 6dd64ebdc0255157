/*
 * Shows one ad full screen in its own translucent activity. onCreate reads the ad from the
 * launching intent's extras under "mObj". It asks the ad for an image view sized to the screen and
 * for a video player, has ViewCreator arrange them with a close image and a call-to-action button,
 * and registers the ad with CentralManager. onAttachedToWindow then stretches the window over a
 * dimmed backdrop, and onDestroy unregisters the ad and hands the decor view back for release.
 */
package com.vm5.adnsdk;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class InterstitialActivity extends FragmentActivity {

    /*************************************************************/
    /********************** Constant Value ***********************/
    /*************************************************************/
    private static final String TAG = "InterstitialActivity";

    /*************************************************************/
    /************************* Objects ***************************/
    /*************************************************************/

    private AdObject adObject;

    /*************************************************************/
    /*********************** Life Cycles *************************/
    /*************************************************************/

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set before setContentView, so the content built below appears under a translucent theme
        // with no title bar.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        // The intent must carry an AdObject under "mObj". With no extras the call throws, and a
        // value of another type fails the cast, both before any view is built.
        adObject = (AdObject) getIntent().getExtras().get("mObj");
        DeviceInfo deviceInfo = SDKController.getInstanceOrThrow().getCore();
        RelativeLayout container = new RelativeLayout(this);
        View imageView = adObject.getImageView(container.getContext(), deviceInfo.getScreenWidth(), deviceInfo.getScreenHeight());
        VideoPlayer videoPlayer = adObject.getVideoPlayer(container.getContext());
        ImageView imgClose = new ImageView(container.getContext());
        Button btnCallToAction = new Button(container.getContext());

        ViewCreator.buildInterstitialLayout(
                adObject,
                container,
                imageView, videoPlayer,
                btnCallToAction,
                imgClose);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the call-to-action button and the ad image are passed as click views. The close
        // image is left out, so tapping it only finishes the activity.
        ArrayList<View> clickView = new ArrayList<>();
        clickView.add(btnCallToAction);
        clickView.add(imageView);

        // Registers the container that becomes the whole content view on the next line.
        CentralManager.getInstance().registerAd(adObject, container, clickView);
        setContentView(container);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        // ARGB 0xc0000000 is black at alpha 192 of 255, about 75% opaque, so the screen behind
        // stays faintly visible.
        decorView.setBackground(new ColorDrawable(0xc0000000));

        // The params were changed in place, and this call applies the new size and gravity to the
        // window.
        getWindowManager().updateViewLayout(decorView, params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registerAd call made in onCreate.
        if(adObject != null){
            CentralManager.getInstance().unregisterAd(adObject);
        }
        if(getWindow().getDecorView() != null){
            CentralManager.getInstance().releaseAd((ViewGroup) getWindow().getDecorView(), adObject);
        }
    }

}
