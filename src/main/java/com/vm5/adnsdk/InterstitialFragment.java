/*
 * Shows one ad as a full-screen dialog fragment. newInstance stores the ad as a parcelable
 * argument under "mObj", and each lifecycle method reads it back from there. onCreateView inflates
 * the SDK's interstitial layout by resource name, builds the image, video player, close and
 * call-to-action views into it, and registers them with CentralManager. onDestroyView unregisters
 * and releases them. onVideoPause and onVideoStart let a caller drop that registration and later
 * restore it with the same click views.
 */
package com.vm5.adnsdk;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.resources.reflection.ResFinder;

import java.util.ArrayList;

public class InterstitialFragment extends DialogFragment {

    /*************************************************************/
    /********************** Constant Value ***********************/
    /*************************************************************/

    private static final String TAG = "InterstitialFragment";

    /*************************************************************/
    /************************* Objects ***************************/
    /*************************************************************/

    private static InterstitialFragment instance;

    /**
     * Each call replaces the static instance with a new fragment. The ad travels in the arguments,
     * which the framework keeps when it recreates the fragment.
     */
    public static InterstitialFragment newInstance(AdObject adObject) {
        instance = new InterstitialFragment();

        Bundle args = new Bundle();
        args.putParcelable("mObj", adObject);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Returns null when the arguments hold no ad. onCreateView and onDestroyView check for that.
     */
    private AdObject getAdObject() {
        return getArguments().getParcelable("mObj");
    }

    /*************************************************************/
    /*********************** View Objects ************************/
    /*************************************************************/

    private ArrayList<View> views;


    /*************************************************************/
    /*********************** Life Cycles *************************/
    /*************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the dialog a translucent theme without a title bar. onCreateView then sizes its
        // window to the full screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Deliberately does not save any state.
    }

    @Override
    public void onDestroyView() {
        // Reads the same ad from the arguments that onCreateView registered.
        AdObject adObject = getAdObject();
        if (adObject != null) {
            CentralManager.getInstance().unregisterAd(adObject);
        }
        if (getView() != null) {
            // Runs before super.onDestroyView, so getView still returns the layout that is handed
            // over for release.
            CentralManager.getInstance().releaseAd((ViewGroup) getView(), adObject);
        }
        // Clears the click-view list built in onCreateView.
        if (views != null) {
            views = null;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when there is no ad, so the fragment then has no view.
        RelativeLayout layout = null;
        AdObject adObject = getAdObject();
        if (adObject != null) {
            DeviceInfo deviceInfo = SDKController.getInstanceOrThrow().getCore();
            layout = (RelativeLayout) inflater.inflate(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "layout", "layout_interstitial"), container, false);
            View imageView = adObject.getImageView(layout.getContext(), deviceInfo.getScreenWidth(), deviceInfo.getScreenHeight());
            VideoPlayer videoPlayer = adObject.getVideoPlayer(layout.getContext());
            ImageView imgClose = new ImageView(layout.getContext());
            Button btnCallToAction = new Button(layout.getContext());

            // Both the video player and the image view are required. If either is missing, the
            // inflated layout is discarded, nothing is registered, and the fragment shows no view.
            if(videoPlayer == null || imageView == null){
                return null;
            }

            ViewCreator.buildInterstitialLayout(
                    adObject,
                    layout,
                    imageView, videoPlayer,
                    btnCallToAction,
                    imgClose);

            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Kept in a field because onVideoStart registers the ad again with these same click
            // views.
            views = new ArrayList<>();
            views.add(btnCallToAction);
            views.add(imageView);

            CentralManager.getInstance().registerAd(adObject, layout, views);

            // getDialog is null when the fragment is not shown as a dialog, and the window setup
            // is then skipped. Otherwise the window fills the screen, is centered, and gets a
            // black background.
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }
        }

        return layout;
    }


    /*************************************************************/
    /************************ Protected **************************/
    /*************************************************************/

    protected void onVideoPause(AdObject adObject) {
        // Compares references. If the paused ad is a different object, this fragment's ad is
        // unregistered too. The given ad is always unregistered.
        if (adObject != getAdObject()) {
            CentralManager.getInstance().unregisterAd(getAdObject());
        }
        CentralManager.getInstance().unregisterAd(adObject);
    }

    protected void onVideoStart(AdObject adObject) {
        // A different ad that started is unregistered. This fragment's ad is then registered again
        // on its current view with the saved click views, but only while the view and the ad both
        // exist.
        if (adObject != getAdObject()) {
            CentralManager.getInstance().unregisterAd(adObject);
        }
        if (getView() != null && getAdObject() != null) {
            CentralManager.getInstance().registerAd(getAdObject(), (ViewGroup) getView(), views);
        }
    }
}
