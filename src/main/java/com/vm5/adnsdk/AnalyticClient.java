/*
 * Posts analytics events to the ad server from one shared background thread: submitEvent returns
 * at once, and each event is sent as UTF-8 JSON in a POST to AdRequestClient.ANALYTICS_URL. Events
 * go out one after another in submission order; one that fails is logged and dropped, with no
 * retry.
 */
package com.vm5.adnsdk;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends the SDK's analytics events, one JSON object each, to the ad server's analytics endpoint on
 * a single background thread, in the order they are submitted.
 */
class AnalyticClient {
    private static final String TAG = "AnalyticClient";
    /**
     * One thread for the whole process, which keeps the events in order and runs at most one
     * request at a time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    static void submitEvent(final JSONObject event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(AdRequestClient.ANALYTICS_URL).openConnection();
                    // Three seconds each to connect and to read; later events wait behind a slow
                    // one.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(event.toString().getBytes("UTF-8"));
                    out.close();
                    // Reading the response code completes the request; neither the code nor the
                    // body is used.
                    connection.getResponseCode();
                } catch (Exception e) {
                    Logger.warning(TAG, "Event not sent: " + e);
                } finally {
                    if (connection != null) {
                        // Released whether the send worked or not.
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
