package com.solrora.deesha2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to handle broadcast messages about heading changes and compass calibration
 * status sent to the main activity
 */
class CompassReceiver extends BroadcastReceiver {
    final ActivityMain main;
    CompassReceiver(ActivityMain main) {this.main = main;}

    @Override
    public void onReceive(Context context, Intent intent) {

        // The calibration alert shows at most once while calibrationAlertShown stays true, and
        // only if ActivityMain is visible and the user hasn't turned it off. The extra name must
        // match the sender's spelling exactly.
        if (
                intent.hasExtra("compasCalibrate") &&
                !main.preferences.getBoolean("NoCompassCalibrationAlert", false) &&
                !main.calibrationAlertShown &&
                ActivityMain.inForeground &&
                intent.getBooleanExtra("compasCalibrate", false)
        ) {
            AppHelper.showCheckboxDialog(
                    main,
                    main.getString(R.string.main_alert_compass_calibrate_title),
                    main.getString(R.string.main_alert_compass_calibrate_message),
                    main.getString(R.string.text_disable_alert_for_compass_calibration),
                    false,
                    new CompassCalibrateAlertListener(this),
                    null, null, null, null, main.getString(R.string.button_dismiss), null
            );
            main.calibrationAlertShown = true;
        }

        // A headingMag extra without a float value reads as 0.
        if (intent.hasExtra("headingMag")) {

            // new compass heading broadcast message received

            main.magneticHeading = intent.getFloatExtra("headingMag", 0f);

            // check whether new heading needs to be ignored

            if (!DeeshaService.isHeadingRejected(main.magneticHeading, main.satelliteHeading, main.speed)) {

                // new unrejected compass heading

                main.heading = DeeshaService.toMagneticNorth(main.magneticHeading, main.currentLocation, main.altitude);

                main.headingText.setText(AppHelper.formatDegrees(main.heading, 0));

                // rotate compass image and (if active) bearing image

                main.rotateView(main.compassImage, -main.compassRotation, -main.heading);

                // update map view

                main.updateMapView(false);

                // This must stay after the compass rotation, which uses compassRotation as its
                // start angle.
                main.compassRotation = main.heading;

                // for waypoint bearing arrow, if compass and waypoint bearing are available

                float bearing = DeeshaService.toMagneticNorth(main.destinationInfo[1], main.currentLocation, main.altitude);

                // A NaN bearing means there is no waypoint bearing. The arrow is turned by bearing
                // minus heading, so its angle is relative to the rotated compass.
                if (!Float.isNaN(bearing) && main.navigating) {
                    main.rotateView(main.bearingImage, main.bearingRotation - main.compassRotation, bearing - main.heading);
                    main.bearingRotation = bearing;
                }

            }

        }
    }
}
