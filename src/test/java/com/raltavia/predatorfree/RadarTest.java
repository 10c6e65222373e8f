/*
 * Tests the radar screen against the server: where the map centres and how far it zooms, with and
 * without a location fix, which markers it draws, and what a tap on them starts. It also checks
 * that pausing and resuming stop and restart the location and compass listeners. RadarActivity
 * keeps its map and its animateToPred flag in static fields, so each test resets the flag first
 * and radar() finishes the earlier screen before opening a new one.
 */
package com.raltavia.predatorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {
	/**
	 * GeoPoint takes microdegrees: 30.248839 degrees is 30248839 and -85.925935 is -85925935.
	 */
	private static final GeoPoint DEFAULT = new GeoPoint(30248839, -85925935);

	@BeforeClass
	public static void server() throws Exception {
		Screens.startServer();
	}

	@Before
	public void freshRadar() {
		// The flag is static, so a value left by an earlier test would change how this radar
		// centres.
		RadarActivity.animateToPred = false;
	}

	/** Leaves the last radar, as its buttons do, then opens one and waits for its six offenders and its zoom. */
	private static List<MyItemizedOverlay> radar(Intent intent) {
		if (RadarActivity.map != null)
			((Activity) RadarActivity.map.getContext()).finish();
		Robolectric.buildActivity(RadarActivity.class, intent).setup();
		List<MyItemizedOverlay> markers = new ArrayList<MyItemizedOverlay>();
		Screens.waitUntil(() -> {
			markers.clear();
			for (Overlay overlay : RadarActivity.map.getOverlays())
				if (overlay instanceof MyItemizedOverlay && ((MyItemizedOverlay) overlay).getItem(0).getTitle() != null)
					markers.add((MyItemizedOverlay) overlay);
			return markers.size() == 6;
		});
		// Idling the looper for ten seconds of simulated time lets the map's centring and zoom
		// settle before the caller reads them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		return markers;
	}

	@Test
	public void withNoFixCentresOnDefaultMarksEachOffenderAndZoomsTo15() {
		List<MyItemizedOverlay> markers = radar(new Intent());
		MapView map = RadarActivity.map;
		assertEquals(DEFAULT, map.getMapCenter());
		assertEquals(15, map.getZoomLevel());
		TreeSet<String> offenders = new TreeSet<String>();
		for (MyItemizedOverlay marker : markers) {
			String title = marker.getItem(0).getTitle();
			// Each title is the record: a one-digit id, the default point as the query position, a
			// decimal distance, and "ns".
			assertTrue(title, title.matches("\\d;30\\.248839;-85\\.925935;\\d+\\.\\d+;ns"));
			offenders.add(title.split(";")[0]);
		}
		// A TreeSet sorts the ids, so the check holds whatever order the markers were added in.
		assertEquals("[1, 2, 3, 4, 5, 6]", offenders.toString());
		// Nothing but photo loads may go to the server over plain http.
		assertEquals("[]", Screens.sentInTheClear().toString());
	}

	@Test
	public void withLocationOffQueriesAndCentresOnTheFixedPoint() {
		// With GPS off but the network provider on, the fix still comes through, and both the
		// records and the centre must carry that point.
		shadowOf(Screens.locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		for (MyItemizedOverlay marker : radar(new Intent()))
			assertTrue(marker.getItem(0).getTitle().contains(";30.237563;-85.631348;"));
		assertEquals(RadarActivity.getPoint(30.237563, -85.631348), RadarActivity.map.getMapCenter());
	}

	@Test
	public void pauseStopsLocationAndCompassUpdatesAndResumeStartsThem() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class).setup();
		radar.pause();
		// Pause must leave no location listener and no sensor listener registered.
		assertTrue(shadowOf(Screens.locations()).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		radar.resume();
		assertFalse(shadowOf(Screens.locations()).getLocationUpdateListeners().isEmpty());
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
	}

	/** A tap on the map, handed to the overlays from the top down as the map hands it. */
	private static boolean tap(GeoPoint at) {
		List<Overlay> overlays = RadarActivity.map.getOverlays();
		// The last overlay added is drawn on top, so it gets the tap first, and the first overlay
		// that claims it stops the search.
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTap(at, RadarActivity.map))
				return true;
		return false;
	}

	@Test
	public void tapOnOffenderMarkerOpensItsRapSheetAndMyPositionNothing() {
		OverlayItem offender = radar(new Intent()).get(0).getItem(0);
		// At the default point only the untitled my-position item can answer, so the tap is
		// declined and nothing starts.
		assertFalse(tap(DEFAULT));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		assertTrue(tap(offender.getPoint()));
		Intent rapSheet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RapSheetActivity.class.getName(), rapSheet.getComponent().getClassName());
		assertEquals("y", rapSheet.getStringExtra("fromMainScreen"));
		assertEquals(offender.getTitle(), rapSheet.getStringExtra("predId"));
	}

	@Test
	public void showOnRadarAnimatesToTheRowOrRapSheetPointAndZoomsTo20() {
		radar(new Intent().putExtra("animateToThis", "y")
				.putExtra("predId", "2;30.2436;-85.9185;0.8;ns;as;30.2436;-85.9185;url;report;2026-12-01;no"));
		assertEquals(RadarActivity.getPoint(30.2436, -85.9185), RadarActivity.map.getMapCenter());
		assertEquals(20, RadarActivity.map.getZoomLevel());

		// The rap sheet's entry instead passes the point as two string extras.
		radar(new Intent().putExtra("animateToThisRap", "y").putExtra("latty", "30.441").putExtra("lonny", "-84.281"));
		assertEquals(RadarActivity.getPoint(30.441, -84.281), RadarActivity.map.getMapCenter());
		assertEquals(20, RadarActivity.map.getZoomLevel());
	}
}
