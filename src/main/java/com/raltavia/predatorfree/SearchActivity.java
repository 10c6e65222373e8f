/*
 * Search screen that finds offenders by name, by typed address or by zip code, and lists them with
 * LazyAdapterSightings. A name search queries the server around the user's own position. An
 * address or zip search first geocodes the text, then queries around that point. showResults sends
 * the request, and its AQuery callback turns the JSON rows into the adapter's string maps, records
 * in fromList which search produced them, and sets a new adapter. Tapping a row opens the rap
 * sheet with the row's tag record under the extra that fromList names.
 */
package com.raltavia.predatorfree;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {
	private static final String URL = "https://server.example/_predatorServer/?q=";
	private String user_email = "";
	private AQuery aq;
	ListView list;
	GPSTracker gps;
	double latitude;
	double longitude;
	double emptyLatitude = 0.0;
	// the extra that tells the rap sheet how the shown results were found
	String fromList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		MapMarkerActivity.navBar(this);

		// The first Google account's name is sent as the user parameter; with no account it stays
		// empty.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length > 0)
			user_email = accounts[0].name;
		aq = new AQuery(this);

		gps = new GPSTracker(this);
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}
		// A latitude of exactly 0 counts as no fix, whether location was unavailable or the stored
		// fix lies on the equator, and the search then centres on this fixed point instead.
		if (latitude == emptyLatitude) {
			latitude = 30.248839;
			longitude = -85.925935;
		}

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getApplicationContext(), RapSheetActivity.class);
				i.putExtra(fromList, "y");
				// The tag is the semicolon-joined record that LazyAdapterSightings set on the row.
				i.putExtra("predId", view.getTag().toString());
				startActivity(i);
			}
		});

		findViewById(R.id.sName).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = text(R.id.searchName);
				// A name search sends "as" as the searched address; the place searches below send
				// "ns" as the name instead.
				showResults("searchByName&name=" + Uri.encode(name), latitude, longitude, name, "as",
						"fromListByName");
			}
		});
		findViewById(R.id.sAddr).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(text(R.id.searchAddress), "fromListByAddr");
			}
		});
		findViewById(R.id.sZip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(text(R.id.searchZip), "fromListByZip");
			}
		});
	}

	private String text(int field) {
		return ((EditText) findViewById(field)).getText().toString().trim();
	}

	// offenders around the point where the geocoder places the text
	void searchPlace(String place, String from) {
		List<Address> found = null;
		try {
			// Asks for at most one match; a lookup failure leaves found null.
			found = new Geocoder(this).getFromLocationName(place, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With no place found, an empty list replaces the old results and no request is sent.
		if (found == null || found.isEmpty()) {
			list.setAdapter(new LazyAdapterSightings(this, new ArrayList<HashMap<String, String>>()));
			return;
		}
		Address at = found.get(0);
		showResults("surroundingPoints", at.getLatitude(), at.getLongitude(), "ns", place, from);
	}

	void showResults(String query, final double lat, final double lon, final String name,
			final String addr, final String from) {
		// For example, a zip search at 30.4213, -87.2169 ends with
		// "&myLat=30.4213&myLon=-87.2169", after the query and the encoded user.
		String url = URL + query + "&user=" + Uri.encode(user_email) + "&myLat=" + lat + "&myLon=" + lon;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
				try {
					// A null json, as when the request fails, yields an empty list rather than
					// keeping the old results.
					JSONArray res = json != null ? json.getJSONArray("surroundingPoints") : new JSONArray();
					for (int i = 0; i < res.length(); i++) {
						JSONObject row = res.getJSONObject(i);
						// Rounded for display only, e.g. "0.755" shows as "0.76 mi", while
						// KEY_DISTANCE keeps the server's string as sent.
						double distance = SightingsActivity.round(Double.parseDouble(row.getString("distance")), 2,
								BigDecimal.ROUND_HALF_UP);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(SightingsActivity.KEY_ID, row.getString("predId"));
						map.put(SightingsActivity.KEY_TITLE, row.getString("name"));
						map.put(SightingsActivity.KEY_ARTIST,
								row.getString("city") + ", " + row.getString("state") + " " + row.getString("zip"));
						map.put(SightingsActivity.KEY_TURN, distance + " mi");
						map.put(SightingsActivity.KEY_THUMB_URL, row.getString("photoUrl"));
						map.put(SightingsActivity.KEY_DISTANCE, row.getString("distance"));
						map.put(SightingsActivity.KEY_NAME_SEARCHED, name);
						map.put(SightingsActivity.KEY_ADDR_SEARCHED, addr);
						map.put(SightingsActivity.KEY_ADDR_LAT, String.valueOf(lat));
						map.put(SightingsActivity.KEY_ADDR_LON, String.valueOf(lon));
						results.add(map);
					}
				} catch (JSONException e) {
					// Rows parsed before a malformed one are still listed.
					e.printStackTrace();
				}
				// Set only when an answer arrives, so a row tap names the search whose results are
				// showing.
				fromList = from;
				list.setAdapter(new LazyAdapterSightings(SearchActivity.this, results));
			}
		});
	}
}
