/*
 * Dispatches a pick to an activity action by finding the picked label's text in the full options
 * array, not by the row number. The shown labels can therefore be a subset or reordering of the
 * options while each action keeps its fixed position from 0 to 5.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class MapTypeClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;
	private final String[] options;
	private final CharSequence[] labels;
	
	MapTypeClickListener(ActivityMain activity, String[] options, CharSequence[] labels) {
		this.activity = activity;
		this.options = options;
		this.labels = labels;
	}
	
	public void onClick(DialogInterface longPressDialog, int which) {
		// For example, if only the third and sixth options are shown, picking the second row finds
		// index 5 and stops navigation. Indexes outside 0 to 5 do nothing.
		switch (AppHelper.indexOfItem(options, labels[which].toString())) {
			case 0 :
				activity.showWaypointsOrMessage();
				break;
			case 1 :
				activity.specifyDestination();
				break;
			case 2 :
				activity.navigateToMapCentre();
				break;
			case 3 :
				activity.choosePhotoGeotag();
				break;
			case 4 :
				activity.showRecentDestinations();
				break;
			case 5 :
				activity.stopNavigation();
				break;
		}
	}
}
