/*
 * Tests the rap sheet through each screen's way of opening it: the profile and gallery shown for
 * every kind of record, how distance and risk are styled, rounding, reloading from a gallery tap,
 * the photo dialog, and adding or cancelling a report. Answers reach the sheet through callbacks
 * on the main looper, so every check first waits, through Screens.waitUntil, for the text, the
 * image or the dialog it reads.
 */
package com.raltavia.predatorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.PredatorServer;

@RunWith(RobolectricTestRunner.class)
public class RapSheetTest {
	/**
	 * The red that close distances and a high risk are expected in.
	 */
	private static final int RED = Color.parseColor("#d20000");

	@BeforeClass
	public static void server() throws Exception {
		Screens.startServer();
	}

	@Before
	public void freshImageLoads() {
		// Image loads queued by an earlier test could otherwise finish during this one and fill
		// its views.
		Screens.ImageLoads.forget();
	}

	/** Opens the rap sheet as a screen does, and waits for the profile and the gallery. */
	private static RapSheetActivity open(String entry, String record, String name, int gallery) {
		RapSheetActivity sheet = Robolectric.buildActivity(RapSheetActivity.class,
				new Intent().putExtra(entry, "y").putExtra("predId", record)).setup().get();
		LinearLayout myGallery = (LinearLayout) sheet.findViewById(R.id.mygallery);
		// A sheet counts as loaded once the name shows and the gallery holds the expected number
		// of photos.
		Screens.waitUntil(() -> name.equals(sheet.name.getText().toString()) && myGallery.getChildCount() == gallery);
		return sheet;
	}

	private static boolean bold(TextView text) {
		// A view with no typeface set is counted as not bold.
		return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	@Test
	public void eachEntryShowsTheProfileAndTheGalleryOfItsOwnQuery() {
		// Columns: the entry extra, the record that entry sends, the expected name, the gallery
		// size and the distance text. The record's field count grows with what each screen puts in
		// its tag.
		Object[][] entries = {
				{ "fromMainScreen", "1;30.248839;-85.925935;0.45;ns", "Roy Sample", 5, "0.45 MILES FROM MY LOCATION" },
				{ "fromListByName", "3;30.248839;-85.925935;1.2;Sample", "Vern Example", 3, "1.2 MILES FROM MY LOCATION" },
				{ "fromListByAddr", "7;30.4383;-84.2807;0.755;ns;Tallahassee;30.4383;-84.2807", "Clint Fixture", 1,
						"0.76 MILES FROM ADDR. SEARCH" },
				{ "fromListByZip", "9;30.4213;-87.2169;0.7;ns;32502;30.4213;-87.2169", "Wade Mockup", 0,
						"0.7 MILES FROM ZIP SEARCH" },
				{ "fromSightings", "4;30.2205;-85.8702;3.1;ns;as;30.2205;-85.8702;u;r;d;no", "Lyle Placeholder", 5,
						"3.1 MILES FROM MY LOCATION" } };
		for (Object[] entry : entries) {
			RapSheetActivity sheet = open((String) entry[0], (String) entry[1], (String) entry[2], (Integer) entry[3]);
			assertEquals(entry[4], sheet.dist.getText().toString());
			// The trailing space keeps "0.76 MILES" from matching "0.7 "; only the 0.45 and 0.7
			// rows are expected red and bold.
			boolean close = entry[4].toString().startsWith("0.45") || entry[4].toString().startsWith("0.7 ");
			assertEquals(entry[0].toString(), close ? RED : Color.BLACK, sheet.dist.getCurrentTextColor());
			assertEquals(close, bold(sheet.dist));
		}
		RapSheetActivity high = open("fromMainScreen", "1;30.248839;-85.925935;0.45;ns", "Roy Sample", 5);
		assertEquals("High", high.risk.getText().toString());
		assertEquals(RED, high.risk.getCurrentTextColor());
		assertTrue(bold(high.risk));
		assertEquals("Panama City Beach, FL 32413", high.citystatezip.getText().toString());
		RapSheetActivity low = open("fromListByName", "3;30.248839;-85.925935;1.2;Sample", "Vern Example", 3);
		assertEquals(Color.BLACK, low.risk.getCurrentTextColor());
		assertFalse(bold(low.risk));
		assertEquals("[]", Screens.sentInTheClear().toString());
	}

	@Test
	public void roundTakesTheDecimalTheServerSent() {
		// The double nearest to 1.005 lies just below it, so a result of 1.01 shows that round
		// works from the value's decimal form, not its exact binary value.
		assertEquals(1.01, RapSheetActivity.round(1.005, 2, BigDecimal.ROUND_HALF_UP), 0);
		assertEquals(0.76, SightingsActivity.round(0.755, 2, BigDecimal.ROUND_HALF_UP), 0);
	}

	@Test
	public void galleryTapReloadsTheSheetForThatOffenderAndQueriesAroundIt() {
		open("fromListByName", "3;30.248839;-85.925935;1.2;Sample", "Vern Example", 3);
		RapSheetActivity sheet = open("fromListByAddr", "7;30.4383;-84.2807;0.3;ns;Tallahassee;30.4383;-84.2807",
				"Clint Fixture", 1);
		// Each gallery entry is a view group whose first child is the photo image.
		ImageView other = (ImageView) ((ViewGroup) sheet.myGallery.getChildAt(0)).getChildAt(0);
		other.performClick();
		Screens.waitUntil(() -> "Otis Sample".equals(sheet.name.getText().toString()));
		assertEquals("480 Tennessee St", sheet.street.getText().toString());
		// The reload queries the surroundings again, leaving out the newly shown offender, id 8,
		// around the address search's point.
		Screens.waitUntil(() -> PredatorServer.REQUESTS.toString().contains("exceptId=8"));
		assertTrue(PredatorServer.REQUESTS.toString().contains("surroundingPoints&user=&myLat=30.4383&myLon=-84.2807&exceptId=8"));
	}

	@Test
	public void photoDialogShowsThePhotosAndOpensTheRadarAtTheOffender() {
		RapSheetActivity sheet = open("fromMainScreen", "2;30.248839;-85.925935;0.9;ns", "Dale Sample", 5);
		sheet.photo.performClick();
		Dialog photo = ShadowDialog.getLatestDialog();
		assertEquals("Dale Sample", ((TextView) photo.findViewById(R.id.offenderN)).getText().toString());
		ImageView full = (ImageView) photo.findViewById(R.id.predpic);
		ImageView thumb = (ImageView) photo.findViewById(R.id.topLeftImage);
		// Both photos load in the background, so the dialog is only checked once they have
		// drawables.
		Screens.waitUntil(() -> full.getDrawable() != null && thumb.getDrawable() != null);
		photo.findViewById(R.id.dismissButton).performClick();
		assertFalse(photo.isShowing());

		sheet.photo.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.showOn).performClick();
		Intent radar = shadowOf(sheet).getNextStartedActivity();
		assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
		// The radar gets the point as separate string extras, matching the second case of
		// RadarTest's animation test.
		assertEquals("y", radar.getStringExtra("animateToThisRap"));
		assertEquals("30.2436", radar.getStringExtra("latty"));
		assertEquals("-85.9185", radar.getStringExtra("lonny"));
	}

