package com.solrora.deesha2;

import android.content.DialogInterface;
import android.content.Intent;

// Opens Waypoints activity for the given waypoint
class EditWaypointClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;
	private final Waypoint waypoint;
	
	EditWaypointClickListener(ActivityMain activity, Waypoint waypoint) {
		this.activity = activity;
		this.waypoint = waypoint;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The intent is kept in activity.launchIntent, replacing any earlier one.
		activity.launchIntent = new Intent(activity.getApplicationContext(), ActivityWaypoints.class);
		// The waypoint's name is sent as the name extra, alongside its coordinates.
		activity.launchIntent.putExtra("specifyLocationName", waypoint.getName());
		activity.launchIntent.putExtra("specifyLocationLongitude", waypoint.getLongitude());
		activity.launchIntent.putExtra("specifyLocationLatitude", waypoint.getLatitude());
		activity.startActivity(activity.launchIntent);
	}
}
