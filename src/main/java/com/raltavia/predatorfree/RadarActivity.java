/*
 * Shows a satellite map centred on the device position, or on a fixed fallback position, and adds
 * a 48x48 photo marker for each point the server returns around that position. Building
 * SitesOverlay in onCreate sends the radar query, and its callback calls addPhotoMarker for each
 * row. Each photo callback counts progress and schedules a FIREZOOM message on the static
 * splashHandler. SplashHandler then animates the static map to animateLat and animateLon and calls
 * callZoom to step the zoom up. Because the handler reads these static fields, onCreate must set
 * map and the target before any message fires.
 */
package com.raltavia.predatorfree;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarActivity extends MapActivity {
	/**
	 * Instance flag that lets SitesOverlay send the radar query once; it is cleared right after
	 * the first call.
	 */
	public boolean phoneHome = true;
	/**
	 * Static so the anonymous callbacks and the query URL see the position chosen in onCreate; it
	 * also places the first marker.
	 */
	private static double latitude;
	private static double longitude;
	private Drawable predPic;
	private MyItemizedOverlay predPicOverlay;
	private MyLocationOverlay myLocationOverlay;
	private ProgressDialog dialog;
	private AQuery aq;
	private static final int FIREZOOM = 0;
	private static final long ZOOMTIME = 1000;
	/**
	 * Handler used by callZoom to post zoomIn steps; it is static because callZoom is static.
	 */
	private static Handler handler = new Handler();
	private static String user_email;
	static MapView map = null;
	/**
	 * Target of the final animation in SplashHandler; it starts at the device or fallback position
	 * and intent extras can replace it.
	 */
	static double animateLat;
	static double animateLon;
	/**
	 * When true, callZoom zooms to level 20 instead of 15.
	 */
	public static boolean animateToPred = false;
	static String predId;
	/**
	 * howManyToLoad is set from the number of rows in the server response, and howManyLoaded rises
	 * once per finished photo request, whether it succeeded or failed; their difference decides
	 * when the zoom message is scheduled.
	 */
	public int howManyToLoad = 0;
	public int howManyLoaded = 0;
	double emptyLatitude = 0.0;
	/**
	 * Shared handler that receives the FIREZOOM message from addPhotoMarker.
	 */
	private static Handler splashHandler = new SplashHandler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.radar);
		aq = new AQuery(this);
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Loading");
		dialog.setMessage("Please wait while data is retrieved.");
		dialog.setIcon(R.drawable.splook);

		// map is static and must be assigned here before SplashHandler or callZoom use it.
		map = (MapView) findViewById(R.id.mapdar);
		myLocationOverlay = new MyLocationOverlay(this, map);
		map.getOverlays().add(myLocationOverlay);

		// The first Google account name, if there is one, is sent as the user parameter; with no
		// account user_email stays unset and encodeParam sends the text "null".
		Account[] accounts = AccountManager.get(this).getAccountsByType(
				"com.google");
		if (accounts.length > 0) {
			user_email = accounts[0].name;
		}

		gps = new GPSTracker(this);
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			animateLat = gps.getLatitude();
			animateLon = gps.getLongitude();
			// no fix yet: fall back to a fixed default position
			if (latitude == emptyLatitude) {
				latitude = 30.248839;
				longitude = -85.925935;
				animateLat = 30.248839;
				animateLon = -85.925935;
			}
			map.getController().setCenter(getPoint(latitude, longitude));
		} else {
			// With no location provider at all, a different fixed position is used for both the
			// centre and the animation target.
			latitude = animateLat = 30.237563;
			longitude = animateLon = -85.631348;
			map.getController().setCenter(getPoint(latitude, longitude));
		}
		if (getIntent().hasExtra("animateToThis"))
		{
			Bundle extras = getIntent().getExtras();
			// predId must hold at least eight fields separated by ';', with latitude at index 6
			// and longitude at index 7; otherwise indexing or parseDouble throws.
			if (extras.containsKey("animateToThis")
					&& extras.containsKey("predId")) {
				predId = extras.getString("predId");
				String[] arr = predId.split(";");
				animateToPred = true;
				animateLat = Double.parseDouble(arr[6]);
				animateLon = Double.parseDouble(arr[7]);
			}
		}

		// Another entry point that gives the target as decimal strings in "latty" and "lonny"; if
		// both entry extras are present, this one wins because it runs last.
		if (getIntent().hasExtra("animateToThisRap")) {
			Bundle extras = getIntent().getExtras();
			animateToPred = true;
			animateLat = Double.parseDouble(extras.getString("latty"));
			animateLon = Double.parseDouble(extras.getString("lonny"));
		}

		map.setSatellite(true);
		map.setTraffic(true);
		map.setBuiltInZoomControls(false);
		// Starts at zoom 10; callZoom later steps up from whatever the current level is.
		map.getController().setZoom(10);
		Drawable marker = getResources().getDrawable(R.drawable.markermegreen);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		// Constructing SitesOverlay starts the server query, so dialog, aq, map and the position
		// must already be set.
		map.getOverlays().add(new SitesOverlay(marker));
		predPic = marker;
		// Placeholder marker at the current position, drawn with the green marker; photo markers
		// are later added as separate overlays.
		predPicOverlay = new MyItemizedOverlay(predPic, getBaseContext());
		OverlayItem overlayItem = new OverlayItem(getPoint(latitude, longitude),
				null, null);
		predPicOverlay.addOverlay(overlayItem);
		map.getOverlays().add(predPicOverlay);
		map.invalidate();

		ImageView home = (ImageView) findViewById(R.id.buttonHome);
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(),
						MapMarkerActivity.class);
				startActivity(i);
				finish();
			}
		});

		ImageView radar = (ImageView) findViewById(R.id.buttonRadar);
		radar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Restarts this activity, which creates a new instance and sends a fresh server
				// query.
				Intent i = new Intent(getApplicationContext(),
						RadarActivity.class);
				startActivity(i);
				finish();
			}
		});

		ImageView news = (ImageView) findViewById(R.id.buttonNews);
		news.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(),
						SightingsActivity.class);
				startActivity(i);
				finish();
			}
		});

		ImageView search = (ImageView) findViewById(R.id.buttonSearch);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(),
						SearchActivity.class);
				startActivity(i);
				finish();
			}
		});

	}

	public static void toastIt(Context context, Double updatedLat,
			Double updatedLon) {
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		private Drawable marker = null;

		public SitesOverlay(Drawable marker) {
			super(marker);

			this.marker = marker;

			// query the server only once per activity
			if (phoneHome) {
				queryServerWithPoints(latitude, longitude);
				phoneHome = false;
			}

		}

		private void addPhotoMarker(final Double lat, final Double lon,
				String photoUrl, String predInfo) {
			// Each photo is fetched on its own, and its callback creates a new one-item overlay
			// rather than adding to SitesOverlay.
			aq.ajax(photoUrl, Bitmap.class,
					new AjaxCallback<Bitmap>() {
						@Override
						public void callback(String url, Bitmap object,
								AjaxStatus status) {

							// If the download fails, object is null, so createScaledBitmap throws
							// and the exception is swallowed; no marker appears, but the counter
							// below still advances.
							try {

								// the photo is scaled down to a 48x48 marker
								predPic = new BitmapDrawable(
										getResources(),
										Bitmap.createScaledBitmap(object, 48,
												48, false));
								predPicOverlay = new MyItemizedOverlay(
										predPic, getBaseContext());
								OverlayItem overlayItem = new OverlayItem(
										getPoint(lat, lon), predInfo, null);
								predPicOverlay.addOverlay(overlayItem);
								map.getOverlays().add(predPicOverlay);
								map.invalidate();
								BitmapAjaxCallback.clearCache();
							} catch (Exception e) {

							}
							// Example: with 50 rows, callbacks 30 through 50 each repost the
							// message, and the animation runs 1000 ms after the 50th completes.
							howManyLoaded++;
							// once at most 20 thumbnails are left to load,
							// animate to the target ZOOMTIME milliseconds
							// after the last one, once

							if (howManyToLoad - howManyLoaded <= 20) {
								splashHandler.removeMessages(FIREZOOM);
								Message msg = new Message();
								msg.what = FIREZOOM;
								splashHandler.sendMessageDelayed(msg,
										ZOOMTIME);

							}

						}
					});
		}

		public void queryServerWithPoints(Double latitude,
				Double longitude) {
			// aq.progress(dialog) shows the loading dialog while this request runs.
			aq.progress(dialog)
					.ajax("https://predator-server.example/_predatorServer/?q=radar&user="
							+ encodeParam(user_email)
							+ "&myLat="
							+ latitude
							+ "&myLon=" + longitude, JSONObject.class,
							new AjaxCallback<JSONObject>() {

								@Override
								public void callback(String url,
										final JSONObject json,
										AjaxStatus status) {
									try {

										// A null response skips all rows, and a missing key throws
										// JSONException, which is caught below; either way no
										// photo is requested and no zoom message is sent.
										JSONArray res = json != null ? json
												.getJSONArray("surroundingPoints") : null;
										if (res != null) {
											howManyToLoad = res.length();
											for (int i = 0; i < res
													.length(); i++) {
												JSONObject jsonOffender = res
														.getJSONObject(i);
												// add a marker for each row
												// that has a location
												if (jsonOffender.has("lat")) {
													Double lat = Double
															.parseDouble(jsonOffender
																	.getString("lat"));
													Double lon = Double
															.parseDouble(jsonOffender
																	.getString("lon"));
													// The item title is built as
													// predId;queryLat;queryLon;distance;ns.
													addPhotoMarker(lat,
															lon,
															jsonOffender
																	.getString("photoUrl"),
															jsonOffender
																	.getString("predId")
																	+ ";"
																	+ latitude
																	+ ";"
																	+ longitude
																	+ ";"
																	+ jsonOffender
																			.getString("distance")
																	+ ";ns");

												}

											}

										}

									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									// populate() reads size() and createItem() and must run before
									// the overlay's items can be drawn; built-in zoom controls
									// stay off until the response has been handled.
									populate();
									map.invalidate();
									map.setBuiltInZoomControls(true);

								}

							});

		}

		@Override
		protected OverlayItem createItem(int i) {
			return (items.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);

			// boundCenterBottom anchors the marker so that its bottom centre sits on the point.
			boundCenterBottom(marker);
		}

		@Override
		public int size() {
			return (items.size());
		}
	}

	static GeoPoint getPoint(double lat, double lon) {
		// Converts degrees to integer microdegrees, and the cast truncates; for example, 30.248839
		// becomes 30248839 and -85.925935 becomes -85925935.
		return (new GeoPoint((int) (lat * 1000000.0), (int) (lon * 1000000.0)));
	}

	private static String encodeParam(String value) {
		// String.valueOf turns null into "null"; if UTF-8 is unsupported, the raw text is returned
		// unencoded.
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Posts one zoomIn per level from the current zoom up to 15, or 20 when animateToPred is set,
	 * 350 ms apart; for example, going from 10 to 15 runs five steps at 0, 350, 700, 1050 and 1400
	 * ms. If the zoom is already at or above the target, nothing is posted.
	 */
	static void callZoom() {
		long i = 0;
		int zoomIt = map.getZoomLevel();
		int whatZoom = 15;
		if (animateToPred) {
			whatZoom = 20;
		}
		for (int j = zoomIt; j < whatZoom;) {
			handler.postDelayed(new Runnable() {
				public void run() {
					map.getController().zoomIn();
				}
			}, i);
			j++;
			i = i + 350;
		}

	}

	GPSTracker gps;
	GeoPoint p;

	/**
	 * On low memory, clears the bitmap memory cache and, when the enclosing activity is the task
	 * root, trims the disk cache; isTaskRoot resolves to the enclosing activity's method.
	 */
	public class MainApplication extends Application {
		@Override
		public void onLowMemory() {
			BitmapAjaxCallback.clearCache();

			if (isTaskRoot()) {
				long triggerSize = 3000000l; // 3M trigger to start cleaning
												// the cache directory
				long targetSize = 2000000l; // target size to be left after
											// cleaning
				AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases AQuery's bitmap memory cache, which addPhotoMarker also clears after each
		// marker.
		BitmapAjaxCallback.clearCache();

		if (isTaskRoot()) {
			long triggerSize = 3000000l; // 3M trigger to start cleaning the
											// cache directory
			long targetSize = 2000000l; // target size to be left after cleaning
			AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
		}
	}


	/**
	 * True between onResume and onPause; it is static, so other classes can check whether the
	 * radar screen is in front.
	 */
	public static boolean isVisible = false;

	@Override
	public void onResume() {
		super.onResume();
		isVisible = true;
		// Compass and location updates run only while the activity is in front and are stopped in
		// onPause.
		myLocationOverlay.enableCompass();
		myLocationOverlay.enableMyLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		isVisible = false;
		myLocationOverlay.disableCompass();
		myLocationOverlay.disableMyLocation();
	}

}
