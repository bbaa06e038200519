/*
 * Robolectric shadow that makes GooglePlayServicesUtil.isGooglePlayServicesAvailable report
 * ConnectionResult.SUCCESS for any context, so a test that lists it in @Config(shadows = ...) runs
 * as if Play Services were installed.
 */
package com.jalberio;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part: a device with Play Services installed.
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesPresent {
	@Implementation
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
