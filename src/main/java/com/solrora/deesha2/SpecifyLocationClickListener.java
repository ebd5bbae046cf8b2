/*
 * Relaunches ActivitySpecifyLocation with the name and coordinates from a stored intent, plus its
 * altitude and index when they are given. The result comes back under the stored request code.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;
import android.content.Intent;

class SpecifyLocationClickListener implements DialogInterface.OnClickListener {

    final ActivityWaypoints waypoints;
    private final Intent intent;
    private final int requestCode;

    SpecifyLocationClickListener(ActivityWaypoints activity, Intent intent, int requestCode) {
        waypoints = activity;
        this.intent = intent;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The new intent is kept in the activity's intent field and replaces whatever was there.
        waypoints.intent = new Intent(waypoints.getApplicationContext(), ActivitySpecifyLocation.class);
        waypoints.intent.putExtra("specifyLocationName", intent.getStringExtra("specifyLocationName"));
        // Coordinates are always copied; if the source intent lacks them, they arrive as NaN.
        waypoints.intent.putExtra("specifyLocationLongitude", intent.getDoubleExtra("specifyLocationLongitude", Double.NaN));
        waypoints.intent.putExtra("specifyLocationLatitude", intent.getDoubleExtra("specifyLocationLatitude", Double.NaN));
        if (intent.hasExtra("specifyLocationAltitude")) {
            waypoints.intent.putExtra("specifyLocationAltitude", intent.getFloatExtra("specifyLocationAltitude", 0.0F));
        }

        // Altitude and index are copied only when present, so a missing value stays absent instead
        // of becoming 0 or -1.
        if (intent.hasExtra("specifyLocationIndex")) {
            waypoints.intent.putExtra("specifyLocationIndex", intent.getIntExtra("specifyLocationIndex", -1));
        }

        waypoints.startActivityForResult(waypoints.intent, requestCode);
    }
}
