/*
 * Navigates to the waypoint whose label is at the picked position in the activity's
 * waypointLabels, so that list must match the order shown in the dialog.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class SelectItemClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;
	
	SelectItemClickListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		activity.navigateToWaypointNamed((CharSequence) activity.waypointLabels.get(which));
	}
}
