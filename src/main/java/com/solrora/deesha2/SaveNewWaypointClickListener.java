/*
 * Dialog button handler that names a new waypoint from the dialog's input and saves either the
 * current location or the map centre.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

// Saves current or reticle location as new waypoint
class SaveNewWaypointClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;
	
	SaveNewWaypointClickListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		AppHelper.hideDialogKeyboard(activity);
		String inputText = AppHelper.getInputText();
		// Null or empty input falls back to the default name for a new waypoint.
		if (inputText == null || inputText.length() == 0) {
			inputText = activity.getString(R.string.default_name_new_waypoint);
		}
		
		// The current location, with its altitude narrowed to float, is used only while a location
		// is available and the map is not panned. A panned map saves its centre even when a fix
		// exists. When neither condition holds, nothing is saved.
		if (activity.locationAvailable && !activity.mapPanned) {
			// Save current location
			activity.addWaypoint(new Waypoint(inputText, activity.currentLocation, (float) activity.altitude));
		}
		else if (activity.mapPanned) {
			// Save map centre
			activity.addWaypoint(new Waypoint(inputText, activity.mapCentre));
		}
	}
}
