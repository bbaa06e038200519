/*
 * Bridges a tap on the update notification to the store: when started it clears that notification,
 * opens the store details page for this app's own package, and finishes itself.
 */
package com.jalberio;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * This is the intermediate Activity which is launched when the user taps
 * the notification about an update. It opens the Play Store.
 */
public class ColdStartActivity extends Activity{
	@Override
	protected void onStart() {
		super.onStart();
		
		//stoping the notification 
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(GcmIntentService.NOTIFICATION_ID_UPDATE);
		
		//opening the play store for update
	    String urlString = "market://details?id=" + this.getPackageName();
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)).setData(Uri.parse(urlString));
	    this.startActivity(intent);
	    
	    // Finishing right after the start request leaves only the store page on screen, since this
	    // activity shows nothing of its own.
	    this.finish();
	}
}
