/*
 * A JUnit rule around each test: before the test it grants the network permissions and serves
 * Backend.DATA from the stubs server, and after the test it stops the server. Its static helpers
 * drive the app under Robolectric's paused main looper. runUntil advances simulated time while
 * real threads work. splash runs SplashScreen to its end, start chains that into JalbeRio, choose
 * taps drawer rows, and backgroundDone waits for queued AsyncTasks and what they posted.
 */
package com.jalberio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.jalberio.guide.R;
import com.jalberio.stubs.Backend;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The device's and the network's part around the app, for the tests and the launcher:
 * the stubs server, the permissions a device grants, time passing, and the splash ad page loading.
 */
public class Device extends ExternalResource {
	/**
	 * Package-private so code in the same package can reach it. serve replaces it.
	 */
	HttpServer server;

	@Override
	protected void before() throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		serve(Backend.DATA);
	}

	@Override
	protected void after() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	void serve(File data) throws IOException {
		// Stops the running server first, so a test can switch to another data set partway
		// through.
		if (server != null) {
			server.stop(0);
		}
		server = Backend.start(data);
	}

	/** Lets the main thread and its clock run while the app's background work goes on, until done holds (10 s at most). */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 100 ms of looper time give the 10 s limit, and the 25 ms real sleep lets
		// background threads make progress. The loop simply stops on timeout, so callers assert
		// afterwards.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
	}

	/** Starts SplashScreen with this intent, lets its ad page finish loading, and returns what it started when it finished (null: nothing). */
	static Intent splash(Intent intent) throws InterruptedException {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
		WebView ad = splash.findViewById(R.id.adv_view);
		// Robolectric's WebView loads nothing, so onPageFinished is called by hand, and only when
		// the splash has installed a client.
		if (shadowOf(ad).getWebViewClient() != null) {
			shadowOf(ad).getWebViewClient().onPageFinished(ad, shadowOf(ad).getLastLoadedUrl());
		}
		runUntil(splash::isFinishing);
		// getNextStartedActivity removes the intent from the queue, so a second call returns null.
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Starts the app from its launcher icon and follows it to the main screen. */
	static ActivityController<JalbeRio> start() throws InterruptedException {
		Intent next = splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		ActivityController<JalbeRio> main = Robolectric.buildActivity(JalbeRio.class, next).setup();
		// Runs anything that setup posted to the main looper before the caller inspects the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Taps the main screen's drawer row at this position (the children of an opened entry count as rows). */
	static void choose(JalbeRio main, int row) {
		ExpandableListView drawer = (ExpandableListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// performItemClick takes flat row positions. For example, with group 1 expanded, row 2 is
		// that group's first child.
		drawer.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's background tasks (they run one after another) and then for what they posted. */
	static void backgroundDone() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the countdown happens only after
		// every task queued before it. Idling the looper afterwards delivers what those tasks
		// posted back.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
