/*
 * Runs at app launch: it checks the network, registers for push messages, loads an advertisement
 * page into a WebView and downloads the menu in the background. Two flags, advLoaded and
 * menuLoaded, are set from the WebView's page-finished callback and from DownloadMenu's result;
 * checkAndFinish runs after each and, once both are true, endActivity opens JalbeRio after a
 * two-second delay. A failed menu download or no network ends the screen without opening JalbeRio.
 * Push registration reuses a stored id unless none exists or the version code changed, in which
 * case it registers on a background thread, posts the id to the backend and stores it with the
 * version.
 */
package com.jalberio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalberio.guide.R;
import com.jalberio.model.Menu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * This Activity acts as an initialization screen for the Android App.
 * This Activity performs following activities
 * <ul>
 * <li>Registers device for Push Notification by GCM
 * <li>Downloads the Menu
 * <li>Show advertisement by loading it in a Web View
 * </ul>
 *
 */
public class SplashScreen extends Activity {
	private final String TAG = SplashScreen.class.getSimpleName();
	Context context;
    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Preference key for the version code saved alongside the registration id; getRegistrationId
	 * compares it with the current version.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	private GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Filled from storage by registerForNotification and overwritten on the background thread
     * after a fresh registration; sendRegistrationIdToBackend reads it.
     */
    String regid;
    public static final String EXTRA_MESSAGE = "message";
	
	/**
	 * Static, so the width and version suffix appended in onCreate persists across instances
	 * within one process; the trailing underscore marks it as not yet extended.
	 */
	private static String useragent = "km-mobile-app-android_";
	private static String kmhomeurl = "http://www.publisher.example";
	/**
	 * Set by the WebView callback and by DownloadMenu respectively; both must be true before
	 * checkAndFinish opens the next screen.
	 */
	private boolean advLoaded = false;
	private boolean menuLoaded = false;
	
	/**
	 * Created on the main thread in onCreate, so Runnables posted to it run on the UI thread even
	 * when posted from DownloadMenu's worker thread.
	 */
	private Handler handler;
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// setWebContentsDebuggingEnabled exists only from API 19, so the guard keeps older devices
		// from calling it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		
		super.onCreate(savedInstanceState);
		
		//stoping the notification
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the app clears any message notification; update notifications use a separate id
		// and are cleared by ColdStartActivity.
		notificationManager.cancel(GcmIntentService.NOTIFICATION_ID);

		this.handler = new Handler();
		
