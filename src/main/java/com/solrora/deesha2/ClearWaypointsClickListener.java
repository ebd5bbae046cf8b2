/*
 * Dialog button handler that empties the shared waypoint store, reached through the activity's
 * application context; which button was pressed is ignored.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class ClearWaypointsClickListener implements DialogInterface.OnClickListener {

    final ActivityWaypoints waypoints;

    ClearWaypointsClickListener(ActivityWaypoints activity) {
        waypoints = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WaypointStore.getInstance(waypoints.getApplicationContext()).clearWaypoints();
    }
}
