/*
 * Registers the device with GCM under a fixed sender id and, once GCM answers, sends the
 * registration id and the device's ANDROID_ID to the web service through WebServiceFunc.
 * getGCMRegistrationId starts the request, and the answer arrives later in onRegistered on this
 * service. Messages, errors and unregistration are only logged.
 */
package com.learn.mashushu;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.learn.mashushu.Utility.WebServiceFunc;

/**
 * Push registration: asks GCM for a registration id and reports it, with the device id, to the
 * web service (GCM_REG_URL).
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String SENDER_ID = "000000000000";

	public GCMIntentService() {
		super(SENDER_ID);
	}

	/** The kept registration id, or "" while GCM has not answered; registers when there is none. */
	public String getGCMRegistrationId(Context context) {
		// Throws when the device cannot use GCM, before any registration is tried.
		GCMRegistrar.checkDevice(context);
		String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			// Registration is asynchronous, so this call still returns the empty id; onRegistered
			// reports the new one.
			GCMRegistrar.register(context, SENDER_ID);
		}
		return regId;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The device id sent along with the registration id.
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		WebServiceFunc.sendGCMRegister(context, null, udid, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("GCMIntentService", "unregistered " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Only the extras are logged; no notification is shown.
		Log.i("GCMIntentService", "message " + intent.getExtras());
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMIntentService", "error " + errorId);
	}
}
