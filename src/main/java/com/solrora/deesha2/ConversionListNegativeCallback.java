/*
 * Adds a location to the batch conversion list. onClick opens a LocationChooser with request code
 * 21 and the activity's input format, with this object as its callback, and onWaypointChosen
 * receives the picked point.
 */
package com.solrora.deesha2;

import android.view.View;

/**
 * "Add" button of the batch conversion list: a location is chosen from the waypoints (back through
 * onWaypointChosen) or typed in ActivitySpecifyLocation (back through request 21).
 */
class ConversionListNegativeCallback implements View.OnClickListener, WaypointChosenCallback {

    final ActivityConversion conversionActivity;

    ConversionListNegativeCallback(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onClick(View v) {
        // The empty point makes the chooser pass the input format on to ActivitySpecifyLocation.
        new LocationChooser(this.conversionActivity, new GeoPoint(), null, 21, this.conversionActivity.fromFormat, this);
    }

    @Override
    public void onWaypointChosen(GeoPoint geoPoint) {
        // Each chosen point is stored as a Waypoint tagged with the activity's current source, and
        // the list dialog is rebuilt so that the new entry appears.
        this.conversionActivity.locations.add(new Waypoint(this.conversionActivity.source, geoPoint));
        this.conversionActivity.showLocationsDialog();
    }
}
