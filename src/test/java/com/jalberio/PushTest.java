/*
 * Drives the push path under Robolectric: starting the launcher activity registers the device with
 * the backend, and a GCM broadcast reaches the app's receiver, which starts GcmIntentService,
 * which posts a notification. push() sends the broadcast and runs the started service by hand,
 * tapped() reads the resulting notification and then clears them all, and assertOpensPage() checks
 * where a tap leads. Backend.registrations is static and shared by every test, and the
 * "SplashScreen" preferences keep registration_id and appVersion from one splash call to the next
 * within a test. The last two tests cover the update notification's store link and the account
 * lookup.
 */
package com.jalberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.jalberio.stubs.Backend;

import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Rule
	public Device device = new Device();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The intent a home screen sends to open the app, so Device.splash starts the splash screen as
	 * a cold start would.
	 */
	private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	@Config(shadows = PlayServicesPresent.class)
	public void startRegistersWithTheBackendOncePerAppVersion() throws Exception {
		// The list is static and outlives every test, so it must be emptied before its size is
		// counted.
		Backend.registrations.clear();
		device.server.stop(0);	// the backend is down: nothing is kept as registered
		// A failed registration yields null and leaves registration_id unwritten, which is why the
		// next splash below registers again once the backend serves.
		assertNull(Device.splash(launcher));
		assertFalse(app.getSharedPreferences("SplashScreen", 0).contains("registration_id"));

		device.serve(Backend.DATA);
		assertNotNull(Device.splash(launcher));

		assertEquals(1, Backend.registrations.size());
		Map<String, String> registration = Backend.registrations.get(0);
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		// Backend keeps the POSTed fields in a LinkedHashMap, so this also fixes the order in
		// which the app sends them.
		assertEquals(Arrays.asList("reg_id", "user_agent", "device_width", "device_height", "device_density"), Arrays.asList(registration.keySet().toArray()));
		assertEquals(String.valueOf(metrics.widthPixels), registration.get("device_width"));
		assertEquals(String.valueOf(metrics.heightPixels), registration.get("device_height"));
		assertEquals(String.valueOf(metrics.density), registration.get("device_density"));
		SharedPreferences kept = app.getSharedPreferences("SplashScreen", 0);
		assertEquals(registration.get("reg_id"), kept.getString("registration_id", null));
		// The kept version is the package's versionCode at registration time; the update below
		// sets it to 2.
		assertEquals(1, kept.getInt("appVersion", 0));

		// Same versionCode and a kept id: this splash must not POST again, so the count stays 1.
		Device.splash(launcher);
		assertEquals(1, Backend.registrations.size());

		// Editing the package info makes the app look updated; the kept id is then stale, a new
		// one is requested, and since the stub GCM adds a random UUID the two ids differ.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		Device.splash(launcher);
		assertEquals(2, Backend.registrations.size());
		assertNotEquals(registration.get("reg_id"), Backend.registrations.get(1).get("reg_id"));
		assertEquals(2, kept.getInt("appVersion", 0));
	}

	@Test
	public void withoutPlayServicesItsDialogShowsAndNothingRegisters() throws Exception {
		Backend.registrations.clear();
		assertNotNull(Device.splash(launcher));

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Backend.registrations.isEmpty());
		assertFalse(app.getSharedPreferences("SplashScreen", 0).contains("registration_id"));
	}

	/** GCM's broadcast of a message, then the system running the service that the receiver started. */
	private void push(String type) {
		// The category addresses the app's receiver; with a null type the extra is null and the
		// URL ends in "null".
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.jalberio.guide")
				.putExtra("TYPE", type).putExtra("URL", "http://www.cityguide.example/news/" + type)
				.putExtra("TITLE", "Title " + type).putExtra("CONTENT", "Text " + type));
		// Delivers the broadcast so the receiver has run and started its service before that is
		// read below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run a started service by itself; handleIntent processes the intent
		// synchronously on this thread.
		Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
	}

	/** The notification with this id, with its title and text, and the intent that tapping it starts. */
	private Intent tapped(int id, String type) {
		Notification notification = shadowOf(notifications).getNotification(id);
		assertEquals("Title " + type, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text " + type, notification.extras.getString(Notification.EXTRA_TEXT));
		// Clearing after each read lets the later isEmpty checks prove that the latest push posted
		// nothing.
		notifications.cancelAll();
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private void assertOpensPage(Intent tap, String type, boolean dialog) {
		assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
		assertEquals(Uri.parse("http://www.cityguide.example/news/" + type), tap.getParcelableExtra("com.jalberio.url"));
		// The default is the opposite of the expected value, so a missing extra fails the check
		// either way.
		assertEquals(dialog, tap.getBooleanExtra("com.jalberio.showSubscribeLocalNotificationDialog", !dialog));
	}

	@Test
	public void pushMessagesBecomeNotificationsByType() throws Exception {
		push("1");
		// Type 1 uses notification id 2 and opens ColdStartActivity, the update screen tested
		// below; every other type uses id 1.
		assertEquals(ColdStartActivity.class.getName(), tapped(2, "1").getComponent().getClassName());

		push("2");
		assertOpensPage(tapped(1, "2"), "2", false);
		push("9");
		assertOpensPage(tapped(1, "9"), "9", false);
		// Only type 3 asks the page to offer the local notification subscription.
		push("3");
		assertOpensPage(tapped(1, "3"), "3", true);

		// The flag stays false for the rest of this test, so the null-type push below is checked
		// with it still off.
		app.getSharedPreferences("prefName", 0).edit().putBoolean("subscribedToLocalNotification", false).commit();
		push("3");
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		push(null);	// a message without a type shows nothing, and the receiver's wake lock goes
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// The latest wake lock is the receiver's; not held means it was released even though
		// nothing was shown.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void tappedUpdateNotificationOpensThePlayStore() {
		// Posted beforehand so the activity can be seen cancelling it.
		notifications.notify(2, new Notification());
		ColdStartActivity activity = Robolectric.buildActivity(ColdStartActivity.class).setup().get();

		assertNull(shadowOf(notifications).getNotification(2));
		assertEquals(Uri.parse("market://details?id=com.jalberio.guide"), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void accountIsTheFirstGoogleOne() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// No accounts yet gives null; once a "com.google" account exists its name is returned.
		assertNull(splash.getAccount());

		shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
		assertEquals("reader@example.com", splash.getAccount());
	}
}
