/*
 * Initializes the Parse SDK when the app starts, with a fixed application id and client key and a
 * server taken from the parse.server property or its default.
 */
package com.learn.mashushu;

import android.app.Application;

import com.parse.Parse;

/**
 * Sets up Parse, whose installation PageMain saves; its server is read from the system property
 * parse.server.
 */
public class MainApplication extends Application {
	/**
	 * Static, so it lasts as long as the process, and a second onCreate in that process skips the
	 * setup.
	 */
	private static boolean isParseInitialized = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Parse can be set up once per process.
		if (!isParseInitialized) {
			isParseInitialized = true;
			Parse.initialize(new Parse.Configuration.Builder(this)
					.applicationId("PARSE_APPLICATION_ID")
					.clientKey("PARSE_CLIENT_KEY")
					.server(System.getProperty("parse.server", "https://api.parse.com/1/"))
					.build());
		}
	}
}
