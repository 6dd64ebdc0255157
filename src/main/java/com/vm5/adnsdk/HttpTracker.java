/*
 * Sends tracker URLs with GET or POST through one of two shared clients, chosen per call by
 * whether the thread has a Looper. Exceptions raised while setting up or starting a send are
 * reported to the handler as a failure with status 0 and no headers or body.
 */
package com.vm5.adnsdk;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

class HttpTracker {

    private static final String TAG = "ImpressionTrackedTask";
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    private static AsyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);

    public static void sendGet(String url, AsyncHttpResponseHandler handler) {
        try {
            // Each step calls selectClient again, and on one thread all three calls return the
            // same client; up to 3 retries with 1000 ms between them.
            selectClient().setConnectTimeout(3000);
            selectClient().setMaxRetriesAndTimeout(3, 1000);
            selectClient().get(url, handler);
        } catch (Exception ex) {
            handler.sendFailureMessage(0, null, null, ex);
        }
    }

    public static void sendPost(String url, AsyncHttpResponseHandler handler) {
        try {
            selectClient().setConnectTimeout(3000);
            selectClient().setMaxRetriesAndTimeout(3, 1000);
            selectClient().post(url, handler);
        } catch (Exception ex) {
            handler.sendFailureMessage(0, null, null, ex);
        }
    }

    // Threads without a looper need the blocking client
    private static AsyncHttpClient selectClient() {
        return Looper.myLooper() == null ? syncClient : asyncClient;
    }
}
