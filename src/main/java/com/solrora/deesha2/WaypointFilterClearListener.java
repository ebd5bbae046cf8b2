/*
 * Clears the chooser's filter and reloads, so the list shows every stored waypoint again under the
 * unfiltered title.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class WaypointFilterClearListener implements DialogInterface.OnClickListener {
	final WaypointFilterClickListener listener;
	WaypointFilterClearListener(WaypointFilterClickListener listener) {
		this.listener = listener;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.chooser.filterText = null;
		listener.chooser.reloadWaypoints();
	}
}
