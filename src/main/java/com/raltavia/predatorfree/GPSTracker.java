/*
 * Reads the device's last known position once, when constructed, and hands out its latitude and
 * longitude. The network provider's fix is tried first, and the GPS one only when that gave
 * nothing. With no fix, both getters return 0, which SearchActivity takes to mean no position.
 */
package com.raltavia.predatorfree;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSTracker {
	private boolean canGetLocation = false;
	private Location location;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// True when either provider is enabled, even if neither holds a stored fix, so callers can
		// see true together with 0 coordinates.
		canGetLocation = isGPSEnabled || isNetworkEnabled;
		if (isNetworkEnabled)
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (isGPSEnabled && location == null)
			location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}
}
