/*
 * Starts navigation to the recent destination at the picked list position, passing true as the
 * second argument.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

// Sets the chosen recent destination
class RecentDestinationClickListener implements DialogInterface.OnClickListener { 
	final ActivityMain activity;
	
	RecentDestinationClickListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	public void onClick(DialogInterface recentDestinationsDialog, int which) { 
		// Positions at or past the current size of the store's recent list are ignored, so a pick
		// can never index past its end.
		if (which < WaypointStore.getInstance(activity.getApplicationContext()).getRecentDestinations().size()) {
			activity.startNavigation(WaypointStore.getInstance(activity.getApplicationContext()).getRecentDestinations().get(which), true);
		}
	}
}
