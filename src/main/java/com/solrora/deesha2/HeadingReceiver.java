/*
 * Takes each magnetic heading broadcast for the trip computer. Unless DeeshaService rejects it
 * against the satellite heading and speed, it converts the heading and shows it in whole degrees.
 */
package com.solrora.deesha2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadingReceiver extends BroadcastReceiver {

    final ActivityTripComputer tripComputer;

    HeadingReceiver(ActivityTripComputer activity) {
        super();
        tripComputer = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("headingMag")) {
            // The magnetic heading is rounded to whole degrees and kept in magneticHeading.
            tripComputer.magneticHeading = Math.round(intent.getFloatExtra("headingMag", 0.0F));
            // The rejection test uses the satelliteHeading and speed last stored by
            // SensorDataReceiver. When the heading is rejected, heading and its view keep their
            // previous values.
            if (!DeeshaService.isHeadingRejected(tripComputer.magneticHeading, tripComputer.satelliteHeading, tripComputer.speed)) {
                tripComputer.heading = DeeshaService.toMagneticNorth(tripComputer.magneticHeading, DeeshaService.getLocation(), DeeshaService.getAltitude());
                tripComputer.headingView.setText(AppHelper.formatDegrees(tripComputer.heading, 0));
            }
        }
    }
}
