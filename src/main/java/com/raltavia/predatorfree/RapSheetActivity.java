/*
 * Shows one offender's profile, fetched by id, with a horizontal gallery of thumbnails for other
 * offenders near a chosen point, and lets the user file a sighting report or jump to the radar
 * view. onCreate reads a semicolon-separated tag from the launching intent and fills the id,
 * coordinate and distance fields. It then fires two requests at once: queryServerWithId for the
 * profile and one of the surrounding-point queries for the gallery. Both share one AQuery instance
 * and one progress dialog, and their callbacks write into the views and into fields that the
 * report and photo dialogs read later. Tapping a thumbnail calls showOffender with that
 * thumbnail's tag, which reloads the profile in place while the gallery stays as it is.
 */
package com.raltavia.predatorfree;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RapSheetActivity extends Activity
{	
	ImageView photo;
	ImageView dialogthumb,dialogfull;
	TextView name,age,sex,race,street,citystatezip,crime,dist,risk,minor;
	
	LinearLayout myGallery;
	
	// for server
	private AQuery aq;
	private ProgressDialog dialog;
	
	/**
	 * Latitude that counts as no fix; onCreate compares gpsLat to it and swaps in fallback
	 * coordinates when they are equal.
	 */
	double emptyLatitude = 0.0;
	double gpsLat, gpsLon;
	/**
	 * Offender coordinates and name, filled only by the profile response; the report request, the
	 * photo dialog and the radar extras read them, so they are null until that response arrives.
	 */
	String offLon,offLat,offenderName;
	
	GPSTracker gps;
	/**
	 * predId first holds the whole tag and is then cut down to its first field. The two-character
	 * defaults of name_searched and addr_searched fail showOffender's length()>2 tests, so they
	 * mean no search. addr_lat and addr_lon are sent as the query centre only by
	 * queryServerWithPointsAddr.
	 */
	String predId,latitude,longitude,distance,name_searched="ns",addr_searched="as",addr_lat="0",addr_lon="0",distExtra="",sightReport="",photo_thumb="",photo_full="",user_email="";
	/**
	 * Cleared once a gallery thumbnail is tapped; after that every surrounding-points callback
	 * skips adding thumbnails, so the gallery built on first load is kept rather than appended to.
	 */
	public boolean loadImages = true;
	/**
	 * Set by comparing the rounded distance to a threshold, and read by the profile callback to
	 * colour the distance line red and bold.
	 */
	public boolean isDangerClose=false;
	
	//------------------------------------------------------------
	public static double round(double unrounded, int precision, int roundingMode)
	{
		// BigDecimal.valueOf goes through Double.toString, so the decimal text is rounded rather
		// than the binary value: 0.745 with precision 2 and ROUND_HALF_UP gives 0.75, not 0.74.
		BigDecimal bd = BigDecimal.valueOf(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.doubleValue();
	}
	
	/**
	 * URL-encodes a query value as UTF-8. String.valueOf turns null into the text null, which is
	 * then encoded and sent as such; the catch returns the text unencoded.
	 */
	private static String enc(String value)
	{
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	
	/**
	 * Order matters here: the content view is set before the findViewById calls, and aq, the
	 * progress dialog and the TextViews all exist before any query starts, since the callbacks
	 * write to them.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.rapsheet);
			
			// The first Google account's name, if there is one, becomes user_email, which is sent
			// with every request and report; with no such account it stays empty.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			if( accounts.length>0 )
				user_email=accounts[0].name;
			
			aq = new AQuery(this);
			myGallery=(LinearLayout)findViewById(R.id.mygallery);
			
			setFont();
			
			// get GPS location
			gps = new GPSTracker(this);
	    	// When no location can be read, gpsLat and gpsLon keep their default of 0.0 and the
	    	// next check replaces them.
	    	if (gps.canGetLocation()){
	    		gpsLat = gps.getLatitude();
	    		gpsLon = gps.getLongitude();
	    	}
	    	// Fixed fallback coordinates are used whenever latitude is exactly 0.0. gpsLat and
	    	// gpsLon are read only by queryServerWithPointsSighting.
	    	if(gpsLat == emptyLatitude) {
	    		gpsLat = 30.248839;
	    		gpsLon = -85.925935;
	    	}
			
			name=(TextView)findViewById(R.id.offName); 
			age=(TextView)findViewById(R.id.offAge); 
			sex=(TextView)findViewById(R.id.offSex);
			race=(TextView)findViewById(R.id.offRace);
			risk=(TextView)findViewById(R.id.offRisk);
			photo=(ImageView)findViewById(R.id.offPhoto);
			street=(TextView)findViewById(R.id.offStreet);
			citystatezip=(TextView)findViewById(R.id.offCityStateZip);
			crime=(TextView)findViewById(R.id.offCrime);
			minor=(TextView)findViewById(R.id.offMinor);
			dist = (TextView) findViewById(R.id.offDistance);
	

			// One progress dialog is shared by every aq.progress request below; the user cannot
			// dismiss it, so it stays up until AQuery closes it after a request finishes.
			dialog = new ProgressDialog(this);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle("Offender Profile");
			dialog.setMessage("Please wait while data is retrieved.");
			dialog.setIcon(R.drawable.splook);
			
			// Get Main Info... NOT surrounding photos
			Bundle extras = getIntent().getExtras();
			// The tag is split on ';' into id, latitude, longitude, distance in miles, searched
			// name, searched address, address latitude and address longitude. Each branch reads
			// only the fields it needs. The keys are checked independently, so an intent carrying
			// more than one of them runs more than one branch and its queries.
			if(extras.containsKey("fromMainScreen")) {
				predId=extras.getString("predId");
		    	 String [] arr = predId.split(";");
		    	 predId=arr[0];
		    	 latitude=arr[1];
		    	 longitude=arr[2];
		    	 distance = arr[3];
		    	 // Example: distance 0.499 rounds to 0.5, which meets the 0.50 threshold used for
		    	 // distances from the user's own location; 0.506 rounds to 0.51 and does not.
		    	 Double miles = Double.parseDouble(distance);
		    	 miles = round(miles,2,BigDecimal.ROUND_HALF_UP);
		    	 if(miles<=0.50) isDangerClose=true;
		    	 distance = String.valueOf(miles);
		    	 distExtra="FROM MY LOCATION";	 
		    	 queryServerWithId();
		    	 queryServerWithPoints();
		    }
			if(extras.containsKey("fromListByName")) {
				predId=extras.getString("predId");
		    	 String [] arr = predId.split(";");
		    	 predId=arr[0];
		    	 latitude=arr[1];
		    	 longitude=arr[2];
		    	 distance = arr[3];
		    	 // Index 4 is the searched name, sent by queryServerWithPointsName and copied into
		    	 // every thumbnail tag.
		    	 name_searched = arr[4];
		    	 Double miles = Double.parseDouble(distance);
		    	 miles = round(miles,2,BigDecimal.ROUND_HALF_UP);
		    	 if(miles<=0.50) isDangerClose=true;
		    	 distance = String.valueOf(miles);
		    	 distExtra="FROM MY LOCATION";	 
		    	 queryServerWithId();
		    	 queryServerWithPointsName();
		    }
			if(extras.containsKey("fromListByAddr")) {
				predId=extras.getString("predId");
		    	 String [] arr = predId.split(";");
		    	 predId=arr[0];
		    	 latitude=arr[1];
		    	 longitude=arr[2];
		    	 distance = arr[3];
		    	 // Address searches read indices 5 to 7 and skip 4; the threshold here is 0.75
		    	 // miles rather than 0.50.
		    	 addr_searched = arr[5];
				 addr_lat =arr[6];
				 addr_lon =arr[7];
		    	 Double miles = Double.parseDouble(distance);
		    	 miles = round(miles,2,BigDecimal.ROUND_HALF_UP);
		    	 if(miles<=0.75) isDangerClose=true;
		    	 distance = String.valueOf(miles);
		    	 distExtra="FROM ADDR. SEARCH";	 
		    	 queryServerWithId();
		    	 queryServerWithPointsAddr();
		    }
			// Zip searches use the same tag layout, threshold and gallery query as address
			// searches; only the distance label differs.
			if(extras.containsKey("fromListByZip")) {
				predId=extras.getString("predId");
		    	 String [] arr = predId.split(";");
		    	 predId=arr[0];
		    	 latitude=arr[1];
		    	 longitude=arr[2];
		    	 distance = arr[3];
		    	 addr_searched = arr[5];
				 addr_lat =arr[6];
				 addr_lon =arr[7];
		    	 Double miles = Double.parseDouble(distance);
		    	 miles = round(miles,2,BigDecimal.ROUND_HALF_UP);
		    	 if(miles<=0.75) isDangerClose=true;
		    	 distance = String.valueOf(miles);
		    	 distExtra="FROM ZIP SEARCH";	 
		    	 queryServerWithId();
		    	 queryServerWithPointsAddr();
		    }
			// Sightings centre the gallery on the device's GPS position instead of on the
			// offender's coordinates.
			if(extras.containsKey("fromSightings")) {
				predId=extras.getString("predId");
		    	 String [] arr = predId.split(";");
		    	 predId=arr[0];
		    	 latitude=arr[1];
		    	 longitude=arr[2];
		    	 distance = arr[3];
		    	 Double miles = Double.parseDouble(distance);
		    	 miles = round(miles,2,BigDecimal.ROUND_HALF_UP);
		    	 if(miles<=0.50) isDangerClose=true;
		    	 distance = String.valueOf(miles);
		    	 distExtra="FROM MY LOCATION";	 
		    	 queryServerWithId();
		    	 queryServerWithPointsSighting();
		    }
			
			// Each navigation button starts its screen and finishes this one, so the profile is
			// not left on the back stack.
			ImageView home = (ImageView) findViewById(R.id.buttonHome);
			home.setOnClickListener(new OnClickListener() {
		    	public void onClick(View arg0) {
		    	 	Intent i = new Intent(getApplicationContext(),MapMarkerActivity.class);
		 			startActivity(i);
		    		finish();
			}});
			
			
			ImageView radar = (ImageView) findViewById(R.id.buttonRadar);
			radar.setOnClickListener(new OnClickListener() {
		    	public void onClick(View arg0) {
		    	 	Intent i = new Intent(getApplicationContext(), RadarActivity.class);
		 			startActivity(i);
		    		finish();
			}});
			
			ImageView news = (ImageView) findViewById(R.id.buttonNews);
			news.setOnClickListener(new OnClickListener() {
		    	public void onClick(View arg0) {
		    	 	Intent i = new Intent(getApplicationContext(), SightingsActivity.class);
		 			startActivity(i);
		    		finish();
			}});

			
			ImageView search = (ImageView) findViewById(R.id.buttonSearch);
			search.setOnClickListener(new OnClickListener() {
		    	public void onClick(View arg0) {
		    	 	Intent i = new Intent(getApplicationContext(), SearchActivity.class);
		 			startActivity(i);
		 	  		finish();
			}});
			
			// Opens a report dialog for the offender now shown, using photo_thumb and offenderName
			// as the profile callback last left them.
			ImageView report = (ImageView) findViewById(R.id.imageView2);
			report.setOnClickListener(new OnClickListener() 
			{
		    	public void onClick(View arg0) 
		    	{
		    		// This local dialog hides the ProgressDialog field inside the listeners below,
		    		// so dialog.dismiss() there closes the report dialog.
		    		final Dialog dialog = new Dialog(RapSheetActivity.this);
		    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.show_report);
					dialog.setCancelable(true);
					dialog.show();
		
					dialogthumb = (ImageView) dialog.findViewById(R.id.topLeftImage);
					TextView theName = (TextView) dialog.findViewById(R.id.offenderN);
				    ImageOptions options = new ImageOptions();
					options.round = 15;
					aq.id(dialogthumb).image(photo_thumb, options);
					theName.setText(offenderName);
					
					ImageView dismiss = (ImageView) dialog.findViewById(R.id.dismissButton); 
					 dismiss.setOnClickListener(new OnClickListener() 
					 {
					     @Override
					     public void onClick(View v) 
					     {
					    	 AlertDialog.Builder builder = new Builder(RapSheetActivity.this);
				    		 builder.setCancelable(true);
				    		 builder.setIcon(R.drawable.splook);
				    		 builder.setTitle("Cancel Report?");
				    		 builder.setInverseBackgroundForced(true);
				    		 builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				    		 {
				    		     @Override
				    		     public void onClick(DialogInterface confirmDialog, int which) 
				    		     {
				    		    	 confirmDialog.dismiss();
				    		    	 // Confirming the cancel closes both the confirmation and the
				    		    	 // report dialog, and any typed text is dropped.
				    		    	 dialog.dismiss();
				    		     }
				    		  });
				    		 builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
				    		 {
				    		     @Override
				    		     public void onClick(DialogInterface dialog, int which) 
				    		     {
				    		    	 // Here the parameter named dialog hides the report dialog, so
				    		    	 // No closes only the confirmation and the report stays open
				    		    	 // with its text.
				    		    	 dialog.dismiss();
				    		     }
				    		  });
				    		 AlertDialog alert = builder.create();
				    		 alert.show();
					     }
					});
					 ImageView addreport = (ImageView) dialog.findViewById(R.id.addreport); 
					 addreport.setOnClickListener(new OnClickListener() 
					 {
					     @Override
					     public void onClick(View v) 
					     {
					    	 // The text is read when Add is tapped, before confirmation, and kept
					    	 // in sightReport so the Yes handler can send it.
					    	 EditText theReport = (EditText) dialog.findViewById(R.id.theReport);
					    	 sightReport=theReport.getText().toString() ;
					    	 
					    	 AlertDialog.Builder builder = new Builder(RapSheetActivity.this);
				    		 builder.setCancelable(true);
				    		 builder.setIcon(R.drawable.splook);
				    		 builder.setTitle("Add Report?");
				    		 builder.setInverseBackgroundForced(true);
				    		 builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				    		 {
				    		     @Override
				    		     public void onClick(DialogInterface confirmDialog, int which) 
				    		     {
				    		    	 // add new report
				    		    	String url = "https://server.example/_predatorServer/";
				    				// The report carries the offender id and the offender
				    				// coordinates from the profile response, not the device
				    				// position.
				    				Map<String,Object> params = new HashMap<String,Object>();
				    				params.put("addReport", "...");
				    				params.put("report", sightReport);
				    				params.put("id",predId);
				    				params.put("lat", offLat);
				    				params.put("lon", offLon);
				    				params.put("user", user_email);
				    				// Call to server...
				    				aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
				    				    @Override
				    				    // Handle the response from server
				    				    public void callback(String url, JSONObject json, AjaxStatus status) {
				    				    	try {
												 // Success needs both a parsed response and a success
												 // key, whose value becomes the message. A null json,
												 // as after a failed request, or any other body shows
												 // the generic error.
												 if(json != null && json.has("success"))
													// if success adding report, then say so as an alert dialog
													new AlertDialog.Builder(RapSheetActivity.this).setIcon(R.drawable.splook).setTitle("Success").setMessage(json.getString("success")).setPositiveButton("Ok", new DialogInterface.OnClickListener(){
										                public void onClick(DialogInterface dialogLast, int which) {dialogLast.dismiss();} }).show();  
												else
													// else show error as alertDialog... 
													new AlertDialog.Builder(RapSheetActivity.this).setIcon(R.drawable.splook).setTitle("Error").setMessage("There seems to be a problem adding your submission.").setPositiveButton("Ok", new DialogInterface.OnClickListener(){
										                public void onClick(DialogInterface dialogLast, int which) {dialogLast.dismiss();} }).show();   
											} catch (JSONException e) {
												e.printStackTrace();
											}
				    				         
				    				    }
				    				});
				    				 
				    		    	 // Both dialogs close as soon as the request is queued,
				    		    	 // without waiting for the response.
				    		    	 confirmDialog.dismiss();
				    		    	 dialog.dismiss();
				    		     }
				    		  });
				    		 builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
				    		 {
				    		     @Override
				    		     public void onClick(DialogInterface dialog, int which) 
				    		     {
				    		    	 // As with the cancel prompt, No closes only the confirmation.
				    		    	 dialog.dismiss();
				    		     }
				    		  });
				    		 AlertDialog alert = builder.create();
				    		 alert.show();
					     }
					});
			}});
			
			// Tapping the main photo opens a larger view with the rounded thumbnail and the
			// full-size photo_full image, faded in with its aspect ratio kept.
			photo.setOnClickListener(new OnClickListener() 
			{
		    	public void onClick(View arg0) 
		    	{
		    		final Dialog dialog = new Dialog(RapSheetActivity.this);
		    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.show_photo);
					dialog.setCancelable(true);
					dialog.show();
		
					dialogthumb = (ImageView) dialog.findViewById(R.id.topLeftImage);
					dialogfull = (ImageView) dialog.findViewById(R.id.predpic);
					TextView theName = (TextView) dialog.findViewById(R.id.offenderN);
					
				    ImageOptions options = new ImageOptions();
					options.round = 15;
					
					aq.id(dialogthumb).image(photo_thumb, options);
					aq.id(dialogfull).image(photo_full , true, true, 0, 0, null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);
					theName.setText(offenderName);
					
					ImageView dismiss = (ImageView) dialog.findViewById(R.id.dismissButton); 
					 dismiss.setOnClickListener(new OnClickListener() 
					 {
					     @Override
					     public void onClick(View v) 
					     {
					    	 dialog.dismiss();
					     }
					});
					
					ImageView showOnRadar = (ImageView) dialog.findViewById(R.id.showOn); 
					showOnRadar.setOnClickListener(new OnClickListener() 
					 {
					     @Override
					     public void onClick(View v) 
					     {
					    	 Intent i = new Intent(getApplicationContext(), RadarActivity.class);
					    	 // CLEAR_TOP brings an existing radar screen to the front and drops
					    	 // the screens above it; the extras ask it to move to this offender,
					    	 // passing the coordinates as the strings the profile response gave.
					    	 i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    	 i.putExtra("animateToThisRap","y");
					    	 i.putExtra("latty",offLat);
					         i.putExtra("lonny",offLon);
					         dialog.dismiss();
					         startActivity(i);
					         finish();
					     }
					});	
			}});
	

    }
	
	//-------------------------------------------------------------------------
	public static Bitmap loadBitmapFromView(View v, int width, int height)
	{
	    // Draws v into a new ARGB_8888 bitmap of the given size. v is first laid out at its
	    // LayoutParams width and height, so it needs layout params, and whatever falls outside
	    // width by height is clipped.
	    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
	    v.draw(c);
	    return b;
	}
	
	//-------------------------------------------------------------------------
	public void showOffender(String tag)
	{
		// Reloads the profile for a thumbnail tag. Unlike onCreate it always reads all eight
		// fields, uses the 0.75 threshold for every source and resets isDangerClose; distExtra
		// keeps the value onCreate gave it.
		predId=tag;
    	 String [] arr = predId.split(";");
    	 predId=arr[0];
    	 latitude=arr[1];
    	 longitude=arr[2];
    	 distance = arr[3];
    	 name_searched = arr[4];
    	 addr_searched = arr[5];
		 addr_lat =arr[6];
		 addr_lon =arr[7];
    	 Double miles = Double.parseDouble(distance);
    	 miles = round(miles,2,BigDecimal.ROUND_HALF_UP);
    	 if(miles<=0.75) isDangerClose=true; else isDangerClose=false;
    	 distance = String.valueOf(miles);
    	 queryServerWithId();
    	 // The gallery query is picked by which search produced the tag. Example: tag
    	 // 17;30.1;-85.9;0.34;ns;as;0;0 carries the two-character defaults, so both length tests
    	 // fail and queryServerWithPoints runs. When called from a thumbnail tap, loadImages is
    	 // already false, so that callback adds nothing.
    	 if(name_searched.length()>2) queryServerWithPointsName();
    	 else if(addr_searched.length()>2) queryServerWithPointsAddr();
    	 else queryServerWithPoints();	
	}
	
	//-------------------------------------------------------------------------
	public void setFont(){
		// The font file is read from the app's assets and applied only to the
		// surrounding-offenders heading.
		String fontPath = "fonts/grudge.ttf";
		TextView surroundingPreds = (TextView) findViewById(R.id.surroundingPreds);
		Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
		surroundingPreds.setTypeface(tf); // Set the font
	}
	
	//-------------------------------------------------------------------------
	// clear image caches
	protected void onDestroy() {  
		super.onDestroy();   
		// Clears AQuery's in-memory bitmap cache. When this activity is the task root, the file
		// cache is also trimmed in the background once it exceeds triggerSize bytes, down to
		// targetSize.
		BitmapAjaxCallback.clearCache();
		if(isTaskRoot()){
	         long triggerSize = 3000000;
	         long targetSize = 2000000;
	         AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
	     }
	}
	
	//-------------------------------------------------------------------------
	public class MainApplication extends Application{
		/**
		 * Same cache cleanup as onDestroy, run when the system reports low memory; isTaskRoot here
		 * resolves to the enclosing activity.
		 */
		public void onLowMemory(){
			BitmapAjaxCallback.clearCache();
			if(isTaskRoot()){
		         long triggerSize = 3000000;
		         long targetSize = 2000000;
		         AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
		     }
		}
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void onResume(){
		super.onResume();
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void onPause(){
		super.onPause();
	}
	
	//-------------------------------------------------------------------------
	// get surrounding predators around my GPS location (from sightings)
	public void queryServerWithPointsSighting(){
	   		 
    	// Centres on the device's GPS position. The coordinates are doubles appended without enc,
    	// unlike the other values, and exceptId keeps the shown offender out of the results.
    	String URL= "https://server.example/_predatorServer/?q=surroundingPoints&user="+enc(user_email)+"&myLat="+gpsLat+"&myLon="+gpsLon+"&exceptId="+enc(predId);  
    	 
    	aq.progress(dialog).ajax(URL, JSONObject.class, new AjaxCallback<JSONObject>() {
    			
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		        try { 
		    		
		    		// A null json, as after a failed request, leaves res null and the gallery
		    		// unchanged; a body without surroundingPoints throws JSONException, which is
		    		// only logged.
		    		JSONArray res = json != null ? json.getJSONArray("surroundingPoints") : null;
		    		
		    		if (res!=null){
		    			
		    			// Only rows with lat, and with a photoUrl while thumbnails are loading,
		    			// become gallery cells. Each cell's tag takes this row's predId and
		    			// distance plus the activity's current coordinates and search fields.
		    			for(int i=0;i<res.length();i++){
		    				JSONObject row = res.getJSONObject(i);
		    				if(row.has("lat"))
		    				{	    					
		    					if(loadImages){ // get thumbnails...
			    					if(row.has("photoUrl"))
			    						myGallery.addView(insertPhoto(row.getString("predId"),row.getString("photoUrl"),row.getString("distance"),name_searched));
		    					}	
		    				}
		    			}
		    			
		    		}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		    }
    });
  }
	
	//-----------------------------------------------------------------------------------
	// get surrounding predators around the selected offender
	public void queryServerWithPoints(){
    	// Centres on the shown offender's coordinates from the tag, so the gallery lists that
    	// offender's neighbours.
    	String URL= "https://server.example/_predatorServer/?q=surroundingPoints&user="+enc(user_email)+"&myLat="+enc(latitude)+"&myLon="+enc(longitude)+"&exceptId="+enc(predId);  
    	 
    	aq.progress(dialog).ajax(URL, JSONObject.class, new AjaxCallback<JSONObject>() {
    			
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		        try { 
		    		
		    		JSONArray res = json != null ? json.getJSONArray("surroundingPoints") : null;
		    		if (res!=null){
		    			
		    			for(int i=0;i<res.length();i++){
		    				JSONObject row = res.getJSONObject(i);
		    				if(row.has("lat"))
		    				{	    					
		    					if(loadImages){ // get thumbnails...
			    					if(row.has("photoUrl"))
			    						myGallery.addView(insertPhoto(row.getString("predId"),row.getString("photoUrl"),row.getString("distance"),name_searched));
		    					}	
		    				}
		    			}
		    			
		    		}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		    }
    });
  }
	
	//-----------------------------------------------------------------------------------
	// get surrounding predators by NAME
	public void queryServerWithPointsName(){
		
	    	// Uses the searchByName query with the searched name; the response is still read from
	    	// a surroundingPoints array like the other gallery queries.
	    	String URL= "https://server.example/_predatorServer/?q=searchByName&user="+enc(user_email)+"&myLat="+enc(latitude)+"&myLon="+enc(longitude)+"&exceptId="+enc(predId)+"&name="+enc(name_searched);  
	    	 
	    	aq.progress(dialog).ajax(URL, JSONObject.class, new AjaxCallback<JSONObject>() {
	    			
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		        try { 
		    		
		    		JSONArray res = json != null ? json.getJSONArray("surroundingPoints") : null;
		    		if (res!=null){
		    			
		    			for(int i=0;i<res.length();i++){
		    				JSONObject row = res.getJSONObject(i);
		    				if(row.has("lat"))
		    				{	    					
		    					if(loadImages){ // get thumbnails...
			    					if(row.has("photoUrl"))
			    						myGallery.addView(insertPhoto(row.getString("predId"),row.getString("photoUrl"),row.getString("distance"),name_searched));
		    					}	
		    				}
		    			}
		    			
		    		}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	    }
    });
  }

    //-----------------------------------------------------------------------------------
	// get surrounding predators by ADDRESS
	public void queryServerWithPointsAddr(){
	  	// Replaces the shared AQuery instance; every later aq call, including those in
	  	// queryServerWithId's callback, uses this new one.
	  	aq = new AQuery(this);
    	// Centres on the searched address's coordinates instead of the offender's.
    	String URL= "https://server.example/_predatorServer/?q=surroundingPoints&user="+enc(user_email)+"&myLat="+enc(addr_lat)+"&myLon="+enc(addr_lon)+"&exceptId="+enc(predId);  

    	aq.progress(dialog).ajax(URL, JSONObject.class, new AjaxCallback<JSONObject>() {
    			
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		        try { 
		    		
		    		JSONArray res = json != null ? json.getJSONArray("surroundingPoints") : null;
		    		if (res!=null){
		    			
		    			for(int i=0;i<res.length();i++){
		    				JSONObject row = res.getJSONObject(i);
		    				if(row.has("lat"))
		    				{	    					
		    					if(loadImages){ // get thumbnails...
			    					if(row.has("photoUrl"))
			    						myGallery.addView(insertPhoto(row.getString("predId"),row.getString("photoUrl"),row.getString("distance"),name_searched));
		    					}	
		    				}
		    			}
		    			
		    		}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		    }
    });
  }

	//-----------------------------------------------------------------------------------
	// get main content based on ID
    public void queryServerWithId(){
    	// Fetches the profile. Every row with a name overwrites the views and the photo, name and
    	// coordinate fields, so with several rows the last one wins.
    	aq.progress(dialog).ajax("https://server.example/_predatorServer/?q=predatorProfile&user="+enc(user_email)+"&myId="+enc(predId), JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		    	try { 
		    		JSONArray res = json != null ? json.getJSONArray("predatorProfile") : null;
		    		if (res!=null){
		    			for(int i=0;i<res.length();i++){
		    				JSONObject row = res.getJSONObject(i);
		    				if(row.has("name")){
		    					ImageOptions options = new ImageOptions();
								options.round = 15;
								photo_thumb = row.getString("photo");
								photo_full = row.getString("photo_full");
		    					offenderName=row.getString("name");
		    					offLat=row.getString("latty");
		    					offLon=row.getString("lonny");
		    					// Loads the photo with memory and file caching, a target width of
		    					// 96, no fallback image, no animation and a 1.0 aspect ratio.
		    					aq.id(photo).image(row.getString("photo"), true, true, 96, 0, null, 0, 1.0f);
								name.setText(row.getString("name")); 
								age.setText(row.getString("age")); 
								sex.setText(row.getString("sex")); 
								race.setText(row.getString("race")); 
								risk.setText(row.getString("risk"));
								// risk_color must be a colour string that Color.parseColor
								// accepts, such as #RRGGBB; any value other than exactly #000000
								// also makes the risk text bold.
								risk.setTextColor(Color.parseColor(row.getString("risk_color")));
								if(!"#000000".equals(row.getString("risk_color")))
									risk.setTypeface(null, Typeface.BOLD);
								street.setText(row.getString("street")); 
								citystatezip.setText(row.getString("city")+", "+row.getString("state")+" "+row.getString("zip")); 
								crime.setText(row.getString("crime")); 
								minor.setText(row.getString("victim_minor"));
								// distance and distExtra come from the tag and the launch source,
								// not from this response.
								dist.setText(distance+" MILES "+distExtra);
								if(isDangerClose){
									dist.setTextColor(Color.parseColor("#d20000"));
			    					dist.setTypeface(null, Typeface.BOLD);
								}else{
									dist.setTextColor(Color.parseColor("#000000"));
			    					dist.setTypeface(null, Typeface.NORMAL);
								}
		    				}						
		    			}
		    		}									
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}});
}
    
    //---------------------------------------------------------------------
    // gallery part
  View insertPhoto(String predId, String url, String distance, String name_searched){
          // Builds one gallery cell: a 100 by 100 container holding a 90 by 90 centre-cropped
          // thumbnail, both sized in raw pixels.
          LinearLayout layout = new LinearLayout(getApplicationContext());
          layout.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
          layout.setGravity(Gravity.CENTER);

          ImageView imageView = new ImageView(getApplicationContext());
          imageView.setLayoutParams(new ViewGroup.LayoutParams(90, 90));
          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          // The tag uses the eight-field layout that showOffender parses. Example: neighbour id 42
          // at 0.8 miles during a name search gives 42;lat;lon;0.8;name;as;0;0, where lat and lon
          // are the coordinates of the offender shown when the cell was built.
          imageView.setTag(predId+";"+latitude+";"+longitude+";"+distance+";"+name_searched+";"+addr_searched+";"+addr_lat+";"+addr_lon);
          imageView.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				// Clearing loadImages before showOffender stops the rerun gallery query from
  				// adding a second copy of the thumbnails.
  				loadImages=false;
  				showOffender(v.getTag().toString());
  			}
  		});
  		// The thumbnail request also drives the shared progress dialog.
  		aq.progress(dialog).id(imageView).image(url, true, true, 96, 0, null, 0, 1.0f);
          layout.addView(imageView);
          // Clears the in-memory bitmap cache after each cell is queued; the file cache is left
          // alone.
          BitmapAjaxCallback.clearCache();
		  return layout;
  }
  

}
