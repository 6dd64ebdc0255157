/*
 * Creates one S3 client on the first call to s3() and hands the same one out afterwards, with the
 * endpoint and options set once at creation.
 */
package com.amazonaws.demo.s3;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * Holds the app's S3 client, made on first use; its endpoint is read from the system property
 * s3.endpoint.
 */
public class AmazonClientManager {
	private static final String ACCESS_KEY_ID = "ACCESS_KEY_ID";
	private static final String SECRET_KEY = "SECRET_KEY";
	private AmazonS3Client s3Client = null;

	/**
	 * Synchronized, so callers on several threads still share a single client; a later change to
	 * the endpoint property has no effect on it.
	 */
	public synchronized AmazonS3Client s3() {
		if (s3Client == null) {
			s3Client = new AmazonS3Client(new BasicAWSCredentials(ACCESS_KEY_ID, SECRET_KEY));
			s3Client.setEndpoint(System.getProperty("s3.endpoint", "https://s3.amazonaws.com"));
			// Path-style access puts the bucket in the URL path rather than in the host name.
			s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		}
		return s3Client;
	}
}
