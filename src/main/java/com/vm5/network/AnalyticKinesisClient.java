/*
 * Posts an analytics payload to a Kinesis endpoint, adding the caller's headers first. The
 * endpoint URL can be overridden with the vm5.kinesis.url system property. The request runs on the
 * synchronous or the async shared client, depending on whether the calling thread has a Looper.
 */
package com.vm5.network;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.util.Map;

import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;

public class AnalyticKinesisClient {
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    private static AsyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);
    private static final String kinesisUrl = System.getProperty("vm5.kinesis.url", "https://kinesis.ap-northeast-1.amazonaws.com");
    private static final String TAG = "AnalyticKinesisClient";

    public static void post(Context context, InputStreamEntity jsonParam, Map<String, String> customerHeaders, AsyncHttpResponseHandler responseHandler) {

        // Headers are added to the shared client rather than to this request, so they stay on it
        // for later posts. A null map throws before anything is sent.
        addHeaders(customerHeaders);
        getClient().setConnectTimeout(100000);
        getClient().setResponseTimeout(100000);
        // Up to 3 retries with 1000 ms between them, on top of 100-second connect and response
        // timeouts.
        getClient().setMaxRetriesAndTimeout(3, 1000);
        jsonParam.setContentType(new BasicHeader("Content-Type", "application/x-amz-json-1.1"));
        getClient().post(context, kinesisUrl, jsonParam, "application/x-amz-json-1.1", responseHandler);
    }

    private static void addHeaders(Map<String, String> customerHeaders) {
        for (Map.Entry<String, String> entry : customerHeaders.entrySet()) {
            getClient().addHeader(entry.getKey(), entry.getValue());
        }
    }

    private static AsyncHttpClient getClient() {
        if (Looper.myLooper() == null) {
            return syncClient;
        }
        return asyncClient;
    }

}
