/*
 * Posts a trial request for one ad and one session, sending a JSON body with the ad id and sid and
 * the same signed headers that campaign requests use. The public method builds the headers and the
 * body, then passes them to the post helper. The helper picks the URL, configures the shared
 * client and issues the call, and only the caller's handler sees the response.
 */
package com.vm5.network;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.vm5.adplay.Constants;
import com.vm5.utils.AdLog;
import com.vm5.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class AdplayRequestClient {
    private static final String trialUrl = "http://api.adserver.vm5apis.com/v3/trial";
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    private static AsyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);
    private static final String TAG = "AdplayRequestClient";

    public static void request(boolean is_qa, Context context, String app_id, final String app_secret, String ad_id, String platform, String sid,
            AsyncHttpResponseHandler responseHandler) {
        Header[] headers = buildHeaders(app_id, app_secret, platform);
        JSONObject jsonRequest = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null ad_id or sid leaves that field
            // out of the body rather than sending a null.
            jsonRequest.put("ad_id", ad_id);
            jsonRequest.put("sid", sid);
            StringEntity jsonParam = new StringEntity(jsonRequest.toString());
            sendPost(is_qa, context, headers, jsonParam, responseHandler);
        } catch (UnsupportedEncodingException e) {
            if (AdLog.isErrorLoggingEnabled())
                e.printStackTrace();
        } catch (JSONException e) {
            if (AdLog.isErrorLoggingEnabled())
                e.printStackTrace();
        }
    }

    private static Header[] buildHeaders(final String app_id, final String app_secret, String platform) {
        long timestamp = System.currentTimeMillis();
        // Same scheme as the list client: MD5 of secret + timestamp + platform, with the timestamp
        // also sent as a header.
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

    private static void sendPost(boolean is_qa, Context context, Header[] headers, StringEntity jsonParam, AsyncHttpResponseHandler responseHandler) {
        String url = trialUrl;
        // QA mode swaps the production host for the mock host and logs the resulting URL.
        if (is_qa) {
            url = url.replace("api.adserver.vm5apis.com", "mock.adserver.vm5apis.com");
            AdLog.d(TAG, "URL replaces to: " + url);
        }

        getClient().setConnectTimeout(Constants.DEFAULT_CONNECTION_TIMEOUT_MS);
        // The timeout and user agent are set on the shared client, not on this request, so they
        // stay in effect for later requests on it.
        getClient().setUserAgent(Utils.getUserAgent());
        // The entity is marked as JSON, and the same content type is passed to post.
        jsonParam.setContentType(new BasicHeader("Content-Type", "application/json"));
        getClient().post(context, Utils.getHttpUrl(url), headers, jsonParam, "application/json", responseHandler);
    }

    private static AsyncHttpClient getClient() {
        // Threads without a Looper get the synchronous client, because the async one delivers
        // callbacks through that Looper.
        if (Looper.myLooper() == null) {
            return syncClient;
        }
        return asyncClient;
    }
}
