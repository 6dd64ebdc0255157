/*
 * Static shortcut to the shared S3 client; PageMain.clientManager must be set before getInstance
 * is called.
 */
package com.amazonaws.demo.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.learn.mashushu.PageMain;

/** The S3 client of PageMain's AmazonClientManager. */
public class S3 {

	public static AmazonS3 getInstance() {
		return PageMain.clientManager.s3();
	}
}
