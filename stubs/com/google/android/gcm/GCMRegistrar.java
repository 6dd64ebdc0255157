/*
 * Stand-in for GCM's old client library GCMRegistrar (push registration with Google): register
 * computes a registration id from the package and the sender ids, keeps it, and delivers it to the
 * app's <package>.GCMIntentService as a REGISTRATION intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PREFERENCES = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/**
	 * Empty in this stub; the library throws UnsupportedOperationException on a device that cannot
	 * use GCM.
	 */
	public static void checkDevice(Context context) {
	}

	/** The kept registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		String key = context.getPackageName() + Arrays.toString(senderIds);
		// Computed locally, so the same package and sender ids always give the same id; the
		// library gets it from Google's servers.
		String regId = "APA91" + UUID.nameUUIDFromBytes(key.getBytes()).toString().replace("-", "");
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", regId);
		context.startService(intent);
	}
}
