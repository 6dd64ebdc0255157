/*
 * Fetches the common material set for the SDK's material version, sending the SDK user agent. It
 * uses the synchronous client when the calling thread has no Looper and the async one otherwise.
 */
package com.vm5.network;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.vm5.adplay.Constants;
import com.vm5.utils.Utils;

public class MaterialRequestClient {
    private static final String baseUrl = "http://materials.adplay.vm5apis.com/v1/common/";
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    private static AsyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);

    public static void get(AsyncHttpResponseHandler responseHandler) {
        getClient().setUserAgent(Utils.getUserAgent());
        getClient().get(buildMaterialUrl(), null, responseHandler);
    }

    private static String buildMaterialUrl() {
        // The version constant is appended straight to the base path, which ends in a slash, e.g.
        // version "3" gives common/3.
        return Utils.getHttpUrl(baseUrl + Constants.ADPLAY_SDK_MATERIAL_VERSION);
    }

    private static AsyncHttpClient getClient() {
        if (Looper.myLooper() == null) {
            return syncClient;
        }
        return asyncClient;
    }
}
