/*
 * Second step of clearing recent destinations: it reaches the activity through the first-step
 * listener, empties the recent list in the shared WaypointStore, then confirms with a toast.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class ConfirmClearRecentClickListener implements DialogInterface.OnClickListener {
	final ClearRecentClickListener listener;
	
	ConfirmClearRecentClickListener(ClearRecentClickListener listener) {
		this.listener = listener;
	}
	
	public void onClick(DialogInterface clearConfirmationDialog, int which) {
		// Clear recent destinations
		WaypointStore.getInstance(listener.activity.getApplicationContext()).clearRecentDestinations();
		AppHelper.showToastResource(listener.activity, R.string.main_toast_recent_destinations_cleared);
	}
}