		// requestWindowFeature has to come before setContentView, otherwise the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.splash);
		
		ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE); 
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        	int deviceWidth = displayMetrics.widthPixels;
        	final float scale = this.getResources().getDisplayMetrics().density;
        	// Converts pixels to density-independent pixels with truncation, for example 1080 px
        	// at density 3.0 gives 360.
        	int widthInDP = (int) (deviceWidth/scale);

        // The suffix is appended only while the string still ends in the underscore, so later
        // launches in the same process do not append it again, for example giving
        // "km-mobile-app-android_360_" followed by the version identifier.
        if(useragent.endsWith("_")) {
        	useragent = useragent.concat(Integer.toString(widthInDP));
        	useragent = useragent.concat( "_" + this.getString(R.string.version_identifier));
        }
        
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection still being set up also counts as online.
        boolean isConnected = activeNetwork != null &&
                              activeNetwork.isConnectedOrConnecting();
        
        //If the user device is connected to Internet
        if(isConnected) {
        	
        	// Registration runs on its own; leaving this screen never waits for it.
        	this.registerForNotification();
        	
        	WebView webView = (WebView)this.findViewById(R.id.adv_view);
        	webView.setBackgroundColor(Color.TRANSPARENT);
    		webView.getSettings().setJavaScriptEnabled(true);
    		// The menu request sends the same user agent, so the server sees device width and
    		// version on both requests.
    		webView.getSettings().setUserAgentString(useragent);
    		
            webView.setWebViewClient(new WebViewClient() {
            	//this callback is invoked when the webpage has finished loading
            	@Override
            	public void onPageFinished(WebView view, String url) {
            		super.onPageFinished(view, url);
            		// onPageFinished can fire more than once for one load; the flag lets only the
            		// first call advance the screen.
            		if(!advLoaded) {
            			advLoaded = true;
            			checkAndFinish();
            		}
            	}
            	
            	//this is invoked when there is some error in loading the webpage
            	//In this case the advertisement view is hidden
            	@Override
            	public void onReceivedError(WebView view, int errorCode,
            			String description, String failingUrl) {
            		// Hiding the view does not set advLoaded; moving on still depends on
            		// onPageFinished being called.
            		view.setVisibility(View.GONE);
            	}
            });
            webView.loadUrl("http://www.publisher.example/splashad/");

            // The menu download runs alongside the advertisement load, and whichever finishes
            // second triggers endActivity(true).
            this.getMenu();
        }
    	else {
    		this.showNetworkError();
    		// With no network the screen closes after the delay without opening JalbeRio.
    		this.endActivity(false);
    	}
        
	}
	
	/**
	 * starting the {@link AsyncTask} for downloading the menu
	 */
	public void getMenu() {
		DownloadMenu task = new DownloadMenu();
		task.execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	/**
	 * The empty body swallows the Back key, so the splash cannot be left while loading.
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * ending the activity
	 * 
	 * @param showNextScreen if this is <code>true</code> then the {@link JalbeRio} will be launched before stopping
	 */
	private void endActivity(final boolean showNextScreen) {
		// Callers are onCreate, onPageFinished and onPostExecute, all on the main thread, so the
		// Handler created here runs finish and startActivity there after 2000 ms.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				finish();
				if(showNextScreen) {				
					// Launched without extras, JalbeRio gets the home URL as a String; launched
					// from a notification, all of its extras, including the Uri under
					// "com.jalberio.url", are forwarded unchanged.
					if(getIntent().getExtras() == null) {
						startActivity(new Intent(SplashScreen.this, JalbeRio.class).putExtra("com.jalberio.url", kmhomeurl));	
					}
					else {
						startActivity(new Intent(SplashScreen.this, JalbeRio.class).putExtras(getIntent().getExtras()));
					}
				}
			}
        }, 2000);
	}
	
	/**
	 * posting the message to show network error
	 */
	private void showNetworkError() {
		// Posting through handler lets DownloadMenu call this from its worker thread, since a
		// Toast needs a thread with a Looper.
		handler.post(new Runnable() {
        	public void run() {
        		Toast.makeText(SplashScreen.this, getText(R.string.no_network), Toast.LENGTH_LONG).show();
        	}
        });
	}
	
	/**
	 * if both adv and menu has loaded then call the {@link com.jalberio.SplashScreen.endActivity(boolean)} method with <code>true</code>
	 */
	private void checkAndFinish() {
		// Each completion path sets its flag and then calls this once, so only the call made
		// second passes the test.
		if(advLoaded && menuLoaded) {
    		endActivity(true);
    	}
	}
	

	/**
	 * @return the gmail account registered in the device
	 */
	public String getAccount()
    {
        AccountManager accountManager = AccountManager.get(this);	//get the account manager
    	Account account[] = accountManager.getAccountsByType("com.google");
        // Returns null when the device has no Google account, otherwise the name of the first one
        // listed.
        if(account.length == 0)
        {
            return null;
        }
        else
        {
            return account[0].name;
        }
    }
	
	/*
	 * GCM related functionalities goes here.
	 */
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private void registerForNotification() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    // Without Play Services nothing registers; the dialog only offers recovery, and this
	    // method does not retry afterwards.
	    if (resultCode != ConnectionResult.SUCCESS) {
			Log.d(this.TAG, "Play Service not found");
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	    }
        else {
            // context is assigned only on this branch; registerInBackground and
            // storeRegistrationId rely on it.
            context = getApplicationContext();

            // Play Services APK is available, proceed with GCM registration.
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            // An empty id means either no registration was stored or the stored one was discarded
            // after a version change.
            if (regid.isEmpty()) {
    			Log.d(this.TAG, "Application not registered for GCM");
                this.registerInBackground();
            }
        }
        
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    // The empty-string default makes a missing key and a cleared id look the same to the
	    // caller.
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i(SplashScreen.this.TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
	    // The registration ID is persisted in shared preferences.
	    return getSharedPreferences(SplashScreen.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
	    // The app looks up its own package, so NameNotFoundException is wrapped as unchecked
	    // instead of being declared.
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // gcm is normally set by registerForNotification before this runs; this covers
                    // the case where it is still null.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Blocking network call, hence the background thread; a failure here skips
                    // both the backend post and storage.
                    regid = gcm.register(SENDER_ID);
                    Log.d(TAG, "Registered for GCM");

                    // Send the registration ID to the server, so it can send
                    // messages to this app.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

		}.execute(null, null, null);
    }
    
    /**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit writes synchronously, which is acceptable because this runs on the background
	    // thread.
	    editor.commit();
	}
	
	/**
     * Sending the registration id to the website which keeps the list
     * of devices registered for Push Notifications.
     */
    private void sendRegistrationIdToBackend() throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://www.publisher.example/regandroid/");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("reg_id", regid));
            nameValuePairs.add(new BasicNameValuePair("user_agent", System.getProperty("http.agent")));
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Width and height are sent in raw pixels and density as the scale factor, for example
            // "1080", "1920" and "3.0".
            nameValuePairs.add(new BasicNameValuePair("device_width", String.valueOf(displayMetrics.widthPixels)));
            nameValuePairs.add(new BasicNameValuePair("device_height", String.valueOf(displayMetrics.heightPixels)));
            nameValuePairs.add(new BasicNameValuePair("device_density", String.valueOf(displayMetrics.density)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            InputStream in = response.getEntity().getContent();
            byte[] buffer = new byte[2048];
            int byteCount;
            String retVal = "";
            // Reads the whole response body in 2048-byte chunks, decoding each chunk with the
            // platform charset.
            while(-1 != (byteCount = in.read(buffer))) {
                retVal = retVal + new String(buffer, 0, byteCount);
            }

            // Only a body equal to "success", ignoring case, counts; anything else, including
            // surrounding whitespace, raises an IOException.
            if (retVal.equalsIgnoreCase("success")) {
                Log.d(TAG, "Registration Success");
            } else {
                throw new IOException("Registration failed: " + retVal);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }
	
	/*
	 * Downloading menu items goes here
	 */
	
	/**
	 * This class downloads the menu side to initialize the {@link Menu}
	 */
	private class DownloadMenu  extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, so this flag write and checkAndFinish do not race with
			// onPageFinished.
			menuLoaded = result.booleanValue();
	    	if(result.booleanValue()) {
	    		checkAndFinish();
	    	}
	    	else {
	    		// A failed download ends the splash without opening JalbeRio, even when the
	    		// advertisement has already finished.
	    		endActivity(false);
	    	}
		}
	
		@Override
		protected Boolean doInBackground(Void... params) {
	    	DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet("http://www.publisher.example/apink/1/menu/");
			// Sends the user agent built in onCreate, carrying the width and version suffix.
			httpget.setHeader("User-Agent", useragent);
			try {
				HttpResponse response = httpclient.execute(httpget);
				InputStream is = response.getEntity().getContent();
		
						
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line = "";
				String data = "";
		
				while ((line = reader.readLine()) != null) {
					// readLine strips line breaks, so the joined data has no newlines between
					// lines.
					data += line;
				}
				is.close();
				
				// The downloaded text goes to Menu's shared instance; any exception thrown while
				// populating counts as a failed download.
				Menu.getSharedInstance().populate(data, getApplicationContext());
				
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				// Goes through handler because this runs off the main thread.
				showNetworkError();
			}
			finally {
				// The client is shut down on both success and failure.
				httpclient.getConnectionManager().shutdown();
			}
			return false;
		}
	}
}
