/*
 * Clear button of the waypoint filter dialog, mirroring FilterApplyClickListener: it hides the
 * keyboard, sets the activity's filter to null and refreshes the open dialogs.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class FilterClearClickListener implements DialogInterface.OnClickListener {
	final FilterClickListener listener;
	
	FilterClearClickListener(FilterClickListener listener) {
		this.listener = listener;
	}
	
	public void onClick(DialogInterface clearFilterDialog, int which) {
		AppHelper.hideDialogKeyboard(listener.activity);
		listener.activity.waypointFilter = null;
		listener.activity.refreshOpenDialogs();
	}
}
