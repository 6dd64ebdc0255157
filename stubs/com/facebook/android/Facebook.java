/*
 * Stand-in for the legacy Facebook Android SDK's Facebook class: the session (token and expiry),
 * sign-in and Graph requests. Sign-in asks the stand-in server for a token (no login page is
 * shown); Graph requests go to the base URL in the system property facebook.graph.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** The Graph base URL, read when a request is made. */
	private static String graph() {
		return System.getProperty("facebook.graph", "https://graph.facebook.com");
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Gets a token for appId from the server; the listener is called on the main thread. */
	public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
		// The activity is ignored and no sign-in screen appears; the SDK shows its sign-in from
		// that activity.
		new Thread() {
			@Override
			public void run() {
				final Bundle values = new Bundle();
				String error;
				try {
					Bundle params = new Bundle();
					params.putString("client_id", appId);
					params.putString("scope", android.text.TextUtils.join(",", permissions));
					JSONObject reply = new JSONObject(request("oauth/access_token", params, "POST"));
					JSONObject replyError = reply.optJSONObject("error");
					error = replyError == null ? null : replyError.optString("message");
					values.putString("access_token", reply.optString("access_token"));
					values.putString("expires_in", reply.optString("expires_in", "0"));
				} catch (Exception e) {
					error = e.toString();
				}
				final String message = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (message != null) {
							listener.onFacebookError(new FacebookError(message));
							return;
						}
						long expiresIn = Long.parseLong(values.getString("expires_in"));
						setAccessToken(values.getString("access_token"));
						setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
						listener.onComplete(values);
					}
				});
			}
		}.start();
	}

	/** One Graph request, run on the calling thread; returns the reply's text, errors included. */
	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		StringBuilder query = new StringBuilder();
		if (isSessionValid()) {
			query.append("access_token=").append(URLEncoder.encode(accessToken, "UTF-8"));
		}
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value instanceof String) {
				query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
						.append('=').append(URLEncoder.encode((String) value, "UTF-8"));
			}
		}
		String url = graph() + "/" + (graphPath.startsWith("/") ? graphPath.substring(1) : graphPath);
		boolean post = "POST".equals(httpMethod);
		HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
		connection.setRequestMethod(post ? "POST" : "GET");
		if (post) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		connection.disconnect();
		return body.toString("UTF-8");
	}

	/** A dialog action ("stream.publish") is posted to the user's feed without a page. */
	public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
		new Thread() {
			@Override
			public void run() {
				JSONObject reply = null;
				String error = null;
				try {
					// The action argument is ignored: every dialog posts its parameters to me/feed
					// and reports the new id as post_id. The SDK opens a web dialog for the named
					// action.
					reply = new JSONObject(request("me/feed", parameters, "POST"));
				} catch (Exception e) {
					error = e.toString();
				}
				final JSONObject result = reply;
				final String message = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (message != null) {
							listener.onError(new DialogError(message));
						} else if (result.has("error")) {
							listener.onFacebookError(new FacebookError(result.optJSONObject("error").optString("message")));
						} else {
							Bundle values = new Bundle();
							values.putString("post_id", result.optString("id"));
							listener.onComplete(values);
						}
					}
				});
			}
		}.start();
	}

	/** Ends the session on the server and forgets the token; returns the server's reply. */
	public String logout(Context context) throws MalformedURLException, IOException {
		// The context is ignored here; the SDK's logout uses it to clear the web view's cookies.
		String response = request("auth/expireSession", new Bundle(), "POST");
		setAccessToken(null);
		setAccessExpires(0);
		return response;
	}
}
