/*
 * Runs the shared plant-screen tests of PlantScreenJobs on MainActivity and adds two that only
 * this screen supports. The map tab must centre on the plant with one overlay, and a tap on it
 * shows a popup with the plant's name. The about screen's rate row must start a view intent to the
 * rate address.
 */
package com.zenlebex.omniksolar.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PlantScreenJobs {

	@Override
	protected Class<? extends Activity> screenClass() {
		return MainActivity.class;
	}

	@Test
	public void mapShowsThePlantsMarkerAndItsPopup() throws Exception {
		click(R.id.btn_map);
		final MapView map = (MapView) screen.findViewById(R.id.mapView);
		// The overlay is added once the plant's data has loaded, so the test waits until exactly
		// one is present.
		Stubs.waitFor(() -> map.getOverlays().size() == 1);
		// GeoPoint takes microdegrees, so this is latitude 52.3731 and longitude 4.8952.
		assertEquals(new GeoPoint(52373100, 4895200), map.getMapCenter());
		assertEquals(16, map.getZoomLevel());

		long now = SystemClock.uptimeMillis();
		// A down and an up at (10,10) with the same event time make a tap on the map.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		// The popup is expected as the map's first child view.
		TextView popup = (TextView) map.getChildAt(0);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("Demo Roof", popup.getText().toString());
	}

	@Test
	public void aboutRowsAndTheRateLink() throws Exception {
		click(R.id.btn_about);
		click(R.id.about_rate);
		Intent rate = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(screen.getString(R.string.rate_addr), rate.getDataString());
	}
}
