/*
 * Opens the waypoint filter input dialog, filled in with the current filter, or an empty string
 * when none is set. Both buttons are given this listener, and FilterApplyClickListener and
 * FilterClearClickListener reach the activity through it.
 */
package com.solrora.deesha2;

import android.view.View;

// Launches waypoint filter
class FilterClickListener implements View.OnClickListener { 
	final ActivityMain activity;
	
	FilterClickListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	public void onClick(View v) {
		AppHelper.showInputDialog(activity
			, activity.getString(R.string.main_alert_filter_waypoints_by_title)
			, null
			, activity.waypointFilter != null ? activity.waypointFilter : ""
			, activity.getString(R.string.text_filter)
			, new FilterApplyClickListener(this)
			, activity.getString(R.string.button_clear)
			, new FilterClearClickListener(this)
		);
	}
}
