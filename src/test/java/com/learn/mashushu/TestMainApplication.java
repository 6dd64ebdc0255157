/*
 * Starts StandInServer before MainApplication.onCreate runs, and turns a failed start into an
 * IllegalStateException so the app never comes up without the server.
 */
package com.learn.mashushu;

import java.io.IOException;

import standin.StandInServer;

/**
 * Robolectric's application in the tests: starts the stand-in server first, so that Parse, set up
 * once per process by MainApplication, is pointed at it.
 */
public class TestMainApplication extends MainApplication {

	@Override
	public void onCreate() {
		try {
			StandInServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
