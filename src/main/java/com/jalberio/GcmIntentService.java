/*
 * Turns incoming push messages into status-bar notifications. onHandleIntent reads the TYPE, URL,
 * TITLE and CONTENT extras, drops type "3" messages when the user has turned local notifications
 * off, and hands the rest to sendNotification. sendNotification picks the notification id and the
 * tap target by type: "1" uses a separate id and opens ColdStartActivity, while any other type
 * opens SplashScreen carrying the URL. Every run ends by releasing the wake lock held by
 * GcmBroadcastReceiver, whether or not a notification was posted.
 */
package com.jalberio;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalberio.guide.R;

/**
 * This is the service that will receive a message from GCM and process them.
 */
public class GcmIntentService extends IntentService {
    /**
     * Id shared by all non-update notifications, so a newer one replaces an older one;
     * SplashScreen cancels it on launch.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Id for type "1" update notifications, which ColdStartActivity cancels when tapped.
     */
    public static final int NOTIFICATION_ID_UPDATE = 2;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        @SuppressWarnings("unused")
		String messageType = gcm.getMessageType(intent);

        // A message without a TYPE extra posts nothing but still reaches the wake-lock release
        // below.
        if (!extras.isEmpty() && extras.getString("TYPE") != null) {
            //Generating the notification
        	String type = extras.getString("TYPE");
        	String url = extras.getString("URL");
    		String title = extras.getString("TITLE");
    		String content = extras.getString("CONTENT");

    		SharedPreferences preferences = getSharedPreferences("prefName", Context.MODE_PRIVATE);
			// Defaults to true, so a device that never stored this preference still gets type "3"
			// notifications.
			boolean subscribedToLocalNotification = preferences.getBoolean("subscribedToLocalNotification", true);
			boolean subscribedLocalNotificationDialogSeen = preferences.getBoolean("subscribedLocalNotificationDialogSeen", false);

			// type is known to be non-null here because of the check above.
			if(type.equals("3")) {	//type 3 correspondes to local notification
				if(subscribedToLocalNotification)
	    		// Post notification of received message.
	    		sendNotification(type, url, title, content);
			}
    		else {
    			sendNotification(type, url, title, content);
    		}
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String type, String url, String title, String content) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;
        Uri uri;
        PendingIntent contentIntent = null;
        // Every type except "1" keeps this id.
        int notiId = NOTIFICATION_ID;
        switch (type) {
        case "1":
        	notiId = NOTIFICATION_ID_UPDATE;
        	intent = new Intent(this, ColdStartActivity.class);
            contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			break;
        case "2":
        	intent = new Intent().setClass(this, SplashScreen.class);
        	uri = Uri.parse(url);
			// The parsed URL travels as the "com.jalberio.url" extra; SplashScreen forwards its
			// extras unchanged to JalbeRio.
			intent.putExtra("com.jalberio.url", uri);
			intent.putExtra("com.jalberio.showSubscribeLocalNotificationDialog", false);
            contentIntent = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
        case "3":
        	intent = new Intent().setClass(this, SplashScreen.class);
        	uri = Uri.parse(url);
			intent.putExtra("com.jalberio.url", uri);
			// Only type "3" asks SplashScreen's next screen to offer the
			// subscribe-to-local-notification dialog.
			intent.putExtra("com.jalberio.showSubscribeLocalNotificationDialog", true);
            contentIntent = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		default:
        	intent = new Intent().setClass(this, SplashScreen.class);
        	uri = Uri.parse(url);
			intent.putExtra("com.jalberio.url", uri);
			intent.putExtra("com.jalberio.showSubscribeLocalNotificationDialog", false);
            contentIntent = PendingIntent.getActivity(this, 0,intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		}
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.icon)
        .setContentTitle(title)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
        .setContentText(content);
        mBuilder.setContentIntent(contentIntent);
        // Posting under an id already shown replaces that notification instead of adding a second
        // one.
        mNotificationManager.notify(notiId, mBuilder.build());
    }
}
