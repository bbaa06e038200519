/*
 * Drives the main JalbeRio screen end to end against the stubs server. It covers drawer choices,
 * starts from a notification, the local-notification subscription dialog, link routing in the
 * WebView, page loading, the JavaScript gallery bridge, back navigation, action bar items and the
 * rate dialog's timing. Each test gets a fresh Device rule and a fresh Robolectric application, so
 * preferences start empty. Robolectric's WebView loads nothing, so the last URL it was asked for
 * is the main thing checked, and page events and JavaScript calls are invoked by hand.
 */
package com.jalberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.jalberio.guide.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class JalbeRioTest {
	/**
	 * Root of the site the served menu points at. Expected page URLs are built from it.
	 */
	private static final String BASE_URL = "http://www.cityguide.example";

	@Rule
	public Device device = new Device();

	private final Context app = RuntimeEnvironment.getApplication();
	private JalbeRio main;
	private WebView webView;

	private void start() throws Exception {
		main = Device.start().get();
		// The main page's WebView. lastUrl reads what it was last asked to load.
		webView = main.findViewById(R.id.webview);
	}


	private String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private SharedPreferences prefs() {
		// The app's preferences file that holds the subscription flags the assertions below read.
		return app.getSharedPreferences("prefName", 0);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the looper so the button's handler, and anything it posted, has run before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog latestAlert() {
		// The most recently shown AlertDialog, even one that was dismissed since. Callers check
		// isShowing themselves.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void drawerEntriesDoWhatTheirUrlSays() throws Exception {
		start();
		assertEquals("http://www.publisher.example", lastUrl());

		Device.choose(main, 0);	// Home: a page
		assertEquals(BASE_URL + "/", lastUrl());

		// Row 1 is a group with childs, so the tap opens it instead of selecting it. Its two
		// children now take rows 2 and 3, which shifts later entries, so Events lands on row 5.
		Device.choose(main, 1);	// Hotels opens to show its two children
		ExpandableListView drawer = (ExpandableListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		assertTrue(drawer.isGroupExpanded(1));
		Device.choose(main, 2);	// Beach hotels
		assertEquals(BASE_URL + "/hotels/beach/", lastUrl());

		Device.choose(main, 5);	// Events: javascript:void(0);
		// A placeholder link loads nothing and answers with the coming-soon toast.
		assertEquals(app.getText(R.string.coming_soon), ShadowToast.getTextOfLatestToast());

		Device.choose(main, 6);	// Rate us
		// The market intent the entry started is taken off the activity's queue.
		assertEquals(Uri.parse("market://details?id=com.jalberio.guide"), shadowOf(main).getNextStartedActivity().getData());

		Device.choose(main, 7);	// Local alerts: the subscription dialog
		assertTrue(latestAlert().isShowing());
		// The dialog entry loads no page, so the last URL is still the beach hotels page.
		assertEquals(BASE_URL + "/hotels/beach/", lastUrl());
	}

	@Test
	public void startWithOtherExtrasButNoPageOpensTheFirstEntry() throws Exception {
		// An extra other than a page, here profile, does not change the default: the first drawer
		// entry loads.
		Intent next = Device.splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("profile", 0));
		main = Robolectric.buildActivity(JalbeRio.class, next).setup().get();
		webView = main.findViewById(R.id.webview);
		assertEquals(BASE_URL + "/", lastUrl());
	}

	@Test
	public void localNotificationStartShowsTheSubscriptionDialogUntilSeen() throws Exception {
		// Built the way a local notification's intent carries it: a page Uri plus a flag asking
		// for the subscription dialog.
		Intent fromNotification = new Intent(app, SplashScreen.class)
				.putExtra("com.jalberio.url", Uri.parse(BASE_URL + "/news/"))
				.putExtra("com.jalberio.showSubscribeLocalNotificationDialog", true);

		// The activity the splash started carries the notification's extras on to JalbeRio.
		main = Robolectric.buildActivity(JalbeRio.class, Device.splash(fromNotification)).setup().get();
		webView = main.findViewById(R.id.webview);
		assertEquals(BASE_URL + "/news/", lastUrl());
		AlertDialog dialog = latestAlert();
		assertTrue(dialog.isShowing());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Pressing the positive button records that the dialog has been seen.
		assertTrue(prefs().getBoolean("subscribedLocalNotificationDialogSeen", false));

		// A second identical start shows no dialog, because the seen flag is now stored.
		Robolectric.buildActivity(JalbeRio.class, Device.splash(fromNotification)).setup();
		assertFalse(latestAlert().isShowing());
	}

	@Test
	public void subscriptionDialogShowsAndStoresTheChoice() throws Exception {
		start();
		shadowOf(main).clickMenuItem(R.id.subscribelocalnotification);
		AlertDialog dialog = latestAlert();
		// Before any choice, the status line shows the subscribed text.
		TextView status = dialog.findViewById(R.id.subscribe_local_notifications_current_status);
		assertEquals(app.getText(R.string.subscribe_local_notifications_current_yes), status.getText());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		// The read defaults to true, so getting false proves the negative button stored it.
		assertFalse(prefs().getBoolean("subscribedToLocalNotification", true));

		shadowOf(main).clickMenuItem(R.id.subscribelocalnotification);
		dialog = latestAlert();
		status = dialog.findViewById(R.id.subscribe_local_notifications_current_status);
		assertEquals(app.getText(R.string.subscribe_local_notifications_current_no), status.getText());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("subscribedToLocalNotification", false));
		// Subscribing from the menu never writes the seen flag. Only the notification start path
		// does.
		assertFalse(prefs().contains("subscribedLocalNotificationDialogSeen"));
	}

	@Test
	public void linksGoWhereTheirKindSays() throws Exception {
		start();
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// Phone links, map-site links and other sites are all taken out of the WebView and turned
		// into ACTION_VIEW intents for other apps.
		for (String outside : new String[] {"tel:+6675611111", "http://maps.google.com/maps?q=krabi", "http://elsewhere.example/"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, outside));
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(outside), view.getData());
		}

		// Returning false lets the WebView load a page of the app's own site itself, with no
		// toast.
		assertFalse(client.shouldOverrideUrlLoading(webView, BASE_URL + "/hotels/"));
		assertNull(ShadowToast.getTextOfLatestToast());

		// With no active network, the same link is blocked: the client returns true, shows a toast
		// and starts nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(client.shouldOverrideUrlLoading(webView, BASE_URL + "/hotels/"));
		assertEquals(app.getText(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void loadingPageShowsProgressThenSetsShareAndAsksForItsHeight() throws Exception {
		start();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		SliderLayout gallery = main.findViewById(R.id.gallery);

		// The client's callbacks are called directly, because the shadow WebView never fires them.
		client.onPageStarted(webView, BASE_URL + "/hotels/", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// A page starting to load hides the gallery until the page script shows it again.
		assertEquals(View.GONE, gallery.getVisibility());

		client.onPageFinished(webView, BASE_URL + "/hotels/");
		assertFalse(progress.isShowing());
		// After the page finishes, the client loads a javascript: URL that calls Krabi.resize, so
		// the page reports its height back through the bridge.
		assertTrue(lastUrl().startsWith("javascript: Krabi.resize("));
		Intent share = shareIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share intent carries the page URL as its text and the page title as its subject.
		assertEquals(webView.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(webView.getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** The intent that the action bar's ShareActionProvider shares (its model is not public). */
	private Intent shareIntent() throws Exception {
		// ActivityChooserModel is not public, so it is reached by reflection. share_history.xml is
		// ShareActionProvider's default history file, under which the share intent was registered.
		Method get = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Object model = get.invoke(null, main, "share_history.xml");
		Method getIntent = model.getClass().getMethod("getIntent");
		getIntent.setAccessible(true);
		return (Intent) getIntent.invoke(model);
	}

	@Test
	public void pageScriptFillsTheGalleryAndResizesTheWebView() throws Exception {
		start();
		// The activity itself is registered as the Krabi JavaScript interface.
		JalbeRio krabi = (JalbeRio) shadowOf(webView).getJavascriptInterface("Krabi");
		SliderLayout gallery = main.findViewById(R.id.gallery);
		// mCycling is SliderLayout's private auto-cycle flag, read by reflection.
		Field cycling = SliderLayout.class.getDeclaredField("mCycling");
		cycling.setAccessible(true);

		// Three slides: a site-relative link, a placeholder link and an empty link.
		krabi.showGallery("{\"entry\":["
				+ "{\"url\":\"" + BASE_URL + "/icons/home.png\",\"desc\":\"Beach\",\"link\":\"/beach/\"},"
				+ "{\"url\":\"" + BASE_URL + "/icons/hotels.png\",\"desc\":\"Soon\",\"link\":\"javascript:void(0);\"},"
				+ "{\"url\":\"" + BASE_URL + "/icons/hotels.png\",\"desc\":\"Photo\",\"link\":\"\"}]}");
		assertEquals(View.VISIBLE, gallery.getVisibility());
		// A gallery with more than one slide starts auto-cycling.
		assertTrue(cycling.getBoolean(gallery));
		// Auto-cycling is stopped so the current slide stays put for the clicks below.
		gallery.stopAutoCycle();
		gallery.getCurrentSlider().getView().performClick();
		// The relative link is resolved against the site root.
		assertEquals(BASE_URL + "/beach/", lastUrl());
		// A known URL is loaded first, so an unchanged lastUrl proves the other two slides load
		// nothing.
		webView.loadUrl(BASE_URL + "/");
		for (int slide = 1; slide <= 2; slide++) {
			gallery.setCurrentPosition(slide, false);
			gallery.getCurrentSlider().getView().performClick();
			assertEquals(BASE_URL + "/", lastUrl());
		}

		gallery.removeAllSliders();
		krabi.showGallery("{\"entry\":[{\"url\":\"" + BASE_URL + "/icons/home.png\",\"desc\":\"One\",\"link\":\"\"}]}");
		// A gallery with a single slide does not cycle.
		assertFalse(cycling.getBoolean(gallery));

		krabi.resize(500);
		// The page reports its height in CSS pixels, which are scaled by the display density. For
		// example, 500 at density 2.0 gives a height of 1000.
		assertEquals((int) (500 * app.getResources().getDisplayMetrics().density), webView.getLayoutParams().height);
	}

	@Test
	public void backHidesTheMapThenGoesBackThenLeaves() throws Exception {
		start();
		// The map fragment sits in the framework FragmentManager, not in the support one.
		View map = main.getFragmentManager().findFragmentById(R.id.map).getView();
		map.setVisibility(View.VISIBLE);

		// With the map showing, the first back press only hides the map.
		main.onBackPressed();
		assertEquals(View.GONE, map.getVisibility());

		shadowOf(webView).setCanGoBack(true);
		main.onBackPressed();
		// With WebView history, back goes back one page and the activity stays open.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(main.isFinishing());

		shadowOf(webView).setCanGoBack(false);
		main.onBackPressed();
		// With no map and no history, back finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void actionBarItems() throws Exception {
		start();
		shadowOf(main).clickMenuItem(R.id.search);
		// Search answers only with the coming-soon toast.
		assertEquals(app.getText(R.string.coming_soon), ShadowToast.getTextOfLatestToast());

		shadowOf(main).clickMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		shadowOf(main).clickMenuItem(R.id.feedback);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The feedback email is wrapped in a chooser. The inner intent has the message/rfc822
		// type, and its recipient and subject come from resources.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertEquals(app.getString(R.string.email_recipient), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(app.getText(R.string.email_subject), email.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
	}

	private void relaunch(ActivityController<JalbeRio> controller) {
		// A stop followed by a start, which the rate logic counts as one more launch.
		controller.pause().stop().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the calendar: the first launch is three days old. */
	private void firstLaunchThreeDaysAgo() {
		app.getSharedPreferences("RateThisApp", 0).edit()
				.putLong("rta_install_date", System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L).commit();
	}

	/** The rate dialog if it is showing, else null. */
	private AlertDialog rateDialog() {
		AlertDialog dialog = latestAlert();
		// Only an alert with the rate title counts, because the subscription dialog is an
		// AlertDialog too.
		boolean rate = dialog != null && dialog.isShowing()
				&& app.getText(R.string.rta_dialog_title).equals(shadowOf(dialog).getTitle());
		return rate ? dialog : null;
	}

	@Test
	public void rateDialogComesAfterThreeDaysAndFourLaunchesUntilRefused() throws Exception {
		ActivityController<JalbeRio> controller = Device.start();
		firstLaunchThreeDaysAgo();
		relaunch(controller);
		relaunch(controller);
		// Device.start plus two relaunches makes three launches, one short even though three days
		// have passed. The next relaunch is the fourth and shows the dialog.
		assertNull(rateDialog());
		relaunch(controller);
		AlertDialog dialog = rateDialog();
		assertEquals(app.getText(R.string.rta_dialog_message), shadowOf(dialog).getMessage());

		press(dialog, DialogInterface.BUTTON_NEUTRAL);	// later: counting starts anew
		// The counters were cleared, so four new launches reach the count, but the freshly stored
		// date is under three days old.
		for (int launch = 1; launch <= 4; launch++) {
			relaunch(controller);
		}
		assertNull(rateDialog());
		// Backdating now makes the next launch, the fifth since the reset, pass both checks.
		firstLaunchThreeDaysAgo();
		relaunch(controller);
		press(rateDialog(), DialogInterface.BUTTON_NEGATIVE);	// no thanks

		firstLaunchThreeDaysAgo();
		relaunch(controller);
		// After opting out, no dialog appears even when both thresholds are met.
		assertNull(rateDialog());
	}

	@Test
	public void rateNowOpensThePlayStoreOnce() throws Exception {
		ActivityController<JalbeRio> controller = Device.start();
		firstLaunchThreeDaysAgo();
		// Device.start counted as launch 1, so these are launches 2 to 4, and the fourth brings
		// the dialog.
		for (int launch = 2; launch <= 4; launch++) {
			relaunch(controller);
		}
		press(rateDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.jalberio.guide"), shadowOf(controller.get()).getNextStartedActivity().getData());

		// Rating set the opt-out flag, so the next launch shows nothing.
		relaunch(controller);
		assertNull(rateDialog());
	}
}
