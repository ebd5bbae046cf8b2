/*
 * Dialog button handler that, whichever button is pressed, passes the waypoint it was built with
 * to the activity's confirmNavigation with both boolean flags set to true.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

// Chooses the waypoint as destination
class ChooseWaypointClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;
	private final Waypoint waypoint;
	
	ChooseWaypointClickListener(ActivityMain activity, Waypoint waypoint) {
		this.activity = activity;
		this.waypoint = waypoint;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		activity.confirmNavigation(waypoint, true, true);
	}
}
