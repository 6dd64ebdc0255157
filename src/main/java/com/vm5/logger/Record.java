/*
 * Holds one Kinesis record, made of a stream name, data bytes and a partition key, and serialises
 * it into the JSON body that KinesisLogger sends and stores. The constructor assigns a random UUID
 * key, which setPartitionKey can replace. Data goes into the JSON as a single-line Base64 string.
 */
package com.vm5.logger;

import com.loopj.android.http.Base64;
import com.vm5.utils.AdLog;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Record {
    private static final String LOG_TAG = "Record";

    public static final String STREAM_NAME_FIELD = "StreamName";
    public static final String PARTITION_KEY_FIELD = "PartitionKey";
    public static final String DATA_FIELD = "Data";

    private String streamName;
    private ByteBuffer data;
    private String partitionKey;

    /**
     * Kinesis데이터 record를 PUT하기 위하여 StreamName, Data, PartitionKey가 필요.
     */
    public Record(String streamName, ByteBuffer data) {
        this.streamName = streamName;
        this.data = data;
        partitionKey = UUID.randomUUID().toString();
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String mStreamName) {
        this.streamName = mStreamName;
    }

    public ByteBuffer getData() {
        return data;
    }

    public void setData(ByteBuffer mData) {
        this.data = mData;
    }

    public String getPartitionKey() {
        return partitionKey;
    }

    public void setPartitionKey(String mPartitionKey) {
        this.partitionKey = mPartitionKey;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();

        try {
            // array() returns the whole backing array and ignores position and limit; for buffers
            // made by ByteBuffer.wrap in submit, that is exactly the payload bytes.
            String encoded = Base64.encodeToString(data.array(), Base64.DEFAULT).trim();
            // Base64.DEFAULT can insert line breaks, which are removed so that Data is one
            // unbroken string.
            encoded = encoded.replaceAll("\n", "");

            // Pad the Base64 string to a multiple of four characters.
            int count = (encoded.length() % 4);
            // For example, a 10-character string gives 10 % 4 = 2, so two "=" are added to reach
            // 12.
            if (count > 0) {
                for (int i = 0; i < (4 - count); i++)
                    encoded += "=";
            }

            json.put(DATA_FIELD, encoded);
            json.put(STREAM_NAME_FIELD, streamName);
            json.put(PARTITION_KEY_FIELD, partitionKey);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "toJSONString: " + e.toString());
        }

        return json.toString();
    }
}
