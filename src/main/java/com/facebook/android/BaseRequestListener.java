/*
 * Gives AsyncFacebookRunner requests default callbacks: each of the four error kinds is logged
 * with its stack trace under the tag Facebook, the state object is ignored, and subclasses only
 * supply onComplete.
 */
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A RequestListener whose callers only write onComplete: the errors are logged, and onCancel
 * (called by FaceBookAdapter when the login is cancelled or not shown, or a dialog fails) does
 * nothing.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public abstract void onComplete(String response, Object state);

	public void onFacebookError(FacebookError e, Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}

	public void onIOException(IOException e, Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}

	/**
	 * Left empty, so a cancel neither logs nor changes any state; override it to react.
	 */
	public void onCancel() {
	}
}
