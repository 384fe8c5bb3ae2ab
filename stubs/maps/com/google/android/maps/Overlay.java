/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves:
 * just what Omnik Solar calls, so its map screen runs. It draws no map.
 */
package com.google.android.maps;

public abstract class Overlay {

	/** A tap on the map at point p; true when this overlay took it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
