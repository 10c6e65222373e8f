/*
 * Exercises the sightings list screen under Robolectric against a server that is started and sent
 * two reports once for the whole class. Each check builds a new SightingsActivity through
 * sightings(rows), which waits for the list to load before reading its rows. The first test covers
 * three cases: the starting location, a far-away GPS fix that leaves only a placeholder row, and
 * GPS switched off. The second test opens the dialog for the first row and follows its buttons
 * into RapSheetActivity and RadarActivity.
 */
package com.raltavia.predatorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class SightingsTest {
	private static final String REPORT = "Walking a dog along the beach road past the playground";

	/**
	 * Runs once for the class, so both reports sit on the server before every test and no test may
	 * expect an empty list at the starting location. Spaces in REPORT become '+' so the
	 * form-encoded query decodes back to the exact text.
	 */
	@BeforeClass
	public static void server() throws Exception {
		Screens.startServer();
		for (String sighting : new String[] { "id=2&lat=30.2436&lon=-85.9185&report=" + REPORT.replace(' ', '+'),
				"id=3&lat=30.2588&lon=-85.942&report=Seen+at+the+pier" })
			Screens.fetch("https://server.example/_predatorServer/", "addReport=...&user=&" + sighting);
	}

	@Before
	public void freshImageLoads() {
		Screens.ImageLoads.forget();
	}

	/**
	 * Waits because the list fills asynchronously, and for at least rows entries, not exactly.
	 * populateItems then makes the rows real child views, which getChildAt needs.
	 */
	private static ListView sightings(int rows) {
		SightingsActivity screen = Robolectric.buildActivity(SightingsActivity.class).setup().get();
		Screens.waitUntil(() -> screen.list != null && screen.list.getCount() >= rows);
		shadowOf(screen.list).populateItems();
		return screen.list;
	}

	private static String text(ListView list, int row, int field) {
		return ((TextView) list.getChildAt(row).findViewById(field)).getText().toString();
	}

	@Test
	public void sightingsNearMeOrTheDefaultAreListedAndThePlaceholderOpensNothing() {
		ListView list = sightings(2);
		assertEquals("Dale Sample", text(list, 0, R.id.title));
		assertEquals("Panama City Beach, FL 32413", text(list, 0, R.id.artist));
		// Row 0 is the report for id 2, the nearest, because the server sorts rows by distance.
		assertEquals("0.57 mi", text(list, 0, R.id.duration));
		// REPORT has 55 characters, which is over 40, so the row keeps the first 37 ("...beach
		// road pa") and adds "...".
		assertEquals("Walking a dog along the beach road pa...", text(list, 0, R.id.otherInfo));
		assertEquals("Vern Example", text(list, 1, R.id.title));

		// Pensacola is roughly 75 miles from both reports, well outside the server's 25-mile
		// radius, so only the placeholder row comes back.
		Location pensacola = new Location(LocationManager.GPS_PROVIDER);
		pensacola.setLatitude(30.4213);
		pensacola.setLongitude(-87.2169);
		ShadowLocationManager locations = shadowOf(Screens.locations());
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, pensacola);
		list = sightings(1);
		assertEquals(1, list.getCount());
		assertEquals("No sightings near you", text(list, 0, R.id.title));
		// Taking the latest dialog before the click and finding the same one after it shows that
		// the placeholder row opened nothing.
		Dialog progress = ShadowDialog.getLatestDialog();
		shadowOf(list).performItemClick(0);
		assertSame(progress, ShadowDialog.getLatestDialog());

		// With GPS off, the screen stops using the Pensacola fix, and the nearby reports are
		// listed again.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("Dale Sample", text(sightings(2), 0, R.id.title));
	}

	@Test
	public void sightingDialogShowsTheReportAndOpensRapSheetAndRadar() {
		ListView list = sightings(2);
		// The row's tag is what both dialog buttons pass on as predId. It starts with
		// id;lat;lon;distance, as checked below.
		String tag = list.getChildAt(0).getTag().toString();
		shadowOf(list).performItemClick(0);
		Dialog sighting = ShadowDialog.getLatestDialog();
		assertEquals(REPORT, ((TextView) sighting.findViewById(R.id.sightReport)).getText().toString());
		// The server dates each report on the day it receives it, during server().
		assertEquals(LocalDate.now().toString(), ((TextView) sighting.findViewById(R.id.dateReported)).getText().toString());
		ImageView thumb = (ImageView) sighting.findViewById(R.id.topLeftImage);
		Screens.waitUntil(() -> thumb.getDrawable() != null);

		sighting.findViewById(R.id.infoButton).performClick();
		// getNextStartedActivity removes the intent it returns, so the radar check below sees only
		// the intent started after it.
		Intent rapSheet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RapSheetActivity.class.getName(), rapSheet.getComponent().getClassName());
		assertEquals("y", rapSheet.getStringExtra("fromSightings"));
		assertEquals(tag, rapSheet.getStringExtra("predId"));
		assertTrue(tag, tag.startsWith("2;30.2436;-85.9185;0.57"));

		sighting.findViewById(R.id.showOnRadar).performClick();
		Intent radar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
		assertEquals("y", radar.getStringExtra("animateToThis"));
		assertEquals(tag, radar.getStringExtra("predId"));

		sighting.findViewById(R.id.dismissButton).performClick();
		assertTrue(!sighting.isShowing());
	}
}
