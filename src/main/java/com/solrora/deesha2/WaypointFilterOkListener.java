/*
 * Takes the typed text from AppHelper.getInputText() as the new filter and reloads, which may
 * rebuild the waypoint dialog.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class WaypointFilterOkListener implements DialogInterface.OnClickListener {
	final WaypointFilterClickListener listener;
	WaypointFilterOkListener(WaypointFilterClickListener listener) {
		this.listener = listener;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.chooser.filterText = AppHelper.getInputText();
		listener.chooser.reloadWaypoints();
	}
}
