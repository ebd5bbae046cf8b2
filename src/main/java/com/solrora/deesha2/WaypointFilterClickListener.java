/*
 * Opens an input dialog prefilled with the current filter, or empty when there is none. Its Filter
 * button goes to WaypointFilterOkListener and its Clear button to WaypointFilterClearListener,
 * both reaching the chooser through this listener.
 */
package com.solrora.deesha2;

import android.view.View;

class WaypointFilterClickListener implements View.OnClickListener {
	final LocationChooser chooser;
	WaypointFilterClickListener(LocationChooser chooser) {
		this.chooser = chooser;
	}
	@Override
	public void onClick(View v) {
		AppHelper.showInputDialog(chooser.activity, chooser.activity.getString(R.string.location_chooser_select_waypoint_title_filter_by), null, (chooser.filterText != null ? chooser.filterText : ""), chooser.activity.getString(R.string.text_filter), new WaypointFilterOkListener(this), chooser.activity.getString(R.string.button_clear), new WaypointFilterClearListener(this));
	}
}
