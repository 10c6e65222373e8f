/*
 * Home screen that only lays out the main view and wires the nav bar, which SearchActivity also
 * calls after its own setContentView so the buttons exist.
 */
package com.raltavia.predatorfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class MapMarkerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		navBar(this);
	}

	// the nav bar's buttons open their screen in place of this one
	static void navBar(final Activity screen) {
		// The two arrays pair by index, so a new button needs its screen at the same position in
		// screens.
		int[] buttons = { R.id.buttonHome, R.id.buttonNews, R.id.buttonRadar, R.id.buttonSearch };
		Class<?>[] screens = { MapMarkerActivity.class, SightingsActivity.class, RadarActivity.class,
				SearchActivity.class };
		for (int b = 0; b < buttons.length; b++) {
			final Class<?> target = screens[b];
			screen.findViewById(buttons[b]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					screen.startActivity(new Intent(screen.getApplicationContext(), target));
					// Finishing keeps a single screen open at a time. The home button therefore
					// reopens the home screen even when tapped from it.
					screen.finish();
				}
			});
		}
	}
}
