/*
 * Routes the options menu: item 0 opens the waypoint list and item 1 opens the specify-location
 * screen. Other indices do nothing.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class LocationChooserClickListener implements DialogInterface.OnClickListener {
	final LocationChooser chooser;
	LocationChooserClickListener(LocationChooser chooser) {
		this.chooser = chooser;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0: chooser.showWaypointDialog(); break;
			case 1: chooser.launchSpecifyLocation(); break;
		}
	}
}
