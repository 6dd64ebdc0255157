/*
 * Issues plain GET requests for any URL with the default connect timeout, using a synchronous
 * client on threads without a Looper and an async client otherwise.
 */
package com.vm5.network;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.vm5.adplay.Constants;

public class FileDownloadClient {
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    private static AsyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);

    public static void get( String url, AsyncHttpResponseHandler responseHandler) {
        // The timeout is set on the shared client, so it also applies to every later download.
        getClient().setConnectTimeout(Constants.DEFAULT_CONNECTION_TIMEOUT_MS);
        getClient().get(url, responseHandler);
    }

    private static AsyncHttpClient getClient() {
        if (Looper.myLooper() == null)
            return syncClient;
        return asyncClient;
    }
}
