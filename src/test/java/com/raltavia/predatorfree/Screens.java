/*
 * Helpers shared by the screen tests: starting the server, waiting on the main looper for the
 * app's requests to be answered, and filtering the recorded requests. They also fetch pages
 * directly, reset AQuery's pending image loads and open the screen an intent names. Tests call
 * startServer once per class, then pair a click or a setup with waitUntil on what the answer
 * should change.
 */
package com.raltavia.predatorfree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.androidquery.callback.BitmapAjaxCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.PredatorServer;

/** What the screens' tests share: the server stand-in, and waiting for the app's requests. */
class Screens {
	static void startServer() throws Exception {
		PredatorServer.start();
	}

	/** Runs the main looper, as the app's requests answer on it, until the condition holds. */
	static void waitUntil(BooleanSupplier condition) {
		// Each wait fails after 20 seconds of real time, since answers come from another thread.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Runs the callbacks posted to the main looper so far; without this, no answer could
			// ever change the condition.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The requests, photos aside, that reached the server in the clear. */
	static List<String> sentInTheClear() {
		List<String> clear = new ArrayList<String>();
		// Iterates a copy taken at the call. Only plain http requests count, photo URLs excepted,
		// so "[]" means every query went over https.
		for (String request : new ArrayList<String>(PredatorServer.REQUESTS))
			if (request.startsWith("http:") && !request.contains("/photos/"))
				clear.add(request);
		return clear;
	}

	/** Forgets the image loads that an earlier test left waiting on its looper, as a new process would. */
	static class ImageLoads extends BitmapAjaxCallback {
		static void forget() {
			// clearTasks is protected in BitmapAjaxCallback, which is why this subclass exists.
			clearTasks();
		}
	}

	/** What the server stand-in answers; a form, where given, is posted. */
	static String fetch(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			// Enabling output makes HttpURLConnection send the form as a POST; without a form the
			// request is a GET.
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Starts the screen that an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		// The class comes from the intent's component, so the intent must be explicit.
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
