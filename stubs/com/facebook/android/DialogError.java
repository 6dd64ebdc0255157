/* Stand-in for the legacy Facebook Android SDK's DialogError: an error shown by a Facebook dialog. */
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
