/*
 * Dialog button handler that calls the activity's openSettings with true and false, whichever
 * button is pressed.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class RefreshClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;

	RefreshClickListener(ActivityMain activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.openSettings(true, false);
	}
}
