/*
 * Hosts a guide whose pages are web content in a WebView, with a navigation drawer, an image
 * slider, an in-app map, and ad, analytics and share hooks around it. Drawer picks and links
 * tapped inside pages both go through URL routing: site paths load in the WebView, while special
 * prefixes open the map, the subscribe dialog, the store listing or an external app. Page scripts
 * call back through the interface registered as Krabi to size the WebView to its content and to
 * fill the slider. Map views fetch JSON in DownloadMap off the UI thread, which fills mapList and
 * mapCam; onPostExecute then turns them into markers and fills markersExtraData, which the
 * marker-click dialog reads. The fields mapname, sliderList and useragent are written by one step
 * and read by a later one, so the order of those writes matters.
 */
package com.jalberio;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.jalberio.guide.R;
import com.jalberio.model.Menu;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript is enabled in setupWebView, so that lint warning is suppressed for the whole
 * activity. The activity is both the drawer callback target and the object exposed to page
 * scripts.
 */
@SuppressLint("SetJavaScriptEnabled")
public class JalbeRio extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private final String TAG = JalbeRio.class.getSimpleName();
	private WebView webView;
	private SliderLayout gallery;
	private ScrollView scrollView;
	private MapFragment mapFrag;
	/**
	 * Slider entries as parsed JSON, kept in slide order so a click handler can find a slide's
	 * link by the index stored on its CustomSliderView. Each showGallery call replaces the list.
	 */
	private ArrayList<JSONObject> sliderList;
	/**
	 * Entries from the last map download. doInBackground writes it on a background thread, and
	 * onPostExecute reads it on the UI thread.
	 */
	private ArrayList<JSONObject> mapList;
	/**
	 * Camera object from the same download. It must hold a posn array of latitude then longitude
	 * and an integer zoom.
	 */
	private JSONObject mapCam;
	/**
	 * Set before doTheMapWork starts a download, because DownloadMap appends it to the map API
	 * path when it runs.
	 */
	private String mapname;
	/**
	 * True when the launch intent carried a URL. The next drawer selection callback then opens
	 * that URL instead of the chosen menu entry, and the flag is cleared after that single use.
	 */
	private boolean avoidSelection = false;
	/**
	 * Holds a three-item list per marker: phone at index 0, website at 1 and the type as text at
	 * 2. A missing phone or web is stored as an empty string. The map is cleared and refilled on
	 * each successful map load.
	 */
	private Map<Marker,ArrayList<String>> markersExtraData = new HashMap<Marker, ArrayList<String>>(); 
	
	// The {@link ShareActionProvider} of the share menu item
	private ShareActionProvider mShareActionProvider;
	/**
	 * This field is static, so it outlives the activity. The trailing underscore means the width
	 * and version are not appended yet. For example, a 360 dp wide screen turns it into the
	 * literal followed by 360, an underscore and the version identifier.
	 */
	private static String useragent = "km-mobile-app-android_";
	
	/**
	 * Menu paths, slider links and the map API path are appended directly to this root, so each
	 * needs its own leading slash, as /mapapi/1/ has.
	 */
	private static final String BASE_URL = "http://www.cityguide.example";
	/**
	 * These labels are shown in the marker dialog, and its click handler switches on the same
	 * constants to decide what a tap does.
	 */
	private static final String STRING_NAVIGATE = "Get Directions";
	private static final String STRING_VISIT_WEB = "Visit Website";
	private static final String STRING_CALL = "Call";
	public static final String ADV_URL = "http://www.cityguide.example/get_ad/";
	private WebView advView;
	
	// Property id of the GoogleAnalytics app tracker
    	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    	/**
    	 * Keys for the tracker cache in mTrackers. Only APP_TRACKER is requested in this class,
    	 * and the other two names both build from the global_tracker XML.
    	 */
    	public enum TrackerName {
    	    APP_TRACKER,
    	    GLOBAL_TRACKER,
    	    ECOMMERCE_TRACKER,
    	}
    	/**
    	 * getTracker fills this map lazily, with at most one tracker per name.
    	 */
    	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Builds the screen in a fixed order. The map is hidden first, the user agent is completed
	 * before the WebView is set up, and the drawer is wired only after webView, gallery and
	 * mapFrag exist, because its selection callback uses them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A URL extra asks the activity to open a specific page. The flag makes the next drawer
		// selection callback open that page.
		if(getIntent().hasExtra("com.jalberio.url")) {
			avoidSelection = true;
		}
		
		setContentView(R.layout.activity_krabi_magazine);
		
		mapFrag = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		// The map stays hidden until a map URL or map drawer entry shows it, and onBackPressed
		// hides it again.
		mapFrag.getView().setVisibility(View.GONE);
		
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int deviceWidth = displayMetrics.widthPixels;

        float density = getResources().getDisplayMetrics().density;
        // Converts the width to density-independent pixels; for example, 1080 pixels at density
        // 3.0 gives 360. This value is sent inside the user agent string.
        int dpWidth = (int) (deviceWidth / density);
		
		// The static string keeps its appended suffix across activity instances, so width and
		// version are added once per process. setupWebView repeats the same guarded step and finds
		// it already done.
		if(useragent.endsWith("_")) {
			useragent = useragent.concat(Integer.toString(dpWidth));
			useragent = useragent.concat("_" + getString(R.string.version_identifier));
		}

		webView = (WebView)findViewById(R.id.webview);
		setupWebView();
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		gallery = (SliderLayout)findViewById(R.id.gallery);
		gallery.setPresetTransformer(SliderLayout.Transformer.Accordion);
		
		// Makes the slider the full screen width with a 4:3 shape; for example, 1080 pixels wide
		// gives 810 high.
		gallery.setLayoutParams(new LinearLayout.LayoutParams(deviceWidth, (deviceWidth*3)/4));

		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		try {
			mNavigationDrawerFragment.setUp(
			        R.id.navigation_drawer,
			        (DrawerLayout) findViewById(R.id.drawer_layout));
		} catch (Exception e) {
			e.printStackTrace();
			
			// schedule a restart of the app and exit
			Context mContext = MyApplication.getContext();
			// If drawer setup throws, the app is relaunched instead of running without navigation.
			// A launch intent for this package is scheduled with the alarm service, and then the
			// process exits.
			Intent mStartActivity = MyApplication.getContext().getPackageManager().getLaunchIntentForPackage(MyApplication.getContext().getPackageName());
			int mPendingIntentId = 123456;
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
			// so repeated failures leave only one scheduled launch.
			PendingIntent mPendingIntent = PendingIntent.getActivity(MyApplication.getContext(), mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			// An RTC alarm fires one second from now by wall-clock time and does not wake a
			// sleeping device.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, mPendingIntent);
			System.out.println("KM: after 1000 restarting activity");
			// Ends the whole process at once, so the scheduled launch starts with fresh state.
			System.exit(0);
		}
		
		// Configure the rate dialog
		RateThisApp.Config config = new RateThisApp.Config(3, 4);
		config.setTitle(R.string.rta_dialog_title);
		config.setMessage(R.string.rta_dialog_message);
		// init runs here, before onStart, which reports each start to the same helper and may show
		// the rating dialog.
		RateThisApp.init(config);
		
	    AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    
	    // Obtain the shared Tracker instance.
	    try {
		    // Any analytics failure here is printed and ignored, so it cannot stop the screen from
		    // opening.
		    Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.setScreenName("MainScreen");
			t.send(new HitBuilders.AppViewBuilder().build());
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }
    
    /**
     * Sets up JavaScript, the completed user agent, a client that routes link taps and page
     * lifecycle events, and the Krabi bridge through which page scripts reach resize and
     * showGallery.
     */
    private void setupWebView() {
    	webView.getSettings().setJavaScriptEnabled(true);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int deviceWidth = displayMetrics.widthPixels;

        float density = getResources().getDisplayMetrics().density;
        int dpWidth = (int) (deviceWidth / density);
		
		if(useragent.endsWith("_")) {
			useragent = useragent.concat(Integer.toString(dpWidth));
			useragent = useragent.concat("_" + getString(R.string.version_identifier));
		}
		
    	webView.getSettings().setUserAgentString(useragent);
    	webView.setWebViewClient(new WebViewClient() {
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			boolean retVal = true;
    			
    			// Schemes other than http and https, such as tel: or mailto:, are handed to
    			// whatever app handles them. A tel: tap is also logged as an event, and if no app
    			// handles the intent the tap is dropped.
    			if (!url.startsWith("http:") && !url.startsWith("https:")) {
    	    		// We are handling this instead of Android
    				if(url.startsWith("tel:")) {
    					try {
    						sendGoogleAnalyticsTracker("CallFromInsidePage", "TelClick", url);
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    				try {
    					startActivity(intent);
    				} catch (ActivityNotFoundException e) {
    					e.printStackTrace();
    				}
    			}
    			else if (url.startsWith("http://maps.google.com") || url.startsWith("https://maps.google.com")) {
    	    		// We are handling this instead of Android
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    				startActivity(intent);
    			}
    			else if (url.startsWith(getString(R.string.http_map)) || url.startsWith(getString(R.string.https_map))) {
    	    		// handle Map
    				
    				// This is a bit hacky ...
    				String mapPrefix = url.startsWith(getString(R.string.http_map)) ? getString(R.string.http_map) : getString(R.string.https_map);
    				mapname = url.substring(mapPrefix.length());
    				
    				// drop a trailing /
    				if(mapname.endsWith("/")) {
    					// Strips whichever map prefix matched, then one trailing slash. For
    					// example, the http map prefix followed by beach/ leaves mapname as beach.
    					mapname = mapname.substring(0, (mapname.length()-1));
    				}
    				
    				mapFrag.getView().setVisibility(View.VISIBLE);
    				
    				// If starting the map work throws, the map is hidden and false is returned.
    				// The WebView then loads the URL as an ordinary page.
    				try {
    					doTheMapWork();
    					
    					sendGoogleAnalyticsTracker("MapFromInsidePage", "MapClick", "MapFromInsidePage");
    				} catch (Exception e) {
    					e.printStackTrace();
    					
    					// make sure the map goes away here
    					mapFrag.getView().setVisibility(View.INVISIBLE);
    					retVal =  false;
    				}
    			}
    			else if (url.contains(getString(R.string.domain_text))) {
    				ConnectivityManager cm = (ConnectivityManager)view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    			
    				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    				boolean isConnected = activeNetwork != null &&
    	                      activeNetwork.isConnectedOrConnecting();
    	    		 
    	    		if (!isConnected) {
    	    			view.stopLoading();
    	    			Toast.makeText(view.getContext(), getText(R.string.no_internet), Toast.LENGTH_SHORT).show();
    	    		}

    	    		// retVal is the negation of isConnected. When online it returns false, so the
    	    		// WebView loads the page; when offline it returns true, which blocks the load.
    	    		retVal =  !isConnected;
    			}
    			else {
    	    		// We are handling this instead of Android
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    				startActivity(intent);
    			}
    			
    			return retVal;
    		}
    		@Override
            public void onPageFinished(WebView view, String url)    {
    			scrollView.scrollTo(0, 0);
    			
    			// The page measures its body height in CSS pixels and passes it back through the
    			// bridge, and resize then turns that number into the WebView's height.
    			webView.loadUrl("javascript: Krabi.resize(document.body.getBoundingClientRect().height)");
    			hideProgress();
    			setShareIntent(webView.getUrl(), webView.getTitle());
    			
    			super.onPageFinished(view, url);
    		}
    		
    		@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
    			
    			showProgress();
    			gallery.setVisibility(View.GONE);
    			gallery.removeAllSliders();
    			
    			super.onPageStarted(view, url, favicon);
    		}
    	});
    	
    	// Exposes this activity to page scripts as the global Krabi. Only methods annotated with
    	// JavascriptInterface can be called from script.
    	webView.addJavascriptInterface(this, "Krabi");
    }
    
    // call back from javascript where we get the gallery array from
    @JavascriptInterface
    public void showGallery(String array) {
        runOnUiThread(new Runnable() {
            public void run() {
            	gallery.setVisibility(View.VISIBLE);
            	gallery.setClickable(true);
            	
            	BaseSliderView.OnSliderClickListener list = new BaseSliderView.OnSliderClickListener() {
					@Override
					public void onSliderClick(BaseSliderView slider) {
						CustomSliderView s = (CustomSliderView)slider;
						int ind = s.getIndex();
						try {
							String link = sliderList.get(ind).getString("link");
							if(!link.isEmpty()) {
								webView.loadUrl(BASE_URL + link);
							}
						} catch(JSONException e) {
							e.printStackTrace();
						}
					}
            	};

            	// Creates a fresh list on each call. Slide i's JSON is stored at index i, which
            	// matches the index given to that slider.
            	sliderList = new ArrayList<JSONObject>();
            	
            	try {
            		JSONObject j = new JSONObject(array);
            		JSONArray sarray = j.getJSONArray("entry");
            		for(int i = 0; i < sarray.length(); i++) {
        				CustomSliderView slider = new CustomSliderView(JalbeRio.this);
        				
        				slider.setScaleType(BaseSliderView.ScaleType.CenterCrop);
        				
        				sliderList.add(sarray.getJSONObject(i));
        				
        				slider.image(sarray.getJSONObject(i).getString("url"));
        				slider.description(sarray.getJSONObject(i).getString("desc"));
        				slider.index(i);
        				
		            	// A slide's link opens BASE_URL plus the link inside the WebView. An empty
		            	// link or the javascript:void(0); placeholder makes the slide do nothing
		            	// when tapped.
		            	slider.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
							@Override
							public void onSliderClick(BaseSliderView slider) {
								int ind = ((CustomSliderView)slider).getIndex();
								try {
									String link = sliderList.get(ind).getString("link");
									if(!link.isEmpty()) {
										if(!link.equals("javascript:void(0);")) {
											webView.loadUrl(BASE_URL + link);
										}
									}
								} catch(JSONException e) {
									e.printStackTrace();
								}
							}});
		            	
        				gallery.addSlider(slider);
            		}
            		// We don't want a loop sometimes
            		if(sarray.length() == 1) {
            			gallery.stopAutoCycle();
            		} else {
                		gallery.startAutoCycle();
            		}
            		
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
        });
    }
    
    // callback from javascript where we resize the webview as appropriate
    @JavascriptInterface
    public void resize(final float height) {
        runOnUiThread(new Runnable() {
            public void run() {
                webView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int)(height * getResources().getDisplayMetrics().density)));
            }
        });
    }

    /**
     * When avoidSelection is set, the first call ignores menuEntry and opens the launch URL
     * instead. Otherwise the entry's URL picks the action: localnotification, appmap#name, rateus,
     * the javascript:void(0); placeholder, or else a site path loaded under BASE_URL.
     */
    @Override
	public void onNavigationDrawerItemSelected(Menu.MenuEntry menuEntry) {
    	
    	if(avoidSelection) {
    		avoidSelection = false;
    		
    		//is this from local notification ?
    		if(getIntent().getExtras().getBoolean("com.jalberio.showSubscribeLocalNotificationDialog", false)) {
    			
    			SharedPreferences settings = getSharedPreferences("prefName", Context.MODE_PRIVATE);
    			boolean subscribedLocalNotificationDialogSeen = settings.getBoolean("subscribedLocalNotificationDialogSeen", false);
    			
    			// On such launches the subscribe dialog keeps appearing until the user taps YES,
    			// because only YES with firstTime stores the seen flag.
    			if(!subscribedLocalNotificationDialogSeen) {
    				showSubscribeLocalDialog(true);
    			}
    	    }
    		
    		// open the requested page
    		String requestedUrl = getIntent().getExtras().get("com.jalberio.url").toString();
    		// Only http and https URLs from the intent are loaded. Any other scheme, or a URL with
    		// no scheme, leaves the current page as it is.
    		String requestedScheme = Uri.parse(requestedUrl).getScheme();
    		if ("http".equalsIgnoreCase(requestedScheme) || "https".equalsIgnoreCase(requestedScheme)) {
    			webView.loadUrl(requestedUrl);
    		}
    	} else {
			String url = menuEntry.getUrl();
			
			// The length checks keep substring from throwing on short URLs. For example, a
			// four-character entry skips past these branches to the later ones.
			if(url.length() >= 17 && url.substring(0, 17).equals("localnotification")) {
				showSubscribeLocalDialog(false);
			}
			else if(url.length() >= 6 && url.substring(0, 6).equals("appmap")) {
				// appmap#<mapname>
				String[] parts = url.split("#");
				mapname = parts[1];
				mapFrag.getView().setVisibility(View.VISIBLE);
				
				doTheMapWork();
				
				sendGoogleAnalyticsTracker("MapNavigationDrawer", "MapClick", "MapNavigationDrawer");
			}
			else if(url.length() >= 6 && url.substring(0, 6).equals("rateus")) {
				try {
					String appPackageName = getPackageName();
					String rateurl = "market://details?id=" + appPackageName;
					// A market: URI opens this package's store listing. If no app handles it, the
					// exception is caught and nothing else happens.
					Intent contentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rateurl)).setData(Uri.parse(rateurl));
					startActivity(contentIntent);
					
					sendGoogleAnalyticsTracker("RateUs", "RateUsClick", "RateUsNavigationDrawer");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(url.equals("javascript:void(0);")) {
				showComingSoon();
			}
			else {
				// Any other entry hides the map and loads its path on the site; for example,
				// /hotels/ loads BASE_URL followed by /hotels/.
				mapFrag.getView().setVisibility(View.GONE);
		    	webView.loadUrl(BASE_URL + menuEntry.getUrl());
			}
    	}
	}
	
	@Override
	public void onBackPressed() {
		if(mapFrag.isVisible()) {
			mapFrag.getView().setVisibility(View.GONE);
		} else {
			if(webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.top_menu, menu);
		
		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.share);
		// Fetch and store ShareActionProvider
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    
		boolean retVal = true;
		
	    switch(id) {
	    case R.id.search:
	    	showComingSoon();
	    	sendGoogleAnalyticsTracker("Search", "SearchClickActionBar", "SearchClickLabel");
			
			break;
	    case R.id.refresh:
	    	webView.reload();
	    	
	    	sendGoogleAnalyticsTracker("Refresh", "RefreshClickActionBar", "RefreshClickLabel");
	    	
	    	break;
	    case R.id.feedback:
	    	try {
	    		Intent intent = new Intent(Intent.ACTION_SEND);
	    		// The message/rfc822 type limits the chooser to apps that handle email.
	    		intent.setType("message/rfc822");
	    		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getText(R.string.email_recipient).toString()});
	    		intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.email_subject));
	    		startActivity(Intent.createChooser(intent, getText(R.string.feedback_chooser)));
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	sendGoogleAnalyticsTracker("Feedback", "FeedbackActionBar", "FeedbackLabel");
			
			break;
	    case R.id.subscribelocalnotification:
	    	showSubscribeLocalDialog(false);
	    	break;
	    default:
	    	retVal = super.onOptionsItemSelected(item);
	    	break;
	    }

	    return retVal;
	}
	
	/**
	 * Shows the current subscription state from prefName, which counts as subscribed when never
	 * set, and stores the user's answer. YES stores true and, only when firstTime is set, the seen
	 * flag. NO stores false, and cancelling stores nothing.
	 */
	private void showSubscribeLocalDialog(boolean firstTime) {
		try {
			
	    	final View subscriptioninfoview = LayoutInflater.from(this).inflate(R.layout.subscribe_local_notifications, null);

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(true);
			alert.setView(subscriptioninfoview);

			TextView title = new TextView(this);
			title.setText(R.string.subscribe_local_notifications_dialog_title);
			title.setPadding(10, 30, 10, 30);
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.MAGENTA);
			title.setTextSize(20);

			TextView subscrriptionStatus = (TextView)subscriptioninfoview.findViewById(R.id.subscribe_local_notifications_current_status);
			SharedPreferences settings = getSharedPreferences("prefName", Context.MODE_PRIVATE);
			boolean subscribedToLocalNotification = settings.getBoolean("subscribedToLocalNotification", true);
			if(subscribedToLocalNotification) {
				subscrriptionStatus.setText(R.string.subscribe_local_notifications_current_yes);
			}
			else {
				subscrriptionStatus.setText(R.string.subscribe_local_notifications_current_no);
			}
			
			alert.setCustomTitle(title);
			alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					SharedPreferences settings = getSharedPreferences("prefName", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = settings.edit();
					edit.putBoolean("subscribedToLocalNotification", true);
					if(firstTime) {
						edit.putBoolean("subscribedLocalNotificationDialogSeen", true);
					}
					// commit writes the change synchronously before the dialog is dismissed.
					edit.commit();
					dialog.dismiss();
					
					sendGoogleAnalyticsTracker("SubscribeLocalYes", "SubscribeLocalClick", "SubscribeLocalLabel");
				}
			});
			
			alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					SharedPreferences settings = getSharedPreferences("prefName", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = settings.edit();
					edit.putBoolean("subscribedToLocalNotification", false);
					edit.commit();
					dialog.dismiss();
					
					sendGoogleAnalyticsTracker("SubscribeLocalNo", "SubscribeLocalClick", "SubscribeLocalLabel");
				}
			});

			alert.show();

			// This event is sent when the dialog is shown, separately from the YES and NO events.
			sendGoogleAnalyticsTracker("SubscribeLocal", "SubscribeLocalClick", "SubscribeLocalLabel");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Only one progress dialog exists at a time. It is created lazily and dropped on hide, so the
     * next page load builds a new one.
     */
    private ProgressDialog progress = null;
    
    void showProgress() {
    	// Reusing an existing dialog means several onPageStarted calls before a finish show one
    	// dialog, not a stack of them.
    	if(progress == null) {
	    	progress = new ProgressDialog(this);
	    	progress.setIndeterminate(true);
	    	progress.setMessage(getText(R.string.loading));
	    	progress.setCanceledOnTouchOutside(false);
    	}
    	progress.show();
    }

    void hideProgress() {
    	// Does nothing when no dialog exists, for example when onPageFinished runs twice in a row.
    	if(progress != null) {
    		progress.dismiss();
    		progress = null;
    	}
    }
	
	// Call to update the share intent
	private void setShareIntent(String url, String title) {
		// Does nothing until onCreateOptionsMenu has stored the provider. The shared text is the
		// URL, with the title as the subject.
		if (mShareActionProvider != null) {
			Intent i =  new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, title);
			i.putExtra(Intent.EXTRA_TEXT, url);
			
			mShareActionProvider.setShareIntent(i);
		}
	}
	
	private void showComingSoon() {
    	Toast.makeText(webView.getContext(), getText(R.string.coming_soon), Toast.LENGTH_SHORT).show();
	}
	
    /**
     * synchronized so two callers cannot build two trackers for the same name. The first call per
     * name builds and caches the tracker, and later calls return the cached one.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            if(trackerId == TrackerName.APP_TRACKER) {
            	t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
    
    private void sendGoogleAnalyticsTracker(String category, String action, String label) {
    	try {
		    // Every event goes to the app tracker. Any failure, including one while building the
		    // tracker, is printed and swallowed, so analytics never interrupts the caller.
		    Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Fetches the named map's JSON on a background thread, then draws its camera and markers on
     * the UI thread. onPostExecute reads mapList and mapCam only when doInBackground returned
     * true.
     */
    private class DownloadMap extends AsyncTask<Void, Void, Boolean> {
    	
    	/**
    	 * Draws text into a bitmap just big enough to hold it. For example, ascent -14.2 and
    	 * descent 3.7 give baseline 14 and height 18. Empty text gives width 0, which createBitmap
    	 * rejects; the caller's catch then leaves the default marker icon.
    	 */
    	public Bitmap textAsBitmap(String text, float textSize, int textColor) {
    	    Paint paint = new Paint();
    	    paint.setTextSize(textSize);
    	    paint.setAntiAlias(true);
    	    paint.setColor(textColor);
    	    paint.setTextAlign(Paint.Align.LEFT);
    	    float baseline = (int) Math.floor(-paint.ascent() + 0.5f); //round
    	    int width = (int) (paint.measureText(text) + 0.5f);
    	    int height = (int)(baseline + paint.descent() + 0.5f);
    	    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	    Canvas canvas = new Canvas(image);
    	    canvas.drawText(text, 0, baseline, paint);
    	    return image;
    	}

    	@Override
		protected Boolean doInBackground(Void... params){
    		// Reads the whole response body into one string and returns false on any network or
    		// JSON error. The finally block shuts down the connection manager on both success and
    		// failure.
    		DefaultHttpClient client = new DefaultHttpClient();
    		HttpGet get = new HttpGet(BASE_URL + "/mapapi/1/" + mapname);
    		
    		try{
	    		HttpResponse response = client.execute(get);
	    		InputStream is = response.getEntity().getContent();
	    		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
	    		
	    		String result = "";
	    		String line;
	    		
	    		while((line = bufferedReader.readLine()) != null){
	    			// readLine drops line breaks, and the JSON parse does not need them.
	    			result += line;
	    		}
	    		 
				 is.close();
				 
				 // mapList is replaced before parsing, so a parse error can leave it empty or
				 // partly filled. onPostExecute ignores it in that case because the result is
				 // false.
				 mapList = new ArrayList<JSONObject>();

				 JSONObject jobject = new JSONObject(result);
				 
				 mapCam = jobject.getJSONObject("mapdata").getJSONObject("camera");
				 
				 JSONArray jarray = jobject.getJSONObject("mapdata").getJSONArray("entry");
				 
				 for (int i = 0; i < jarray.length(); i++) {
			    	 JSONObject mp = jarray.getJSONObject(i);
			    	 mapList.add(mp);
				 }

				 return true;

    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			client.getConnectionManager().shutdown();
    		}
    		
    		return false;
    	}
    	
        protected void onPostExecute(Boolean result) {
        	// Runs only after a successful download. The map and markersExtraData are cleared
        	// together, so no marker keeps stale extra data.
        	if(result) {
        		GoogleMap map = mapFrag.getMap();
        		map.clear();
        		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        		markersExtraData.clear();

        		try {
        			// posn is read as latitude then longitude. A bad camera object is printed, and
        			// the markers are still added.
        			LatLng camLocation = new LatLng(mapCam.getJSONArray("posn").getDouble(0), mapCam.getJSONArray("posn").getDouble(1));
        			int camZoom = mapCam.getInt("zoom");
        			
                    map.setMyLocationEnabled(true);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(camLocation, camZoom));
                    
                } catch(JSONException e){
                    e.printStackTrace();
                }
        		
        		// Add markers
        		for(int i = 0; i < mapList.size(); i++) {
        			try {
        				LatLng location = new LatLng(mapList.get(i).getJSONArray("posn").getDouble(0), mapList.get(i).getJSONArray("posn").getDouble(1));
                        MarkerOptions markeropt = new MarkerOptions().title(mapList.get(i).getString("name")).snippet(mapList.get(i).getString("name")).position(location);
                        Marker mrk;
                        IconGenerator factory;
                        
                        // The type sets the marker style: 1 and unknown numbers use orange, 2
                        // blue, 4 white and 5 purple name bubbles, and 3 uses plain black text. A
                        // missing type, name or posn skips only that entry.
                        switch (mapList.get(i).getInt("type")) {
		                    case 1:
	                        	factory = new IconGenerator(JalbeRio.this);
		        				factory.setStyle(IconGenerator.STYLE_ORANGE);
		        				factory.setContentPadding(5, 2, 5, 2);
		        				factory.setTextAppearance(R.style.iconGenText);
		        				markeropt.icon(BitmapDescriptorFactory.fromBitmap(factory.makeIcon(mapList.get(i).getString("name"))));
		                        break;
		                    case 2:
	                        	factory = new IconGenerator(JalbeRio.this);
		        				factory.setStyle(IconGenerator.STYLE_BLUE);
		        				factory.setContentPadding(5, 2, 5, 2);
		        				factory.setTextAppearance(R.style.iconGenText);
		        				markeropt.icon(BitmapDescriptorFactory.fromBitmap(factory.makeIcon(mapList.get(i).getString("name"))));
		                        break;
		                    case 3:
		                        // text only
		                    	try {
		                        	// Converts 18 sp to pixels using the scaled density; for
		                        	// example, a scaled density of 2.0 gives 36.
		                        	float floatSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
		                    		Bitmap tbitmap = textAsBitmap(mapList.get(i).getString("name"), floatSize, Color.BLACK);
		                    		markeropt.icon(BitmapDescriptorFactory.fromBitmap(tbitmap));
		                    	} catch (Exception e) {
		                    		e.printStackTrace();
		                    	}
		                        break;
		                    case 4:
	                        	factory = new IconGenerator(JalbeRio.this);
		        				factory.setStyle(IconGenerator.STYLE_WHITE);
		        				factory.setContentPadding(5, 2, 5, 2);
		        				factory.setTextAppearance(R.style.iconGenText);
		        				markeropt.icon(BitmapDescriptorFactory.fromBitmap(factory.makeIcon(mapList.get(i).getString("name"))));
		                        break;
		                    case 5:
	                        	factory = new IconGenerator(JalbeRio.this);
		        				factory.setStyle(IconGenerator.STYLE_PURPLE);
		        				factory.setContentPadding(5, 2, 5, 2);
		        				factory.setTextAppearance(R.style.iconGenText);
		        				markeropt.icon(BitmapDescriptorFactory.fromBitmap(factory.makeIcon(mapList.get(i).getString("name"))));
		                        break;
		                    default:
	                        	factory = new IconGenerator(JalbeRio.this);
		        				factory.setStyle(IconGenerator.STYLE_ORANGE);
		        				factory.setContentPadding(5, 2, 5, 2);
		        				factory.setTextAppearance(R.style.iconGenText);
		        				markeropt.icon(BitmapDescriptorFactory.fromBitmap(factory.makeIcon(mapList.get(i).getString("name"))));
		                        break;
                        }
                        mrk = map.addMarker(markeropt);
                        ArrayList<String> extraData = new ArrayList<String>();
            			// optString stores an empty string for a missing phone or web, and the
            			// click handler then leaves that option out. The type is stored as text,
            			// so 3 becomes "3".
            			extraData.add(0, mapList.get(i).optString("phone"));
            			extraData.add(1, mapList.get(i).optString("web"));
            			extraData.add(2, mapList.get(i).getString("type"));
                        markersExtraData.put(mrk, extraData);
     			} catch(JSONException e) {
     				e.printStackTrace();
     			}
        		}
        		
        		// have an information window
        		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
        	        @Override
        	        public View getInfoWindow(Marker arg0) {
        	            return null;
        	        }

        	        @Override
        	        public View getInfoContents(Marker marker) {

        	            View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);

        	            LatLng latLng = marker.getPosition();

        	            TextView tvLat = (TextView) v.findViewById(R.id.tv_lat);
        	            TextView tvLng = (TextView) v.findViewById(R.id.tv_lng);
        	            
        	            tvLat.setText("Latitude:" + latLng.latitude);
        	            tvLng.setText("Longitude:"+ latLng.longitude);

        	            return v;
        	        }
        	    });

        		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
        			private AlertDialog myDialog;
        			private ArrayList<String> optionList;

					@Override
	        		public boolean onMarkerClick(final Marker marker) {
	        			
						optionList = new ArrayList<String>();
						ArrayList<String> extraData = markersExtraData.get(marker);
						
						if(!extraData.get(0).isEmpty())	optionList.add(STRING_CALL);
						if(!extraData.get(1).isEmpty()) optionList.add(STRING_VISIT_WEB);
						if(!extraData.get(2).isEmpty() && Integer.parseInt(extraData.get(2)) != 3) {
							// no navigation to text only
							optionList.add(STRING_NAVIGATE);
						}
						final String[] items = optionList.toArray(new String[optionList.size()]);

			            AlertDialog.Builder builder = new AlertDialog.Builder(JalbeRio.this);
			            builder.setTitle(marker.getTitle());
			            
			            // Types 1 and 2 get their own dialog icons, and every other type uses the
			            // default icon.
			            int iconId = R.drawable.default_marker;
			            
			            if(!extraData.get(2).isEmpty()) {
				            switch (extraData.get(2)) {
	                    		case "1": {
	                    			iconId = R.drawable.hotel_marker;
	                    		} break;
	                    		case "2": {
	                    			iconId = R.drawable.dining_marker;
	                    		} break;
	                    		default: {
	                    			iconId = R.drawable.default_marker;
	                    		} break;
				            }
			            }
			            builder.setIcon(iconId);
			            
			            builder.setItems(items, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, final int which) {
			                	
			                	 // The handler switches on the label text because items only holds
			                	 // the options offered, so which alone does not name the action.
			                	 // For example, with a web address but no phone, items are Visit
			                	 // Website and Get Directions, and which 0 means Visit Website.
			                	 switch(items[which]) {
		                         	case STRING_CALL: {
		                         		ArrayList<String> l = markersExtraData.get(marker);
		                         		// ACTION_CALL places the call directly rather than opening
		                         		// the dialer, and it needs the CALL_PHONE permission.
		                         		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + l.get(0)));

		                         		try {
		                         			sendGoogleAnalyticsTracker("CallFromMap", marker.getTitle(), l.get(0));
		                         		} catch (Exception e) {
		                         			e.printStackTrace();
		                         		}
		                         		
		                         		startActivity(callIntent);
		                         	} break;
		                         	case STRING_VISIT_WEB: {
		                         		String web = markersExtraData.get(marker).get(1);
		                         		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
		                         		startActivity(webIntent);
		                         	} break;
		                         	case STRING_NAVIGATE: {
		                         		LatLng latLng = marker.getPosition();
		                         		// Opens directions as a maps.google.com URL with the
		                         		// marker as the destination, for example daddr=1.5,2.5.
		                         		Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + latLng.latitude + "," + latLng.longitude));                         		
		                         		startActivity(navIntent);
		                         	} break;
		                         }
			                }
			            });
			            builder.setCancelable(true);
			            if(!extraData.get(2).isEmpty() && Integer.parseInt(extraData.get(2)) != 3) {
			            	// no dialog for text only
			            	myDialog = builder.create();
			            	myDialog.show();
			            }
	        			
	        			return true;
	        		}
	        	});
        	}
        }
    }
    
    /**
     * Starts the download and, without waiting for it, clears the map and moves to a default view
     * at zoom 8. A successful download then replaces that view with the JSON camera; a failed one
     * leaves the default view with no markers. The share intent is set to fixed text, which
     * replaces the page link.
     */
    private void doTheMapWork() {
    	// download the map
		DownloadMap task = new DownloadMap();
		task.execute();
		
		LatLng location = new LatLng(8.086521, 98.895984);  // DEFAULT GO TO KRABI
		
		GoogleMap map = mapFrag.getMap();
		map.clear();
		
        map.setMyLocationEnabled(true);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 8));
		
		setShareIntent("maps url", "MAP");
    }
}
