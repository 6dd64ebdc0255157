/*
 * One static call does all the signing: it dates the request, builds the canonical request
 * (method, path, sorted query, sorted lower-case headers and the body's SHA-256), hashes that into
 * the string to sign, and derives the signing key by a chain of HMAC-SHA256 steps over date,
 * region, service and "aws4_request". X-Amz-Date is added before the headers are collected, so it
 * is among the signed headers. Authorization is added last, so it is not. Any exception is logged,
 * and the request is then left without Authorization.
 */
package com.vm5.logger;

import com.vm5.utils.AdLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a KinesisRequest with AWS Signature Version 4: adds X-Amz-Date and Authorization. The
 * region and service come from the endpoint's host (kinesis.REGION.amazonaws.com). The body is
 * hashed through the request's content stream, which is reset afterwards for sending.
 */
public class KinesisAWS4Signer {
    private static final String LOG_TAG = "KinesisAWS4Signer";
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";

    public static void sign(KinesisRequest request, BasicAWSCredentials credentials) {
        try {
            // The time offset is taken in seconds (×1000 to milliseconds) and subtracted from the
            // device clock. For example, an offset of 30 signs with a time 30 s earlier.
            Date date = new Date(System.currentTimeMillis() - request.getTimeOffset() * 1000L);
            String amzDate = format("yyyyMMdd'T'HHmmss'Z'", date);
            // The first 8 characters are the yyyyMMdd part, used in the credential scope.
            String dateStamp = amzDate.substring(0, 8);
            request.addHeader("X-Amz-Date", amzDate);

            // For example, kinesis.us-west-2.amazonaws.com gives service "kinesis" and region
            // "us-west-2". A host with a single label falls back to us-east-1.
            String[] hostParts = request.getEndpoint().getHost().split("\\.");
            String service = hostParts[0];
            String region = hostParts.length > 1 ? hostParts[1] : "us-east-1";
            String scope = dateStamp + "/" + region + "/" + service + "/aws4_request";

            // Names are lowercased and then sorted. headerValue looks each one up
            // case-insensitively in the original map, and values are trimmed.
            List<String> names = new ArrayList<String>();
            for (String name : request.getHeaders().keySet()) {
                names.add(name.toLowerCase(Locale.US));
            }
            Collections.sort(names);
            StringBuilder canonicalHeaders = new StringBuilder();
            StringBuilder signedHeaders = new StringBuilder();
            for (String name : names) {
                canonicalHeaders.append(name).append(':').append(headerValue(request.getHeaders(), name).trim()).append('\n');
                signedHeaders.append(signedHeaders.length() == 0 ? "" : ";").append(name);
            }

            String path = request.getResourcePath();
            // A null or empty path becomes "/", and "foo" becomes "/foo".
            path = (path == null || path.length() == 0) ? "/" : (path.startsWith("/") ? path : "/" + path);

            // The method is always POST in this signer. The lines follow the SigV4 canonical
            // order, ending with the hex body hash.
            String canonicalRequest = "POST\n" + path + "\n" + canonicalQuery(request.getParameters()) + "\n"
                    + canonicalHeaders + "\n" + signedHeaders + "\n" + hex(hashContent(request.getContent()));
            String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes("UTF-8")));

            // Each HMAC output is the key for the next step. Only the final key signs the string
            // to sign.
            byte[] key = hmac(("AWS4" + credentials.getAWSSecretKey()).getBytes("UTF-8"), dateStamp);
            key = hmac(key, region);
            key = hmac(key, service);
            key = hmac(key, "aws4_request");
            String signature = hex(hmac(key, stringToSign));

            request.addHeader("Authorization", ALGORITHM + " Credential=" + credentials.getAWSAccessKeyId() + "/" + scope
                    + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "sign: " + e);
        }
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    private static String headerValue(Map<String, String> headers, String lowerName) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey().toLowerCase(Locale.US).equals(lowerName)) {
                return entry.getValue();
            }
        }
        return "";
    }

    private static String canonicalQuery(Map<String, String> parameters) throws IOException {
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            pairs.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
        }
        Collections.sort(pairs);
        StringBuilder sb = new StringBuilder();
        for (String pair : pairs) {
            sb.append(sb.length() == 0 ? "" : "&").append(pair);
        }
        return sb.toString();
    }

    private static String encode(String value) throws IOException {
        // URLEncoder does form encoding; the replacements turn it into the percent-encoding SigV4
        // expects. For example, "a b*~" becomes "a%20b%2A~".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] hashContent(InputStream content) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // A null body is hashed as the empty input.
        if (content == null) {
            return md.digest();
        }
        SdkDigestInputStream in = new SdkDigestInputStream(content, md);
        byte[] buffer = new byte[1024];
        // The content is read to the end only to feed the digest.
        while (in.read(buffer) > -1) {
        }
        // The stream is reset so that the body can still be sent. A stream that cannot reset
        // throws here, and signing is aborted.
        content.reset();
        return in.getMessageDigest().digest();
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes("UTF-8"));
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // & 0xff makes each byte unsigned, so -1 prints as "ff" and every byte gives two hex
            // digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
