/*
 * Sends text payloads to a Kinesis PutRecord endpoint through one background thread. submit wraps
 * the trimmed text in a Record and turns it into JSON, and a SubmitTask on the single-thread
 * executor gzips that JSON into a KinesisRequest. The task then signs the request with the
 * credentials from setCredentials and posts it with AnalyticKinesisClient. Failure callbacks, or a
 * missing request or credentials, hand the payload to onKinesisFailure, which writes it to the
 * FileRecordStore while retry is enabled. setCredentials also queues a flush that feeds stored
 * payloads back through the same queue when the network is up and fast, so payloads queued before
 * credentials exist are stored and resent later.
 */
package com.vm5.logger;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.vm5.network.AnalyticKinesisClient;
import com.vm5.utils.AdLog;
import com.vm5.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.entity.InputStreamEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class KinesisLogger {
    private static final String LOG_TAG = "KinesisLogger";
    private static final String DEFAULT_STREAM_NAME = "Guru-STREAM.AdPlay";

    private Context context;
    private String streamName;
    private FileRecordStore recordStore;
    /**
     * Starts true and turns false only when the store cannot be created; it gates both saving
     * failed payloads and flushing stored ones, so with it false a failed payload is only logged.
     */
    private boolean retryEnabled = true;

    private BasicAWSCredentials credentials = null;
    private ExecutorService executor;

    public KinesisLogger(Context context) {
        // The default stream name pairs with the store path "adplay_record".
        this(context, DEFAULT_STREAM_NAME, "adplay_record");
    }

    public KinesisLogger(Context context, String streamName, String path) {
        this.context = context;
        this.streamName = streamName;

        // One thread runs every task in the order it was queued, so a flush queued by
        // setCredentials runs after any sends queued before it.
        executor = Executors.newSingleThreadExecutor();

        try {
            recordStore = new FileRecordStore(this.context, path);
        } catch (IOException e) {
            AdLog.e(LOG_TAG, "Can not create FileRecordStore, using sync mode: " + e.toString());
            // Without a store nothing is kept for retry and flushPendingRecords does nothing.
            retryEnabled = false;
            recordStore = null;
        }
    }

    /**
     * SubmitTask reads the credentials field when it runs, not when it is queued, so tasks already
     * waiting in the queue use the credentials set here.
     */
    public void setCredentials(String accessKey, String secretKey) {
        credentials = new BasicAWSCredentials(accessKey, secretKey);

        if (executor != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    flushPendingRecords();
                }
            });
        }
    }

    private void flushPendingRecords() {
        if (retryEnabled) {
            // When the network is down or slow, stored records are kept in the store for a later
            // flush.
            if (Utils.isNetworkAvailable(context) && Utils.isFastNetwork(context)) {
                submitAllRecords();
            }
        }
    }

    /**
     * Runs on the executor thread, so every SubmitTask this loop queues starts only after the loop
     * ends and the store has been drained. A resend that fails is saved again and waits for the
     * next flush instead of looping here.
     */
    private void submitAllRecords() {
        String jsonString = null;

        AdLog.d(LOG_TAG, "submitAllRecords");

        do {
            try {
                // peek returns the first stored record and removes it from the store. A null
                // result means the store is empty and ends the loop, and so does a failed peek.
                jsonString = recordStore.peek();
                AdLog.d(LOG_TAG, "submitAllRecords: " + jsonString);

                if (jsonString != null) {
                    sendRecordString(jsonString);
                }
            } catch (IOException e) {
                AdLog.e(LOG_TAG, "submitAllRecords: " + e);
                jsonString = null;
            }
        } while (jsonString != null);

        AdLog.d(LOG_TAG, "submitAllRecords done");
    }

    private void sendRecordString(String str) throws IOException {
        // Stored strings are already Record JSON, so they skip the Record wrapping done in submit
        // and go straight to the queue.
        enqueueRequest(str);
    }

    public void saveRecord(String jsonString) {
        AdLog.d(LOG_TAG, "saveRecord");

        // Null or empty strings are ignored, and the result of put is only logged.
        if (jsonString != null && jsonString.length() >= 1) {
            try {
                AdLog.d(LOG_TAG, "saveRecord: " + recordStore.put(jsonString));
            } catch (IOException e) {
                AdLog.e(LOG_TAG, "saveRecord error: " + e.toString());
            }
        }
    }

    public void saveRecord(Record record) {
        if (record != null) {
            try {
                // Stores the same JSON form that the flush later resends.
                recordStore.put(record.toJSONString());
            } catch (IOException e) {
                AdLog.e(LOG_TAG, "save record error: " + e.toString());
            }
        }
    }

    /// submit with a random partition key
    public void submit(String string) {
        // Each call gets a fresh random key, so successive records do not share a partition key.
        submit(string, UUID.randomUUID().toString());
    }

    /// @param string data string
    /// @param session_token partition key
    public void submit(String string, String session_token) {
        if (string != null && string.length() >= 1) {
            // A string of only spaces passes the length check but becomes empty data after trim;
            // getBytes uses the platform default charset.
            Record record = new Record(streamName, ByteBuffer.wrap(string.trim().getBytes()));

            // A null token leaves the random UUID that the Record constructor assigned.
            if (session_token != null) {
                record.setPartitionKey(session_token);
            }

            sendRecord(record);
        }
    }

    private void sendRecord(Record record) {
        if (record != null) {
            String jsonString = record.toJSONString();

            enqueueRequest(jsonString);
        }
    }

    private void enqueueRequest(String jsonString) {
        if (executor != null) {
            executor.submit(new SubmitTask(jsonString));
        }
    }

    private class SubmitTask implements Runnable {
        /**
         * The task keeps the original JSON so that every failure path can hand the same string
         * back to onKinesisFailure for storage.
         */
        private String payload;

        public SubmitTask(String payload) {
            this.payload = payload;
        }

        @Override
        public void run() {
            KinesisRequest request = buildRequest(payload);

            // Without credentials, for example before setCredentials is first called, the payload
            // is stored rather than sent.
            if (request != null && credentials != null) {
                // Signing happens before the header map is read, so the map handed to post is the
                // one the signer worked on.
                KinesisAWS4Signer.sign(request, credentials);

                Map<String, String> headers = request.getHeaders();
                String content_length = headers.get("Content-Length");

                // The entity length comes from the Content-Length that buildRequest set to the
                // gzipped size; if the gzipped JSON is 120 bytes, the header is "120" and the
                // entity reads 120 bytes.
                InputStreamEntity entity = new InputStreamEntity(request.getContent(), Long.parseLong(content_length));

                // The success handlers do nothing, so a delivered payload is simply dropped, while
                // each of the three failure variants stores it for retry.
                AnalyticKinesisClient.post(context, entity, headers, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray array) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray array) {
                        AdLog.d(LOG_TAG, "AnalyticKinesisClient onFailure: " + statusCode + ", array = " + array);

                        onKinesisFailure(payload);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject obj) {
                        AdLog.d(LOG_TAG, "AnalyticKinesisClient onFailure: " + statusCode + ", obj = " + obj);

                        onKinesisFailure(payload);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String str, Throwable e) {
                        AdLog.d(LOG_TAG, "AnalyticKinesisClient onFailure: " + statusCode + ", str = " + str);

                        onKinesisFailure(payload);
                    }
                });
            } else {
                AdLog.e(LOG_TAG, "Can't send to kinesis: request or credentials is null");

                onKinesisFailure(payload);
            }
        }
    }

    /**
     * Encodes the JSON as UTF-8 into gzip with an 8 KiB buffer. If any step throws, the error is
     * logged and the request is still returned, without content or Content-Length.
     */
    private KinesisRequest buildRequest(String json_string) {
        KinesisRequest request = new KinesisRequest();

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream, 8 * 1024);
            Writer writer = new OutputStreamWriter(gzipOutputStream, Charset.forName("UTF-8"));

            writer.write(json_string);
            writer.flush();
            // flush pushes the writer's buffered characters into gzip, and finish writes the gzip
            // trailer, so the byte array is a complete gzip stream before close.
            gzipOutputStream.finish();
            writer.close();

            byte[] data = outputStream.toByteArray();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

            request.setContent(inputStream);

            // The length is the count of compressed bytes, not the length of the JSON text.
            request.addHeader("Content-Length", Integer.toString(data.length));
        } catch (Throwable t) {
            AdLog.e(LOG_TAG, "generateKinesisRequest failed: " + t.getMessage());
        }

        return request;
    }

    public void release() {
        if (executor != null) {
            // shutdown lets tasks that are already queued finish but accepts no new ones; the
            // executor field stays set.
            executor.shutdown();
        }
    }

    private void onKinesisFailure(String payload) {
        // With retry disabled the payload is only logged here and then dropped.
        AdLog.e(LOG_TAG, "onKinesisFailure: " + payload + ", retry = " + retryEnabled);

        if (retryEnabled) {
            saveRecord(payload);
        }
    }

    private boolean isRetryableError(String errorCode) {
        return !errorCode.equalsIgnoreCase("ValidationError") &&
                !errorCode.equalsIgnoreCase("MissingParameter") &&
                !errorCode.equalsIgnoreCase("MissingAction") &&
                !errorCode.equalsIgnoreCase("MalformedQueryString") &&
                !errorCode.equalsIgnoreCase("InvalidQueryParameter") &&
                !errorCode.equalsIgnoreCase("InvalidParameterValue") &&
                !errorCode.equalsIgnoreCase("InvalidParameterCombination") &&
                !errorCode.equalsIgnoreCase("InvalidAction") &&
                !errorCode.equalsIgnoreCase("InvalidArgumentException");
    }
}
