/*
 * Keeps the application context in a static field from onCreate on, so static code can reach it
 * through getContext(). Before onCreate has run, getContext() returns null.
 */
package com.jalberio;

import android.app.Application;
import android.content.Context;

/**
 * The Application of the app; it keeps the application context for the places
 * that have no Context of their own.
 */
public class MyApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
