/* Stand-in for the legacy Facebook Android SDK's FacebookError: a sign-in or Graph error. */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
