/*
 * Updates the satellite indicators from a constellation broadcast: one flag image each for GPS,
 * GLONASS and BeiDou, a warning image, and the count of satellites used against those in view. A
 * missing boolean extra counts as absent.
 */
package com.solrora.deesha2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

// Handles satellite constellation updates
class SatelliteReceiver extends BroadcastReceiver {
	final ActivityMain activity;

	SatelliteReceiver(ActivityMain activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any one of the three systems counts as reception. The unavailable image is only ever
		// hidden here; GpsStatusReceiver shows it on code 12.
		boolean satellitesPresent = intent.getBooleanExtra("satellitesGPS", false)
				|| intent.getBooleanExtra("satellitesGLONASS", false)
				|| intent.getBooleanExtra("satellitesBeiDou", false);
		
		// If satellite reception detected, hide the sensor unavailable image
		if (satellitesPresent && activity.satsUnavailableImage.getVisibility() != View.GONE)
			activity.satsUnavailableImage.setVisibility(View.GONE);
		// Show warning if no satellite reception detected
		activity.satsUnknownImage.setVisibility(satellitesPresent ? View.GONE : View.VISIBLE);
		
		activity.flagUsaImage.setVisibility(intent.getBooleanExtra("satellitesGPS", false) ? View.VISIBLE : View.GONE);
		activity.flagRusImage.setVisibility(intent.getBooleanExtra("satellitesGLONASS", false) ? View.VISIBLE : View.GONE);
		activity.flagPrcImage.setVisibility(intent.getBooleanExtra("satellitesBeiDou", false) ? View.VISIBLE : View.GONE);
		
		// Both count extras are needed. For example, 7 used of 12 in view reads "7/12", counts of
		// a thousand or more get the locale's grouping, and if either extra is missing the
		// blank_double text is shown.
		activity.satellitesText.setText(intent.hasExtra("satellitesFix") && intent.hasExtra("satellitesView")
				? String.format("%,d/%,d", intent.getIntExtra("satellitesFix", 0),  intent.getIntExtra("satellitesView", 0))
				: activity.getString(R.string.blank_double)
		);
	}
}
