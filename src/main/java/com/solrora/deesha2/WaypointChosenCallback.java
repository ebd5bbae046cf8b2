/*
 * Receives the point a LocationChooser reports when a waypoint is tapped.
 */
package com.solrora.deesha2;

public interface WaypointChosenCallback {
	public void onWaypointChosen(GeoPoint geoPoint);
}
