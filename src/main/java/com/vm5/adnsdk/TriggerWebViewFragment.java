/*
 * Shows a web page inside a dialog fragment. newInstance stores the URL in the arguments.
 * onCreateView inflates the SDK's web layout by resource name and loads that URL into its WebView
 * with JavaScript enabled. updateUrl later loads a new page into the existing view and records
 * that URL in the arguments, so a view created again loads the latest page.
 */
package com.vm5.adnsdk;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.resources.reflection.ResFinder;

public class TriggerWebViewFragment extends DialogFragment {
    /*************************************************************/
    /********************** Constant Value ***********************/
    /*************************************************************/

    private static final String TAG = "TriggerWebViewFragment";

    /*************************************************************/
    /************************* Objects ***************************/
    /*************************************************************/

    private static TriggerWebViewFragment instance;

    /**
     * Each call replaces the static instance. A null url is allowed, and loading is then skipped.
     */
    public static TriggerWebViewFragment newInstance(String url) {
        instance = new TriggerWebViewFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        instance.setArguments(args);

        return instance;
    }

    private String getUrl() {
        return getArguments().getString("url");
    }


    /*************************************************************/
    /*********************** Life Cycles *************************/
    /*************************************************************/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "WebViewFragment onCreateView");
        View layout = inflater.inflate(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "layout", "layout_web"), container, false);
        // With no URL, the layout is returned without touching its WebView.
        if (getUrl() != null) {
            Logger.debug(TAG, "Current URL [" + getUrl() + "]");
            WebView webView = (WebView) layout.findViewById(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "webPage"));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new UrlWebViewClient());
            webView.loadUrl(getUrl());
        }
        return layout;
    }

    /**
     * Call this only while the view exists, because getView is used without a check. The arguments
     * are updated first, so the new URL also applies when the view is created again.
     */
    public void updateUrl(String url) {
        getArguments().putString("url", url);
        Logger.debug(TAG, "Update URL [" + url + "] - View [" + getView() + "]");
        WebView webView = (WebView) getView().findViewById(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "webPage"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }


    /*************************************************************/
    /*********************** Inner Class *************************/
    /*************************************************************/

    private class UrlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning false lets this WebView load the link itself rather than hand it to
            // another app.
            return false;
        }
    }
}
