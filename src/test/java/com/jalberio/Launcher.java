/*
 * A command-line run of the app: main runs the nested Phone class through JUnitCore, prints the
 * trace of every failure, and exits with 0 on success or 1 otherwise. Phone starts the app as a
 * user would under the Device rule. It prints the action bar title, the whole drawer tree with
 * icons, the registrations the server received and the current screen, and then replays each
 * CHOOSE name. After each choice it waits for background work and prints the screen again.
 */
package com.jalberio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric on a device with network and Play Services,
 * against the stubs server, and prints what its main screen shows. CHOOSE (the environment's)
 * names drawer entries, comma-separated, to choose in turn, as a user would.
 */
public class Launcher {
	public static void main(String[] args) {
		// Going through JUnitCore is what makes the Robolectric runner and the Device rule apply
		// to Phone.
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = PlayServicesPresent.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Phone {
		@Rule
		public Device device = new Device();

		@Test
		public void start() throws Exception {
			JalbeRio main = Device.start().get();
			System.out.println("== " + main.getSupportActionBar().getTitle());
			System.out.println("Drawer:");
			ExpandableListView drawer = (ExpandableListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
			// Walks the adapter rather than the list rows, so every group and child prints whether
			// or not it is expanded.
			for (int group = 0; group < drawer.getExpandableListAdapter().getGroupCount(); group++) {
				Menu.MenuEntry entry = (Menu.MenuEntry) drawer.getExpandableListAdapter().getGroup(group);
				System.out.println("  " + entry.getName() + (entry.getIcon() == null ? "" : "  [icon " + entry.getIcon() + "]"));
				for (int child = 0; child < drawer.getExpandableListAdapter().getChildrenCount(group); child++) {
					System.out.println("      " + ((Menu.MenuEntry) drawer.getExpandableListAdapter().getChild(group, child)).getName());
				}
			}
			System.out.println("Server received registrations: " + Backend.registrations);
			show(main);

			String choices = System.getenv("CHOOSE");
			// An unset CHOOSE means no choices. Names are trimmed, so spaces after the commas do
			// not matter.
			for (String name : choices == null ? new String[0] : choices.split(",")) {
				System.out.println("> " + name.trim());
				// getCount counts only visible rows, so a child can be found only after its parent
				// was chosen and opened. A name that matches nothing is skipped, and the screen is
				// still printed.
				for (int row = 0; row < drawer.getCount(); row++) {
					if (name.trim().equals(((Menu.MenuEntry) drawer.getItemAtPosition(row)).getName())) {
						Device.choose(main, row);
						break;
					}
				}
				Device.backgroundDone();
				show(main);
			}
		}

		/**
		 * Prints the current screen. It consumes the toast, dialog and started intent it reports,
		 * so the next round prints only new ones.
		 */
		private static void show(JalbeRio main) {
			System.out.println("Page asked for: " + shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
			View map = main.getFragmentManager().findFragmentById(R.id.map).getView();
			if (map.getVisibility() == View.VISIBLE) {
				System.out.println("Map:" + texts(map));
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
				// Reset so the same toast is not printed again on the next round.
				ShadowToast.reset();
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog:" + texts(dialog.getWindow().getDecorView()));
				// Dismissed so a later round reports only the dialogs it opened itself.
				dialog.dismiss();
			}
			// Taking the started intent removes it from the queue, so each start prints once.
			Intent started = shadowOf(main).getNextStartedActivity();
			if (started != null) {
				System.out.println("Started: " + started + " " + started.getData());
			}
		}

		/** The texts that a view shows, each after " | ". */
		private static String texts(View view) {
			// Only TextViews that are actually shown contribute. A view that is both a TextView
			// and a ViewGroup adds its own text and then its children's.
			String texts = view instanceof TextView && view.isShown() ? " | " + ((TextView) view).getText() : "";
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				texts += texts(((ViewGroup) view).getChildAt(i));
			}
			return texts;
		}
	}
}
