/*
 * Posts JSON request bodies to the ad server's connect, fetch and track endpoints, tagging each
 * request with the session id as the query parameter "_s". The three public methods only pick a
 * URL and hand off to postJson. postJson serialises the object, chooses a client by whether the
 * calling thread has a Looper, sets timeout and retry limits, and posts with the caller's handler.
 * Both clients are static, so every call shares them and the limits last set on them.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

class AdRequestClient {

    private static final boolean DEBUG = false;
    private static final String TAG = "RequestClient";
    /** The ad server, read from the setting "adn.server" whose default is the host it names. */
    static final String SERVER = System.getProperty("adn.server", "https://api.ads.example");
    private static final String CONNECT_URL_ASYNC = SERVER + "/api/ads/connect";
    private static final String CONNECT_URL_SYNC = SERVER + "/api/ads/connect";
    private static final String FETCH_URL_ASYNC = SERVER + "/api/ads/fetch";
    private static final String FETCH_URL_SYNC = SERVER + "/api/ads/fetch";
    private static final String TRACK_URL_ASYNC = SERVER + "/api/ads/track";
    private static final String TRACK_URL_SYNC = SERVER + "/api/ads/track";
    static final String ANALYTICS_URL = SERVER + "/api/ads/analytics";

    /**
     * Used from threads that have a Looper; ports 80 and 443 serve HTTP and HTTPS.
     */
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    /**
     * Blocks the calling thread until the request finishes and the handler has run.
     */
    private static AsyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);

    public static void connect(Context context, String sid, JSONObject requestObj, AsyncHttpResponseHandler handler) {
        postJson(context, CONNECT_URL_ASYNC, sid, requestObj, handler);
    }

    public static void fetch(Context context, String sid, JSONObject requestObj, AsyncHttpResponseHandler handler) {
        postJson(context, FETCH_URL_ASYNC, sid, requestObj, handler);
    }

    public static void track(Context context, String sid, JSONObject requestObj, AsyncHttpResponseHandler handler) {
        postJson(context, TRACK_URL_ASYNC, sid, requestObj, handler);
    }

    private static void postJson(Context context, String targetURL, String sid, JSONObject requestObj, AsyncHttpResponseHandler handler) {
        // An exception in any step below is caught without calling the handler, so the caller then
        // gets neither a success nor a failure callback.
        try {
            // With sid "abc" the URL becomes SERVER + "/api/ads/connect?_s=abc"; the builder
            // percent-encodes the value.
            Uri uri = Uri.parse(targetURL).buildUpon().appendQueryParameter("_s", sid).build();
            StringEntity entity = new StringEntity(requestObj.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            AsyncHttpClient client = selectClient();
            client.setConnectTimeout(10000);  //set timeout is 10 seconds
            // Up to 3 retries, waiting 3000 ms between attempts.
            client.setMaxRetriesAndTimeout(3, 3000);
            client.post(context, uri.toString(), entity, "application/json", handler);
        } catch (Exception ex) {
        }
    }

    // Threads without a looper need the blocking client
    private static AsyncHttpClient selectClient() {
        return Looper.myLooper() == null ? syncClient : asyncClient;
    }
}
