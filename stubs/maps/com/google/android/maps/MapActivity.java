/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves:
 * just what Omnik Solar calls, so its map screen runs. It draws no map.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
