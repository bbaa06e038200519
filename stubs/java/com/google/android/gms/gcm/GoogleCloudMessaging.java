/*
 * Stand-in for Play Services' GoogleCloudMessaging (play-services-gcm is not served):
 * the members that the app calls. The device's GCM service is not rebuilt: register()
 * hands out a new registration id, and a message's type is read from its intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		// Never contacts GCM, unlike Play Services: the id is the first sender id plus a random
		// UUID.
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
