/*
 * A dialog fragment created with one ad stored in its arguments under "mObj". Its onCreateView
 * supplies no view and only sets a no-title style with the default theme when it is given a
 * container.
 */
package com.vm5.adnsdk;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TriggerVideoFragment extends DialogFragment {

    /*************************************************************/
    /********************** Constant Value ***********************/
    /*************************************************************/

    private static final String TAG = "TriggerVideoFragment";

    /*************************************************************/
    /************************* Objects ***************************/
    /*************************************************************/

    private static TriggerVideoFragment instance;

    /**
     * Each call replaces the static instance, and the ad is passed as a parcelable argument.
     */
    public static TriggerVideoFragment newInstance(AdObject adObject) {
        instance = new TriggerVideoFragment();

        Bundle args = new Bundle();
        args.putParcelable("mObj", adObject);
        instance.setArguments(args);

        return instance;
    }

    private AdObject getAdObject() {
        return getArguments().getParcelable("mObj");
    }


    /*************************************************************/
    /*********************** Life Cycles *************************/
    /*************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The style is set only when a container is passed in. Either way, the method returns no
        // view.
        if(container != null){
            setStyle(STYLE_NO_TITLE, android.R.style.Theme);
        }
        return null;
    }

}
