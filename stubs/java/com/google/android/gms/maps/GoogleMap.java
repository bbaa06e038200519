/*
 * Stand-in for Play Services' GoogleMap: keeps the camera and the markers and shows them
 * as plain views in the MapFragment's view; tapping a marker's view is a tap on the marker.
 */
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final LinearLayout view;
	private final TextView camera;
	private int mapType;
	private boolean myLocationEnabled;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener onMarkerClickListener;

	GoogleMap(LinearLayout view) {
		this.view = view;
		camera = new TextView(view.getContext());
		view.addView(camera);
	}

	public void clear() {
		view.removeViews(1, view.getChildCount() - 1);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/**
	 * Only stored: Play Services throws SecurityException here without a location permission, and
	 * this stub never checks.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void moveCamera(CameraUpdate update) {
		camera.setText("camera " + update.target.latitude + "," + update.target.longitude + " zoom " + update.zoom);
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		final TextView markerView = new TextView(view.getContext());
		markerView.setText(marker.getTitle());
		if (options.getIcon() != null) {
			markerView.setCompoundDrawablesWithIntrinsicBounds(
					new BitmapDrawable(view.getResources(), options.getIcon().bitmap), null, null, null);
		}
		markerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike Play Services, getInfoWindow is never called, no adapter means no window
				// at all, and every tap adds another view.
				if ((onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
						&& infoWindowAdapter != null) {
					view.addView(infoWindowAdapter.getInfoContents(marker), view.indexOfChild(markerView) + 1);
				}
			}
		});
		view.addView(markerView);
		return marker;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}
}
