/*
 * Shows a list of nearby predator sightings fetched from a server for the device's location and
 * Google account, with each row opening a detail dialog. onCreate reads the first Google account
 * name and the GPS position, falling back to fixed coordinates when latitude reads exactly 0.0,
 * then calls performSearch. performSearch sends the request through AQuery. Its callback turns
 * each "surroundingPoints" row into a string map, hands the list to LazyAdapterSightings and wires
 * row clicks that split the row view's tag on ";" to fill the dialog. Static fields such as
 * user_email, distance and isDangerClose persist across instances of the activity.
 */
package com.raltavia.predatorfree;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.google.android.maps.GeoPoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SightingsActivity extends Activity {
	/**
	 * precision is decimal places and roundingMode a BigDecimal.ROUND_* constant.
	 */
	public static double round(double unrounded, int precision, int roundingMode)
	{
	    // BigDecimal.valueOf goes through the double's shortest decimal string, so round(1.235, 2,
	    // ROUND_HALF_UP) sees exactly 1.235 and returns 1.24; new BigDecimal(1.235) would start
	    // from the binary value just below and give 1.23.
	    BigDecimal bd = BigDecimal.valueOf(unrounded);
	    BigDecimal rounded = bd.setScale(precision, roundingMode);
	    return rounded.doubleValue();
	}


	static final String KEY_ID = "id"; // parent node
	static final String KEY_TITLE = "title";
	static final String KEY_ARTIST = "artist";
	static final String KEY_TURN = "turn";
	/**
	 * KEY_SIGHT_LAT, KEY_MYLAT and KEY_ADDR_LAT are all "latitude", and the three longitude keys
	 * are all "longitude", so each trio names one single map entry and the last put wins.
	 */
	static final String KEY_SIGHT_LAT = "latitude";
	static final String KEY_SIGHT_LON = "longitude";
	static final String KEY_MYLAT = "latitude";
	static final String KEY_MYLON = "longitude";
	static final String KEY_DATE_REPORTED = "date_reported";
	static final String KEY_OTHER_INFO = "other_info";
	static final String KEY_OTHER_INFO_FULL = "other_info_full";
	static final String KEY_EMPTY_CHECK = "empty";
    /**
     * These keys hold the same strings as the defaults of name and addr below, so each row map
     * stores "ns" -> "ns" and "as" -> "as" unless those statics are changed elsewhere.
     */
    static String KEY_NAME_SEARCHED = "ns";
    static String KEY_ADDR_SEARCHED = "as";
    static String EXTRA_TO_INCLUDE = "";
	static final String KEY_DISTANCE = "distance";
	static final String KEY_ADDR_LAT = "latitude";
	static final String KEY_ADDR_LON = "longitude";
	static final String KEY_THUMB_URL = "thumb_url";
	// just helper var for detection of distance
	static boolean isDangerClose = false;

	/**
	 * Static, so an account name read by an earlier instance is kept when a later device has no
	 * Google account; it starts as "" and is sent URL-encoded in the search request.
	 */
	private static String user_email = "";

	static final String KEY_CANVAS = "canvas";

	ListView list;
	String[] arr;
    TextView btnBack;
    static String name = "ns";
    static String addr = "as";
    static String distance = "";
    Double latAddr;
    Double lonAddr;
    GeoPoint p;
    /**
     * Sentinel compared against latitude in onCreate to detect a missing or zero fix.
     */
    double emptyLatitude = 0.0;
	LazyAdapterSightings adapter;
	GPSTracker gps;
    double latitude;
    double longitude;
    // for search using their location
    String lat = "";
	String lon = "";
    
    /**
     * Rebuilt on every performSearch call from user_email and the current latitude and longitude.
     */
    String URL;
	private AQuery aq;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sightings_results);
			

	    // GET USER EMAIL ADDRESS
	    Account[] accounts = AccountManager.get(SightingsActivity.this).getAccountsByType("com.google");
	    // Only the first account returned is used; with none, user_email keeps its previous value.
	    if (accounts.length > 0)
	    	user_email = accounts[0].name;
	    
		// AQuery for ajax
		aq = new AQuery(SightingsActivity.this);

		// Start GPS Service
		gps = new GPSTracker(SightingsActivity.this);
		// check if GPS enabled		
        if(gps.canGetLocation()){
        	// When canGetLocation is false these fields keep their default 0.0, which the check
        	// below then replaces.
        	latitude = gps.getLatitude();
        	longitude = gps.getLongitude();
        }
        // if phone is returning 'fake' latitude, or none, use a default lat/lon
        if (latitude == emptyLatitude){
        	// Applied whenever latitude is exactly 0.0, whether GPS was unavailable or it reported
        	// zero. Longitude is replaced as well, even if it was nonzero.
        	latitude = 30.248839;
        	longitude = -85.925935;
        }
		
		// Must run after aq and the coordinates are set, since the request URL and the progress
		// dialog depend on them; results arrive later in the AJAX callback.
		performSearch();					
			
		

		// build a ProgressDialog
		ProgressDialog dialog = new ProgressDialog(SightingsActivity.this);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Results");
		dialog.setMessage("Please wait while we retrieve results.");
		dialog.setIcon(R.drawable.splook);

					
		//The main menu instantiation
	    ImageView home = (ImageView) findViewById(R.id.buttonHome);
	    // Each bottom button starts its screen with FLAG_ACTIVITY_CLEAR_TOP and finishes this
	    // activity so it is not left on the back stack.
	    home.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
					Intent i = new Intent(getApplicationContext(), MapMarkerActivity.class);
		        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					
					// Close dashboard
					finish();
	            }
	        });
	    ImageView radar = (ImageView) findViewById(R.id.buttonRadar);
	    radar.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
					Intent i = new Intent(getApplicationContext(), RadarActivity.class);
		        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					
					// Close dashboard
					finish();
	            }
	        });
	    ImageView news = (ImageView) findViewById(R.id.buttonNews);
	    news.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
					// Starting this same activity again creates a new instance, which re-reads GPS
					// and runs a fresh search.
					Intent i = new Intent(getApplicationContext(), SightingsActivity.class);
		        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					
					// Close dashboard
					finish();
	            }
	        });
	    ImageView search = (ImageView) findViewById(R.id.buttonSearch);
	    search.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
					Intent i = new Intent(getApplicationContext(), SearchActivity.class);
		        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					
					// Close dashboard
					finish();
					 
	            }
	        });
		
	}
	
	
	
	/**
	 * A new ProgressDialog is built on each call and handed to AQuery, which shows it while the
	 * request is in progress.
	 */
	public void performSearch(){
		// start ProgressDialog so they know we're searching
		ProgressDialog dialog = new ProgressDialog(SightingsActivity.this);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Results");
		dialog.setMessage("Please wait while we retrieve results.");
		dialog.setIcon(R.drawable.splook);

		// Only the email is encoded; the coordinates are appended with Java's double-to-string
		// form, for example "&myLat=30.248839&myLon=-85.925935".
		URL = "https://sightings.example/_predatorServer/?q=searchSightings" +
				"&user=" + Uri.encode(user_email) + 
				"&myLat=" +latitude +
				"&myLon=" +longitude;


	    // The callback always builds and installs an adapter. If json is null, the request failed
	    // or did not parse, and the list is set to an empty result.
	    aq.progress(dialog).ajax(URL, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json,
            		AjaxStatus status) {
 		
            	// A fresh list per response, so the adapter never mixes rows from different
            	// searches.
            	ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
            	
            	
                if(json != null){
                    //successful ajax call, do something
                	try {
                    		// getJSONArray throws if the key is missing. The same catch handles a
                    		// row lacking any field, leaving only the rows added before it.
                    		JSONArray res = json.getJSONArray("surroundingPoints");
                    		if(res != null){
                    			for (int i=0; i<res.length(); i++){
                    				JSONObject row = res.getJSONObject(i);
									
                    				// set distance
                    				Double miles = Double.parseDouble(row.getString("distance"));
                    				// The flag test uses the rounded value: a server distance of
                    				// "0.7549" becomes 0.75 and sets isDangerClose, while "0.755"
                    				// becomes 0.76 and does not. This code only ever sets the flag
                    				// to true.
                    				miles = SightingsActivity.round(miles, 2, BigDecimal.ROUND_HALF_UP); // round places
                    				// flag sightings within 0.75 mi
                    				if(miles <= 0.75)
                    					isDangerClose = true;
                    				
                					// A shared static overwritten for each row, so after the loop
                					// it holds the last row's rounded distance.
                					distance = String.valueOf(miles);
                					
	  				              	// creating new HashMap
	    				            HashMap<String, String> map = new HashMap<String, String>();

	    				            // adding each child node to HashMap key => value
    				            	map.put(KEY_ID, row.getString("predId"));
					                map.put(KEY_TITLE, row.getString("name"));
	    				            // The subtitle line is built as "city, state zip", for example
	    				            // "Seaside, FL 32459".
	    				            map.put(KEY_ARTIST, row.getString("city") + ", " + row.getString("state") + " " + row.getString("zip"));
	    				            // Holds the rounded value for display, for example "0.76 mi",
	    				            // while KEY_DISTANCE below keeps the server's unrounded
	    				            // string.
	    				            map.put(KEY_TURN, distance +" mi");								
	    				            // thumbnail image URL
	    				            map.put(KEY_THUMB_URL, row.getString("photoUrl"));
	    				            map.put(KEY_OTHER_INFO, row.getString("otherInfo"));
	    				            // Overwritten twice below, so the map ends up with
	    				            // the sighting's own latitude and longitude.
	    				            map.put(KEY_MYLAT, lat);
	    				            map.put(KEY_MYLON, lon);
	    				            map.put(KEY_DISTANCE, row.getString("distance"));
	    				            map.put(KEY_NAME_SEARCHED, name);
	    				            map.put(KEY_ADDR_SEARCHED, addr);
	    				            map.put(KEY_MYLAT, String.valueOf(latitude));
	    				            map.put(KEY_MYLON, String.valueOf(longitude));
	    				            // The last writes to the shared "latitude" and "longitude"
	    				            // keys.
	    				            map.put(KEY_SIGHT_LAT, row.getString("lat"));
	    				            map.put(KEY_SIGHT_LON, row.getString("lon"));
	    				            map.put(KEY_OTHER_INFO_FULL, row.getString("otherInfoFull"));
	    				            map.put(KEY_DATE_REPORTED, row.getString("dateReported"));
	    				            map.put(KEY_EMPTY_CHECK, row.getString("empty"));
	    				            

	    				            // adding HashList to ArrayList
	    				            results.add(map);
                    			}
                    		}

                	} catch (JSONException e1) {
	    				// A parse error is only logged, and the adapter is still built from
	    				// whatever rows were collected.
	    				e1.printStackTrace();
	    			}  

                }
                
            	// get listview for local POI's
				list = (ListView)findViewById(R.id.list);

				// Getting adapter by passing the results list
				adapter=new LazyAdapterSightings(SightingsActivity.this, results);        
				// Each callback replaces the adapter and the listeners on the same ListView.
				list.setAdapter(adapter);

				// Click event for single list row
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
							@Override
	                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
								
	        					Dialog dialog;
								// The tag must hold at least 11 ";"-separated fields, because
								// getPredData reads indexes 8 to 10. When the last field equals
								// "empty" in any letter case, the click does nothing.
								String[] arr = view.getTag().toString().split(";");
								// check if it has anything first, so we don't have search error
								if(!arr[arr.length-1].equalsIgnoreCase("empty")){
		        	     	    	// build the sighting dialog
		        	     	    	dialog = new Dialog(SightingsActivity.this);							
		        					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        					dialog.setContentView(R.layout.show_sighting);
		        					dialog.setCancelable(true);

		        					// image
		        					ImageView thumb_image=(ImageView)dialog.findViewById(R.id.topLeftImage);	        					
		        					
	        						// Getting predator info
		        					TextView rep = (TextView) dialog.findViewById(R.id.sightReport);
		        					TextView repDate = (TextView) dialog.findViewById(R.id.dateReported);
		        					// The views are filled before the dialog is shown; the image
		        					// loads asynchronously through AQuery, so it may appear after
		        					// the dialog opens.
		        					getPredData(view.getTag().toString(), thumb_image, rep, repDate);

		        					// show the dialog box											
		        					dialog.show();	
									


		        					// buttons
		        					ImageView dismiss = (ImageView) dialog.findViewById(R.id.dismissButton);
		        					
		        					// Only this button and the back key close the dialog, because
		        					// touches outside it are handled by default Dialog behaviour
		        					// and no other listener closes it.
		        					dismiss.setOnClickListener(new View.OnClickListener() {
		        			            public void onClick(View v) {
		        							// close the dialog
		        			            	dialog.dismiss();
		        			            }
		        			        });
									
		        					ImageView proButton = (ImageView) dialog.findViewById(R.id.infoButton);
		        					
		        					proButton.setOnClickListener(new View.OnClickListener() {
		        			            public void onClick(View v) {
											Intent i = new Intent(getApplicationContext(), RapSheetActivity.class);
											
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											// The "predId" extra is the whole ";"-joined tag
											// string, not just its id field; the receiving
											// activity gets the extra "fromSightings" = "y".
											i.putExtra("fromSightings", "y");
											i.putExtra("predId", view.getTag().toString());
												
						        			startActivity(i);
		        			            }
		        			        });
										
		        					
									ImageView radar = (ImageView) dialog.findViewById(R.id.showOnRadar);
									radar.setOnClickListener(new View.OnClickListener() {
									        public void onClick(View v) {
												Intent i = new Intent(getApplicationContext(), RadarActivity.class);
												i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												// "animateToThis" = "y" goes with the same full tag
												// string as "predId".
												i.putExtra("animateToThis", "y");
												i.putExtra("predId", view.getTag().toString());
					        					startActivity(i);		
									        }
									    });		        			    
								 }

	                        }
	                            
	                        
	                        
						
	                        // Index 8 of the tag is the thumbnail URL, 9 the report text and 10
	                        // the reported date.
	                        private void getPredData(String theTag,
								ImageView thumb_image, TextView rep, TextView repDate) {
	                        	String[] arr = theTag.split(";");
	                        	
	                        	// thumb image
	                        	ImageOptions options = new ImageOptions();
	                    	    // Gives the thumbnail rounded corners with a radius of 15.
	                    	    options.round = 15;
	                    	    aq.id(thumb_image).image(arr[8], options);
		                        
	                    	    // getting report
	                    	    rep.setText(arr[9]);
	                        	// getting date
	                    	    repDate.setText(arr[10]);
							}
							
	                    });
				
				
				list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					  
				      public boolean onItemLongClick(AdapterView<?> av, View view, int position,
				          final long id) {
				        
				        // Returning false reports the long press as unhandled, so it has no effect
				        // of its own.
				        return false;
				      }
				    });
            }
		});	
	}	
}
