/*
 * Points the received intent at GcmIntentService in this app's package by setting an explicit
 * component on it, then starts that service through startWakefulService.
 */
package com.jalberio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This receiver gets the GCM message and hands it to {@link GcmIntentService},
 * keeping the device awake until the service has handled it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// setComponent changes the received intent itself and returns it, so the service gets the
		// broadcast's original action and extras.
		startWakefulService(context, intent.setComponent(comp));
	}
}
