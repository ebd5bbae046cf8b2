/*
 * Starts one of seven tool screens from a list pick by matching the list position against the
 * MENU_ITEM constants; any other position does nothing.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

// Launches selected activity
class MenuItemClickListener implements DialogInterface.OnClickListener {
	/**
	 * These constants are list positions 0 to 6, so they must follow the order of the items shown
	 * in the menu. For example, a pick at position 3 starts photo geotagging. The order of the
	 * cases in the switch has no effect.
	 */
	static final int MENU_ITEM_PROJECTION = 0;
	static final int MENU_ITEM_CONVERSION = 1;
	static final int MENU_ITEM_TRIP_COMPUTER = 2;
	static final int MENU_ITEM_GEOTAG_PHOTO = 3;
	static final int MENU_ITEM_SUN_MOON = 4;
	static final int MENU_ITEM_SATELLITES = 5;
	static final int MENU_ITEM_AREA = 6;

	final ActivityMain activity;
	
	MenuItemClickListener(ActivityMain activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case MENU_ITEM_PROJECTION :
				activity.startProjection();
				break;
			case MENU_ITEM_GEOTAG_PHOTO :
				activity.startGeotagPhoto();
				break;
			case MENU_ITEM_CONVERSION :
				activity.startConversion();
				break;
			case MENU_ITEM_TRIP_COMPUTER :
				activity.startTripComputer();
				break;
			case MENU_ITEM_SATELLITES :
				activity.startSatellitesInfo();
				break;
			case MENU_ITEM_SUN_MOON :
				activity.startSunMoon();
				break;
			case MENU_ITEM_AREA :
				activity.startArea();
				break;
		}
	}
}
