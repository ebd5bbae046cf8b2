package com.solrora.deesha2;

import android.content.DialogInterface;

class WaypointClickListener implements DialogInterface.OnClickListener {
	final LocationChooser chooser;
	WaypointClickListener(LocationChooser chooser) {
		this.chooser = chooser;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Maps the tapped name from the filtered list back to its index in the full store list. -1
		// counts as not found, and then nothing is shown or reported.
		int waypointIndex = Waypoint.indexOfName(WaypointStore.getInstance(chooser.activity).getWaypoints(), chooser.waypoints.get(which).toString());
		if (waypointIndex > -1 && waypointIndex < WaypointStore.getInstance(chooser.activity).getWaypoints().size()) {
			AppHelper.showToast(chooser.activity, String.format(chooser.selectedFormat, chooser.waypoints.get(which)));
			chooser.callback.onWaypointChosen(WaypointStore.getInstance(chooser.activity).getWaypoints().get(waypointIndex));
		}
	}
}
