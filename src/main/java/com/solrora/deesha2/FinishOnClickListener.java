/*
 * Dialog button handler that finishes the held activity, whichever button is pressed.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

// Closes activity when OK clicked
class FinishOnClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;
	
	FinishOnClickListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	/**
	 * The button index is ignored, so every button wired to this listener ends the activity.
	 */
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
