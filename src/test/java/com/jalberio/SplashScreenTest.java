/*
 * Checks what the launcher start of SplashScreen leads to, through Device.splash, in three cases:
 * with the backend serving its data it opens JalbeRio at the publisher's home page and keeps a
 * copy of the downloaded menu; with no active network, or with a backend that serves an empty
 * folder, it opens nothing and shows the no_network toast. The TemporaryFolder rule supplies that
 * empty folder, which device.serve switches the backend to.
 */
package com.jalberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalberio.guide.R;
import com.jalberio.stubs.Backend;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	@Rule
	public Device device = new Device();
	@Rule
	public TemporaryFolder emptyData = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Test
	public void onlineDownloadsTheMenuAndOpensTheMainScreenAtHome() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted first so the test can see the splash screen cancel notification 1.
		notifications.notify(1, new Notification());

		Intent next = Device.splash(launcher);

		assertEquals(JalbeRio.class.getName(), next.getComponent().getClassName());
		// The main screen starts at the publisher host's root, not at a menu entry.
		assertEquals("http://www.publisher.example", next.getStringExtra("com.jalberio.url"));
		File served = new File(Backend.DATA, "www.publisher.example/apink/1/menu/index");
		// readAllLines drops line breaks, so the saved menu-backup.json must equal the served menu
		// file joined into one line.
		assertEquals(String.join("", Files.readAllLines(served.toPath())),
				new String(Files.readAllBytes(new File(app.getFilesDir(), "menu-backup.json").toPath())));
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void offlineTellsSoAndOpensNothing() throws Exception {
		// No active network info is what the app takes as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		assertNull(Device.splash(launcher));
		assertEquals(app.getText(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noMenuFromTheServerOpensNothing() throws Exception {
		// Every request now gets a 404, so no menu arrives, and the user sees the same message as
		// when offline.
		device.serve(emptyData.getRoot());

		assertNull(Device.splash(launcher));
		assertEquals(app.getText(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}
}
