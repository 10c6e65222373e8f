// Stand-in for Google Maps v1 (served by no registry): only the members this app calls. It shows nothing.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableCompass() {
		return true;
	}

	public boolean enableMyLocation() {
		return true;
	}
}
