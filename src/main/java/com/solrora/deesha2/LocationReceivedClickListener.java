/*
 * Dialog button handler for a received location that opens a further options list from
 * dialog_options_received_location_more, with picks handled by a LocationOptionsClickListener
 * carrying the same waypoint.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;
import android.graphics.Bitmap;

// Launches additional options for received location
class LocationReceivedClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;
	private final Bitmap bitmap;
	private final Waypoint waypoint;
	
	LocationReceivedClickListener(ActivityMain activity, Bitmap bitmap, Waypoint waypoint) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.waypoint = waypoint;
	}

	public void onClick(DialogInterface dialog, int which) {
		// A non-null bitmap switches the title to the geotag one; the bitmap has no other use
		// here.
		AppHelper.showListDialog(activity
				, activity.getString(bitmap == null
				? R.string.main_alert_location_received_title
				: R.string.main_alert_geotag_location_title)
				, R.array.dialog_options_received_location_more
				, new LocationOptionsClickListener(this, waypoint)
		);
	}
}
