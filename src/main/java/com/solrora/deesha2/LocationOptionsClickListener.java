/*
 * Handles a pick from the received-location options list. Positions 0 to 3 save the fixed
 * waypoint, navigate to it, project to it, or show sun and moon at it; other positions do nothing.
 * The activity is reached through the LocationReceivedClickListener that created this listener.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class LocationOptionsClickListener implements DialogInterface.OnClickListener {
	private final Waypoint waypoint;
	final LocationReceivedClickListener listener;
	
	LocationOptionsClickListener(LocationReceivedClickListener listener, Waypoint waypoint) {
		this.listener = listener;
		this.waypoint = waypoint;
	}
	
	public void onClick(DialogInterface locationOptionsDialog, int item) {
		switch (item) {
			case 0:
				listener.activity.saveWaypointWithCustomDialog(waypoint);
				break;
			case 1:
				listener.activity.navigateToWaypoint(waypoint);
				break;
			case 2:
				listener.activity.startProjectionTo(waypoint);
				break;
			case 3:
				listener.activity.startSunMoonAt(waypoint);
				break;
			default:
				break;
		}
	}
}
