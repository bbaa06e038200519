/*
 * Checks the map the app shows for appmap drawer entries and for map links in pages, against the
 * served place data. The map fragment's view is a LinearLayout of TextViews, and tapping a marker
 * row opens an AlertDialog listing what that place offers. The helpers read the rows, tap a row by
 * its title, compare a dialog's title, icon and items, and take the intent a chosen item starts.
 */
package com.jalberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberio.guide.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	@Rule
	public Device device = new Device();

	private JalbeRio main;
	private LinearLayout map;

	private void start() throws Exception {
		main = Device.start().get();
		// The map fragment lives in the framework FragmentManager.
		map = (LinearLayout) main.getFragmentManager().findFragmentById(R.id.map).getView();
	}


	private void clickLink(String url) {
		WebView webView = main.findViewById(R.id.webview);
		// Map links are always intercepted: the client returns true and shows the in-app map
		// instead of loading a page.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
	}

	/** The map's lines: its camera, then a marker's title a line. */
	private String[] shown() {
		// Assumes every child of the map layout is a TextView.
		String[] lines = new String[map.getChildCount()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = ((TextView) map.getChildAt(i)).getText().toString();
		}
		return lines;
	}

	/** Taps the marker with this title; returns the dialog that it opened, or null. */
	private AlertDialog tap(String title) {
		// The latest dialog before the tap. If it is still the latest afterwards, the tap opened
		// nothing and null is returned.
		Dialog before = ShadowDialog.getLatestDialog();
		// Starts at 1 to skip the camera row, and clicks every row that has this title.
		for (int i = 1; i < map.getChildCount(); i++) {
			if (((TextView) map.getChildAt(i)).getText().equals(title)) {
				map.getChildAt(i).performClick();
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == before ? null : (AlertDialog) dialog;
	}

	private void assertDialog(AlertDialog dialog, String title, int icon, String... items) {
		assertEquals(title, shadowOf(dialog).getTitle());
		ImageView iconView = dialog.findViewById(android.R.id.icon);
		// The icon is identified by the drawable resource it was created from.
		assertEquals(icon, shadowOf(iconView.getDrawable()).getCreatedFromResId());
		assertEquals(Arrays.asList(items), Arrays.asList(shadowOf(dialog).getItems()));
	}

	private Intent choice(AlertDialog dialog, int item) {
		// clickOnItem runs the item's handler, and the intent it started is then taken off the
		// activity's queue.
		shadowOf(dialog).clickOnItem(item);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void drawerMapShowsAMarkerPerPlaceAndOffersWhatEachHas() throws Exception {
		start();
		Device.choose(main, 2);	// Town map: appmap#krabi-town
		assertEquals(View.VISIBLE, map.getVisibility());
		// Markers arrive from background loading, so waiting continues while only the camera row
		// is there.
		Device.runUntil(() -> map.getChildCount() > 1);
		assertEquals(Arrays.asList("camera 8.0863,98.9063 zoom 14.0", "Harbour Hotel", "Night Market", "Old Town",
				"Ferry Pier", "Tiger Temple", "Viewpoint"), Arrays.asList(shown()));
		for (int i = 1; i < map.getChildCount(); i++) {
			// Every marker row carries a left compound drawable as its icon.
			assertTrue(((TextView) map.getChildAt(i)).getCompoundDrawables()[0] != null);
		}

		AlertDialog hotel = tap("Harbour Hotel");
		assertDialog(hotel, "Harbour Hotel", R.drawable.hotel_marker, "Call", "Visit Website", "Get Directions");
		Intent call = choice(hotel, 0);
		// Call uses ACTION_CALL, which dials directly instead of opening the dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:+6675611111"), call.getData());
		assertEquals(Uri.parse("http://harbourhotel.example"), choice(hotel, 1).getData());
		// Directions open a maps link whose destination address is the place's coordinates.
		assertEquals(Uri.parse("http://maps.google.com/maps?daddr=8.0701,98.9102"), choice(hotel, 2).getData());

		// The items follow the place's data: a place without a website has no Visit Website item,
		// and one without a phone has no Call item. The dialog's icon follows the place's kind.
		assertDialog(tap("Night Market"), "Night Market", R.drawable.dining_marker, "Call", "Get Directions");
		assertDialog(tap("Ferry Pier"), "Ferry Pier", R.drawable.default_marker, "Visit Website", "Get Directions");
		// A place with neither phone nor website opens no dialog.
		assertEquals(null, tap("Old Town"));	// text only

		Device.choose(main, 0);	// a page hides the map
		assertEquals(View.GONE, map.getVisibility());
	}

	@Test
	public void mapLinksInAPageShowTheirMap() throws Exception {
		start();
		// The link prefix comes from a string resource. The name works with a trailing slash here
		// and without one below.
		clickLink(main.getString(R.string.http_map) + "krabi-town/");
		assertEquals(View.VISIBLE, map.getVisibility());
		Device.runUntil(() -> map.getChildCount() > 1);
		assertEquals("Harbour Hotel", shown()[1]);

		main.onBackPressed();
		// Back hides the map before doing anything else.
		assertEquals(View.GONE, map.getVisibility());

		clickLink(main.getString(R.string.http_map) + "krabi-town");
		Device.runUntil(() -> shown()[0].startsWith("camera 8.0863"));
		// The camera and six marker rows, the same as the first showing, so showing the map again
		// does not add marker rows twice.
		assertEquals(7, map.getChildCount());
	}

	@Test
	public void unknownMapKeepsTheDefaultCameraAndNoMarkers() throws Exception {
		start();
		clickLink(main.getString(R.string.http_map) + "nowhere");
		// There is no row to wait for here, so it waits for all queued background tasks instead.
		Device.backgroundDone();
		assertEquals(Arrays.asList("camera 8.086521,98.895984 zoom 8.0"), Arrays.asList(shown()));
		// An unknown map name keeps the default camera at zoom 8, adds no marker rows and leaves
		// the activity open.
		assertFalse(main.isFinishing());
	}
}
