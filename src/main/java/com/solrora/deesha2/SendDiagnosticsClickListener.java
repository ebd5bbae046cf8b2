/*
 * Sends feedback made of device info and debug info, joined by a newline and ending with one;
 * ClearDetailsClickListener sends null instead.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

// Sends feedback with device and debug information
class SendDiagnosticsClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;

	SendDiagnosticsClickListener(ActivityMain activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.sendFeedback(AppHelper.getDeviceInfo()
				+ "\n" + AppHelper.buildDebugInfo(activity.getApplicationContext()) + "\n");
	}
}
