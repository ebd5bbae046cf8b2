/*
 * Copies the trip figures from each sensor broadcast into the trip computer's fields, then chooses
 * the heading, hides tiny vertical speeds and redraws. Every extra except speed overwrites its
 * field only when present, so a field keeps its last value through broadcasts that omit it.
 */
package com.solrora.deesha2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SensorDataReceiver extends BroadcastReceiver {

    final ActivityTripComputer tripComputer;

    SensorDataReceiver(ActivityTripComputer activity) {
        super();
        tripComputer = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("accuracy")) {
            tripComputer.accuracy = intent.getFloatExtra("accuracy", Float.NaN);
        }

        if (intent.hasExtra("altitude")) {
            tripComputer.lastAltitude = intent.getDoubleExtra("altitude", Double.NaN);
        }

        if (intent.hasExtra("speedAverageMoving")) {
            tripComputer.avgSpeedMoving = intent.getFloatExtra("speedAverageMoving", Float.NaN);
        }

        if (intent.hasExtra("speedAverageOverall")) {
            tripComputer.avgSpeedOverall = intent.getFloatExtra("speedAverageOverall", 0.0F);
        }

        if (intent.hasExtra("distanceOdo")) {
            tripComputer.distanceOdo = intent.getFloatExtra("distanceOdo", Float.NaN);
        }

        if (intent.hasExtra("distanceTrip")) {
            tripComputer.distanceTrip = intent.getFloatExtra("distanceTrip", Float.NaN);
        }

        if (intent.hasExtra("headingSat")) {
            // The heading is rounded and then wrapped, so 359.6 rounds to 360 and is stored as 0.
            tripComputer.satelliteHeading = Math.round(intent.getFloatExtra("headingSat", Float.NaN)) % 360;
        }

        if (intent.hasExtra("altitudeMax")) {
            tripComputer.maxAltitude = intent.getDoubleExtra("altitudeMax", Double.NaN);
        }

        if (intent.hasExtra("speedMax")) {
            tripComputer.maxSpeed = intent.getFloatExtra("speedMax", Float.NaN);
        }

        if (intent.hasExtra("altitudeMin")) {
            tripComputer.minAltitude = intent.getDoubleExtra("altitudeMin", Double.NaN);
        }

        // Read even when absent: the service leaves speed out at 0, so a stop clears the last speed.
        tripComputer.speed = intent.getFloatExtra("speed", Float.NaN);

        if (intent.hasExtra("TimeMoving")) {
            tripComputer.timeMoving = intent.getFloatExtra("TimeMoving", Float.NaN);
        }

        if (intent.hasExtra("TimeStopped")) {
            tripComputer.timeStopped = intent.getFloatExtra("TimeStopped", Float.NaN);
        }

        if (intent.hasExtra("verticalSpeed")) {
            tripComputer.vertSpeed = intent.getFloatExtra("verticalSpeed", Float.NaN);
        }

        // The heading is chosen again on every broadcast, from the magneticHeading set by
        // HeadingReceiver and the speed just read.
        tripComputer.heading = DeeshaService.chooseHeading(tripComputer.magneticHeading, tripComputer.satelliteHeading, tripComputer.speed);
        // Hide vertical speeds too small to show in the chosen altitude unit
        if (!Float.isNaN(tripComputer.vertSpeed) && (Integer.parseInt(tripComputer.prefs.getString("UnitAltitude", "1")) == 0 && Math.abs(tripComputer.vertSpeed * 196.8498D) < 1.0D || Integer.parseInt(tripComputer.prefs.getString("UnitAltitude", "1")) == 1 && Math.abs(tripComputer.vertSpeed) < 0.1D)) {
            // For unit 0, vertSpeed × 196.8498 is compared against 1, so 0.004 gives 0.787 and is
            // hidden. Unit 1 hides magnitudes below 0.1, such as 0.05. Any other unit hides
            // nothing, and the unit preference defaults to "1".
            tripComputer.vertSpeed = Float.NaN;
        }

        // The views are redrawn only after heading and vertSpeed are settled.
        tripComputer.updateViews();
    }
}
