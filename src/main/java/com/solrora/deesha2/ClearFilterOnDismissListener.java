/*
 * Dismiss handler that sets the activity's waypoint filter back to null whenever its dialog
 * closes, so a typed filter does not outlive the dialog.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class ClearFilterOnDismissListener implements DialogInterface.OnDismissListener {
	final ActivityMain activity;
	
	ClearFilterOnDismissListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	public void onDismiss(DialogInterface listDialog) {
		activity.waypointFilter = null;
	}
}
