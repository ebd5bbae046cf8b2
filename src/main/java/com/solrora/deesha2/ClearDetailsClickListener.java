/*
 * Dialog button handler that calls the activity's sendFeedback with null in place of a diagnostics
 * string, whichever button is pressed.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

// Sends feedback without diagnostic information
class ClearDetailsClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;

	ClearDetailsClickListener(ActivityMain activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.sendFeedback(null);
	}
}
