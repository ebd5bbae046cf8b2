/*
 * First of two steps for clearing recent destinations: a click shows a confirmation dialog. Its
 * Clear button gets a ConfirmClearRecentClickListener that holds this listener, and its Cancel
 * button gets no handler.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class ClearRecentClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;
	
	ClearRecentClickListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	public void onClick(DialogInterface clearRecentDestinationsDialog, int which) {
		AppHelper.showMessageDialog(activity
				, activity.getString(R.string.main_alert_clear_recent_destinations_title)
				, activity.getString(R.string.main_alert_clear_recent_destinations_message)
				, activity.getString(R.string.button_clear)
				, new ConfirmClearRecentClickListener(this)
				, activity.getString(R.string.button_cancel)
				, null
		);
	}
}
