/*
 * Holds one Kinesis PutRecord request: endpoint, headers, query parameters, resource path, body
 * stream and a time offset. The constructor presets the target operation, JSON content type, gzip
 * encoding and a Host header taken from the endpoint. KinesisLogger then adds the gzipped body and
 * Content-Length, and passes the request to the signer. getHeaders and getParameters return the
 * live maps, so changes made through them change the request itself.
 */
package com.vm5.logger;

import com.vm5.utils.AdLog;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class KinesisRequest {
    private static final String LOG_TAG = "KinesisRequest";

    /**
     * The region is fixed here, and the Host header is derived from this endpoint.
     */
    private static final String DEFAULT_ENDPOINT = "https://kinesis.ap-northeast-1.amazonaws.com";

    private Map<String, String> parameters;
    private Map<String, String> headers;

    private String resourcePath;
    private InputStream content;

    private int timeOffset;
    private URI endpoint;

    public KinesisRequest() {
        parameters = new LinkedHashMap<String, String>();
        // Headers use a HashMap, so their order in toString is unspecified, while parameters keep
        // insertion order.
        headers = new HashMap<String, String>();

        try {
            setEndpoint(new URI(DEFAULT_ENDPOINT));
        } catch (URISyntaxException ex) {
            AdLog.e(LOG_TAG, ex.toString());
        }

        // Names the PutRecord operation of the Kinesis JSON API that the Record JSON body is
        // shaped for.
        addHeader("X-Amz-Target", "Kinesis_20131202." + "PutRecord");
        setResourcePath("");
        addHeader("Content-Type", "application/x-amz-json-1.1");
        // Matches the gzip body that KinesisLogger.buildRequest produces.
        addHeader("Content-Encoding", "gzip");
        addHeader("Host", getEndpoint().getHost());
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        // Copies the entries into the existing map instead of replacing it, so a map obtained
        // earlier from getHeaders sees the new contents.
        this.headers.clear();
        this.headers.putAll(headers);
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setEndpoint(URI endpoint) {
        this.endpoint = endpoint;
    }

    public URI getEndpoint() {
        return endpoint;
    }

    @Override
    public String toString() {
        StringBuilder requestBuilder = new StringBuilder();

        requestBuilder.append(getEndpoint()).append(" ");

        String resourcePath = getResourcePath();

        if (resourcePath == null) {
            requestBuilder.append("/");
        } else {
            if (!resourcePath.startsWith("/")) {
                requestBuilder.append("/");
            }

            requestBuilder.append(resourcePath);
        }

        requestBuilder.append(" ");

        if (!getParameters().isEmpty()) {
            requestBuilder.append("Parameters: (");

            for (String key : getParameters().keySet()) {
                String value = getParameters().get(key);
                requestBuilder.append(key).append(": ").append(value).append(", ");
            }

            requestBuilder.append(") ");
        }
        if (!getHeaders().isEmpty()) {
            requestBuilder.append("Headers: (");

            for (String key : getHeaders().keySet()) {
                String value = getHeaders().get(key);
                requestBuilder.append(key).append(": ").append(value).append(", ");
            }

            requestBuilder.append(") ");
        }

        return requestBuilder.toString();
    }
}
