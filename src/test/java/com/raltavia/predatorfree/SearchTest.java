/*
 * Tests the search screen as a user would: it types into one field, presses its button, waits for
 * the list, and reads back the names shown. A second helper taps the first row and checks that the
 * rap sheet intent carries the search's extra and the row's record. All three searches run against
 * the server that startServer brings up for the class, and the name search also checks that
 * nothing but photos went over plain http.
 */
package com.raltavia.predatorfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@BeforeClass
	public static void server() throws Exception {
		Screens.startServer();
	}

	/** Searches as a user does, and gives the listed names, nearest first. */
	private static String search(SearchActivity screen, int field, int button, String text) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Clearing the adapter first lets the wait below see this search's answer, not the
		// previous list.
		list.setAdapter(null);
		((EditText) screen.findViewById(field)).setText(text);
		screen.findViewById(button).performClick();
		Screens.waitUntil(() -> list.getAdapter() != null);
		// Lays out the rows so the list has child views to read titles from.
		shadowOf(list).populateItems();
		StringBuilder names = new StringBuilder();
		for (int row = 0; row < list.getChildCount(); row++)
			names.append(((TextView) list.getChildAt(row).findViewById(R.id.title)).getText()).append(';');
		return names.toString();
	}

	/** Taps the first result: the rap sheet it opens gets the row's record under the search's extra. */
	private static void tapFirstOpensRapSheet(SearchActivity screen, String extra, String record) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		shadowOf(list).performItemClick(0);
		Intent rapSheet = shadowOf(screen).getNextStartedActivity();
		assertEquals(RapSheetActivity.class.getName(), rapSheet.getComponent().getClassName());
		assertEquals("y", rapSheet.getStringExtra(extra));
		// Keys a row lacks come out as "null" in the tag, so each ";null" is dropped before
		// comparing.
		assertEquals(record, rapSheet.getStringExtra("predId").replaceAll(";null", ""));
	}

	@Test
	public void byNameListsMatchesWhateverTheirCaseAndOpensFromListByName() {
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// The mixed-case "sAMPLE" must still match every name containing "Sample", nearest first.
		assertEquals("Roy Sample;Dale Sample;Otis Sample;", search(screen, R.id.searchName, R.id.sName, "sAMPLE"));
		// A name search records the typed text as the name, "as" as the address, and the user's
		// position as the point.
		tapFirstOpensRapSheet(screen, "fromListByName", "1;30.248839;-85.925935;0.32639;sAMPLE;as;30.248839;-85.925935;"
				+ "http://server.example/_predatorServer/photos/1.png");
		assertEquals("[]", Screens.sentInTheClear().toString());
	}

	@Test
	public void byAddressListsOffendersAroundThatPlaceAndNothingWhereItCantBePlaced() {
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertEquals("Clint Fixture;Otis Sample;",
				search(screen, R.id.searchAddress, R.id.sAddr, "12 Monroe St, Tallahassee FL"));
		tapFirstOpensRapSheet(screen, "fromListByAddr", "7;30.4383;-84.2807;0.18741;ns;12 Monroe St, Tallahassee FL;"
				+ "30.4383;-84.2807;http://server.example/_predatorServer/photos/7.png");
		((EditText) screen.findViewById(R.id.searchAddress)).setText("1 Nowhere Lane");
		screen.findViewById(R.id.sAddr).performClick();
		// The geocoder finds nothing, so the empty list is set at once, without a request, and can
		// be read with no wait.
		assertEquals(0, ((ListView) screen.findViewById(R.id.list)).getCount());
	}

	@Test
	public void byZipListsOffendersAroundThatZipAndOpensFromListByZip() {
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// A zip search records "ns" as the name and the zip as the searched address.
		assertEquals("Wade Mockup;", search(screen, R.id.searchZip, R.id.sZip, "32502"));
		tapFirstOpensRapSheet(screen, "fromListByZip",
				"9;30.4213;-87.2169;0.65247;ns;32502;30.4213;-87.2169;http://server.example/_predatorServer/photos/9.png");
	}
}
