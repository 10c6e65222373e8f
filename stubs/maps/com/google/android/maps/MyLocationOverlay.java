// Stand-in for Google Maps v1 (served by no registry): only the members this app calls. It shows nothing,
// but while enabled it listens to the phone's location and compass, as the real overlay does.
package com.google.android.maps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener, SensorEventListener {
	private final LocationManager locations;
	private final SensorManager sensors;

	public MyLocationOverlay(Context context, MapView mapView) {
		locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public boolean enableCompass() {
		Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		return compass != null && sensors.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
	}

	public void disableCompass() {
		sensors.unregisterListener(this);
	}

	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			if (locations.isProviderEnabled(provider)) {
				locations.requestLocationUpdates(provider, 0, 0, this);
				enabled = true;
			}
		return enabled;
	}

	public void disableMyLocation() {
		locations.removeUpdates(this);
	}

	/**
	 * A new fix is dropped here, while in Maps v1 the overlay keeps it as its current location and
	 * redraws the map.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
