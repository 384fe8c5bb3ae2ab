/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves:
 * just what Omnik Solar calls, so its map screen runs. It draws no map.
 */
package com.google.android.maps;

public class MapController {

	private int zoom = 1;
	private GeoPoint center = new GeoPoint(0, 0);

	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	int getZoom() {
		return zoom;
	}

	GeoPoint getCenter() {
		return center;
	}
}
