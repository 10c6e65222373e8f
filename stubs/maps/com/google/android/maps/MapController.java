// Stand-in for Google Maps v1 (served by no registry): only the members this app calls.
// animateTo centres at once and then runs its Runnable.
package com.google.android.maps;

public class MapController {
	private static final int MAX_ZOOM = 21;
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		map.invalidate();
		return map.zoom;
	}

	public boolean zoomIn() {
		int before = map.zoom;
		return setZoom(before + 1) > before;
	}

	public void animateTo(GeoPoint point, Runnable whenDone) {
		setCenter(point);
		whenDone.run();
	}
}
