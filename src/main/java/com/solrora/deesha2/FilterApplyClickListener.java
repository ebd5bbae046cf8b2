/*
 * Apply button of the waypoint filter dialog: it hides the keyboard, stores the dialog's input
 * text as the activity's filter, then refreshes the open dialogs.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class FilterApplyClickListener implements DialogInterface.OnClickListener {
	final FilterClickListener listener;
	
	FilterApplyClickListener(FilterClickListener listener) {
		this.listener = listener;
	}
	
	public void onClick(DialogInterface applyFilterDialog, int which) {
		AppHelper.hideDialogKeyboard(listener.activity);
		listener.activity.waypointFilter = AppHelper.getInputText();
		listener.activity.refreshOpenDialogs();
	}
}