	private static AlertDialog answer(String title) {
		// Alerts appear only after the server answers, so this waits for one with the given title
		// rather than taking the latest at once.
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void report(RapSheetActivity sheet, String text) {
		sheet.findViewById(R.id.imageView2).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		((EditText) report.findViewById(R.id.theReport)).setText(text);
		report.findViewById(R.id.addreport).performClick();
		// Adding asks for confirmation first; the report is sent only once the positive button is
		// pressed.
		answer("Add Report?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void reportWithTextIsPostedAndListedEmptyOrUnsentOneRefusedAndCancelAsks() throws Exception {
		RapSheetActivity sheet = open("fromMainScreen", "5;30.248839;-85.925935;4.2;ns", "Gus Testcase", 5);
		report(sheet, "Seen by the school gate at noon");
		assertEquals("Thank you: your sighting of Gus Testcase was added.",
				shadowOf(answer("Success")).getMessage().toString());
		// The report must now appear, with its full text, in the sightings search near the
		// offender.
		assertTrue(Screens.fetch("https://sightings.example/_predatorServer/?q=searchSightings&myLat=30.214&myLon=-85.859",
				null).contains("\"otherInfoFull\":\"Seen by the school gate at noon\""));

		// Every connection AQuery opens now fails, so the post ends in the error alert instead of
		// reaching the server.
		AjaxCallback.setSSF(new SocketFactory() {
			public Socket createSocket() {
				return new Socket();
			}

			public Socket connectSocket(Socket socket, String host, int port, InetAddress local, int localPort,
					HttpParams params) throws IOException {
				throw new ConnectException("no network");
			}

			public boolean isSecure(Socket socket) {
				// Presented as secure so the factory is accepted for https requests.
				return true;
			}
		});
		try {
			report(sheet, "Seen at the bus stop");
			answer("Error");
		} finally {
			// Reset in finally so later requests connect normally even if the wait above fails.
			AjaxCallback.setSSF(null);
		}

		// An empty report is refused with the same error title.
		report(sheet, "");
		answer("Error");

		sheet.findViewById(R.id.imageView2).performClick();
		Dialog cancelled = ShadowDialog.getLatestDialog();
		cancelled.findViewById(R.id.dismissButton).performClick();
		// Dismissing asks whether to cancel; confirming closes the report dialog.
		answer("Cancel Report?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> !cancelled.isShowing());
	}
}
