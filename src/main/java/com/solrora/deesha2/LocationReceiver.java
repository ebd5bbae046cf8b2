/*
 * Applies each location broadcast to the activity's shared state and screen. It replaces
 * currentLocation only when both coordinate extras are present, copies altitude, speed, average
 * speed, satellite heading and accuracy (NaN when absent), and derives the heading. It then brings
 * the navigation and share menu items into line and redraws. Without coordinates the stored
 * location is kept, and locationAvailable is recomputed from it.
 */
package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

// Called when new location is received
class LocationReceiver extends BroadcastReceiver {
	final ActivityMain activity;
	
	LocationReceiver(ActivityMain activity) {
		this.activity = activity;
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("longitude") && intent.hasExtra("latitude")) {
			// Stop using the map centre if there was no valid location before
			if (activity.currentLocation == null || !activity.currentLocation.isValid())
				activity.mapPanned = false;
			
			// The map-panned check above has to run before this assignment because it tests the
			// previous location.
			activity.currentLocation = new GeoPoint(
					intent.getDoubleExtra("longitude", Double.NaN), 
					intent.getDoubleExtra("latitude", Double.NaN));
		}

		activity.locationAvailable = (activity.currentLocation != null && activity.currentLocation.isValid());
		activity.altitude = intent.getDoubleExtra("altitude", Double.NaN);
		activity.speed = intent.getFloatExtra("speed", Float.NaN);
		activity.averageSpeed = intent.getFloatExtra("speedAverageOverall", Float.NaN);
		activity.satelliteHeading = intent.getFloatExtra("headingSat", Float.NaN);
		// The heading is chosen from the magnetic heading, the new satellite heading and the new
		// speed, then converted using the location and altitude. Those fields must therefore be
		// updated before this line.
		activity.heading = DeeshaService.toMagneticNorth(DeeshaService.chooseHeading(activity.magneticHeading, activity.satelliteHeading, activity.speed), activity.currentLocation, activity.altitude);
		activity.accuracy = intent.getFloatExtra("accuracy", Float.NaN);
		// Open dialogs are refreshed only when a valid location is held.
		if (activity.currentLocation != null && activity.currentLocation.isValid())
			activity.refreshOpenDialogs();

		// Enable navigation option only while a valid location is available
		if (activity.navigationMenuItem != null
				&& activity.navigationMenuItem.isEnabled() != activity.locationAvailable) {
			// Runs only when the item's enabled state differs from locationAvailable. On the
			// action bar the item is then always shown when a location is available and never
			// shown otherwise, and the share item below follows the same rule.
			activity.navigationMenuItem.setEnabled(activity.locationAvailable);
			if (activity.actionBarShown)
				activity.navigationMenuItem.setShowAsAction(activity.locationAvailable ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
		}

		// Enable share option only while a valid location is available
		if (activity.shareMenuItem != null
				&& activity.shareMenuItem.isEnabled() != activity.locationAvailable) {
			activity.shareMenuItem.setEnabled(activity.locationAvailable);
			if (activity.actionBarShown)
				activity.shareMenuItem.setShowAsAction(!activity.locationAvailable ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		activity.updateMenuItems();

		activity.refreshDisplay();
	}
}
