/*
 * Switches the activity between distance and alphabetical sorting and refreshes the open dialogs.
 */
package com.solrora.deesha2;

import android.view.View;
import android.widget.Button;

class SortToggleClickListener implements View.OnClickListener { 
	final ActivityMain activity;
	
	SortToggleClickListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	public void onClick(View v) {
		// After flipping the flag, the button is relabelled with the mode the next click will
		// switch to, so while sorting by distance it reads alphabetical.
		activity.sortByDistance = !activity.sortByDistance;
		((Button) v).setText(activity.sortByDistance
				? activity.getString(R.string.button_alphabetical)
				: activity.getString(R.string.button_by_distance)
		);
		activity.refreshOpenDialogs();
	}
}
