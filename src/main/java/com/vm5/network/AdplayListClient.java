/*
 * Sends signed GET requests for either the full campaign list or one campaign, and hands the
 * caller's response handler straight to the HTTP client. Both public entry points go through one
 * request builder that picks the URL, adds the authentication headers and issues the call. The two
 * differ only in whether an ad id is appended to the URL.
 */
package com.vm5.network;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.vm5.adplay.Constants;
import com.vm5.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AdplayListClient {
    private static final String campaignsUrl = "http://api.adserver.vm5apis.com/v3/campaigns";
    /**
     * Ports 80 and 443 serve HTTP and HTTPS. Both clients are static, so a timeout set on one
     * stays in effect for every later request from this class.
     */
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    private static AsyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);

    private static final String TAG = "AdplayListClient";

    public static void requestList(boolean is_qa, final Context context, final String app_id, final String app_secret, String platform,
            AsyncHttpResponseHandler responseHandler) {
        sendRequest(is_qa, context, app_id, app_secret, null, platform, responseHandler);
    }

    public static void requestAd(boolean is_qa, final Context context, final String app_id, final String app_secret,
            final String ad_id, String platform, AsyncHttpResponseHandler responseHandler) {
        sendRequest(is_qa, context, app_id, app_secret, ad_id, platform, responseHandler);
    }

    /**
     * Cancels (interrupting running requests) only on the client that the calling thread maps to,
     * so call it from the same kind of thread, with or without a Looper, that started the
     * requests.
     */
    public static void cancelAllRequests() {
        getClient().cancelAllRequests(true);
    }

    private static void sendRequest(boolean is_qa, final Context context, final String app_id, final String app_secret,
            final String ad_id, String platform, AsyncHttpResponseHandler responseHandler) {
        String url = campaignsUrl;
        // A null ad_id requests the whole list; otherwise the id becomes a path segment, e.g.
        // ad_id "42" targets campaigns/42.
        if (ad_id != null)
            url = campaignsUrl + "/" + ad_id;
        if(is_qa) {
            url = url.replace("api.adserver.vm5apis.com", "mock.adserver.vm5apis.com");
        }
        Header[] headers = buildHeaders(app_id, app_secret, platform);
        getClient().setConnectTimeout(Constants.DEFAULT_CONNECTION_TIMEOUT_MS);
        getClient().get(context, Utils.getHttpUrl(url), headers, null, responseHandler);
    }

    private static Header[] buildHeaders(final String app_id, final String app_secret, String platform) {
        // The signature is the MD5 of secret, timestamp and platform joined in that order, and the
        // same timestamp is sent in its own header, e.g. secret "s", time 1000 and platform "p"
        // sign "s1000p".
        long timestamp = System.currentTimeMillis();
        String signature = Utils.getMd5(app_secret + timestamp + platform);
        List<Header> headerList = new ArrayList<Header>();
        headerList.add(new BasicHeader("VM5-Client-Type", "Android-SDK"));
        headerList.add(new BasicHeader("VM5-Trial-Auth-Method", "Sig-v1"));
        headerList.add(new BasicHeader("VM5-User-Id", app_id));
        headerList.add(new BasicHeader("VM5-Cid", platform));
        headerList.add(new BasicHeader("VM5-Timestamp", String.valueOf(timestamp)));
        headerList.add(new BasicHeader("VM5-Signature", signature));
        return headerList.toArray(new Header[headerList.size()]);
    }

    private static AsyncHttpClient getClient() {
        // The async client delivers callbacks through the calling thread's Looper, so a thread
        // without one gets the synchronous client, which runs the request and its handler on the
        // calling thread.
        if (Looper.myLooper() == null)
            return syncClient;
        return asyncClient;
    }
}
