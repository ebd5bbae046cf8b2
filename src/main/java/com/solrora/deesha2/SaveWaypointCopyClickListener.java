package com.solrora.deesha2;

import android.content.DialogInterface;

class SaveWaypointCopyClickListener implements
		DialogInterface.OnClickListener {
	final ActivityMain activity;
	private final Waypoint waypoint;
	private final boolean save;
	
	SaveWaypointCopyClickListener(ActivityMain activity, Waypoint waypoint, boolean save) {
		this.activity = activity;
		this.waypoint = waypoint;
		this.save = save;
	}
	
	public void onClick(DialogInterface saveWaypointDialog, int which) {
		AppHelper.hideDialogKeyboard(activity);
		// Empty input keeps the source waypoint's name. The copy is built from that waypoint.
		Waypoint copy = new Waypoint(AppHelper.getInputText().length() > 0
				? AppHelper.getInputText() // User-specified waypoint name
				: waypoint.getName() // Existing waypoint name
				, waypoint);
		// The save flag from construction is passed to startNavigation unchanged.
		activity.startNavigation(copy, save);
	}
}
