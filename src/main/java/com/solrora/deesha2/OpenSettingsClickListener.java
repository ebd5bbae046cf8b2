/*
 * Dialog button handler that starts the intent it was given through the receiver's activity.
 * GpsStatusReceiver builds it with the location settings intent.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;
import android.content.Intent;

class OpenSettingsClickListener implements DialogInterface.OnClickListener {
	final GpsStatusReceiver receiver;
	private final Intent intent;
	
	OpenSettingsClickListener(GpsStatusReceiver receiver, Intent intent) {
		this.receiver = receiver;
		this.intent = intent;
	}

	public void onClick(DialogInterface dialog, int which) {
		receiver.activity.startActivity(intent);
	}
}
