/*
 * Holds the activity and implements MapOverlayListener with empty camera-moved, map-attached and
 * overlay-ready callbacks, so all three events are ignored.
 */
package com.solrora.deesha2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

class MapEventAdapter implements MapOverlayListener {
	final ActivityMain activity;
	
	MapEventAdapter(ActivityMain activity) {
		this.activity = activity;
	}

	@Override
	public void onCameraMoved(CameraPosition camera) {}

	@Override
	public void onMapAttached(GoogleMap map) {}

	@Override
	public void onOverlayReady() {}
}
