package com.jalberio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalberio.guide.R;
import com.jalberio.model.Menu;
import com.jalberio.stubs.Backend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric on a device with network and Play Services,
 * against the stubs server, and prints what its main screen shows.
 */
public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = PlayServicesPresent.class)
	public static class Phone {
		@Rule
		public Device device = new Device();

		@Test
		public void start() throws Exception {
			JalbeRio main = Device.start().get();
			System.out.println("== " + main.getSupportActionBar().getTitle());
			System.out.println("Drawer:");
			ExpandableListView drawer = (ExpandableListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
			ExpandableListAdapter entries = drawer.getExpandableListAdapter();
			for (int group = 0; group < entries.getGroupCount(); group++) {
				print("  ", (Menu.MenuEntry) entries.getGroup(group));
				for (int child = 0; child < entries.getChildrenCount(group); child++) {
					print("      ", (Menu.MenuEntry) entries.getChild(group, child));
				}
			}
			System.out.println("Page asked for: " + shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
			}
			System.out.println("Server received registrations: " + Backend.registrations);
		}

		private static void print(String indent, Menu.MenuEntry entry) {
			System.out.println(indent + entry.getName() + (entry.getIcon() == null ? "" : "  [icon " + entry.getIcon() + "]"));
		}
	}
}
