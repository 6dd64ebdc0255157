/*
 * An immutable pair handed to the signer, which puts the access key id in the Credential part of
 * the Authorization header and prefixes the secret with "AWS4" to start the signing-key chain.
 */
package com.vm5.logger;

/**
 * An AWS access key id and its secret key, for KinesisAWS4Signer.
 */
public class BasicAWSCredentials {
    private final String accessKey;
    private final String secretKey;

    public BasicAWSCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getAWSAccessKeyId() {
        return accessKey;
    }

    public String getAWSSecretKey() {
        return secretKey;
    }
}
