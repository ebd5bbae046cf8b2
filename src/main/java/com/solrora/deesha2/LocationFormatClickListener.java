/*
 * Dialog handler that makes its constructor-given format the activity's primary location format,
 * saves it to preferences and redraws the display.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

// Sets primary location format
class LocationFormatClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;
	private final int format;
	
	LocationFormatClickListener(ActivityMain activity, int format) {
		this.activity = activity;
		this.format = format;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// The format is stored offset by three; for example, format 2 becomes 5, both in the field
		// and in the saved preference.
		activity.primaryLocationFormat = format + 3;
		
		// With SwapLocationFormats on, the value is saved under LocationFormat2 instead of
		// LocationFormat. It is stored as a string and written with commit, which waits until the
		// write finishes.
		activity.preferencesEditor.putString(
				activity.preferences.getBoolean("SwapLocationFormats", false)
						? "LocationFormat2"
						: "LocationFormat"
				, String.valueOf(activity.primaryLocationFormat)).commit();
		
		activity.refreshDisplay();
	}
}
