/*
 * Keeps the plant markers in mOverlays and shows one shared pop view for the tapped marker.
 * addOverlay calls populate after each add, so the base class re-reads all items through size and
 * createItem. onTap writes the item's title into the pop view, moves it to the item's point, shows
 * it and animates the map there.
 */
package com.zenlebex.omniksolar.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The plants' markers; a tap on one shows the pop view with its name at its point.
 */
public class CustomizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private MapView mMapView;
	private View mPopView;
	private MapController mMapController;

	public CustomizedOverlay(Drawable defaultMarker, Context context, MapView mapView,
			View popView, MapController mapController) {
		super(defaultMarker);
		mMapView = mapView;
		mPopView = popView;
		mMapController = mapController;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		// mPopView must be a TextView already added to mMapView with MapView.LayoutParams, or the
		// casts below fail.
		OverlayItem item = mOverlays.get(index);
		((TextView) mPopView).setText(item.getTitle());
		MapView.LayoutParams params = (MapView.LayoutParams) mPopView.getLayoutParams();
		params.point = item.getPoint();
		mMapView.updateViewLayout(mPopView, params);
		mPopView.setVisibility(View.VISIBLE);
		mMapController.animateTo(item.getPoint());
		return true;
	}
}
