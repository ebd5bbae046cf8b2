/*
 * Dialog button handler that starts a background plain-CSV waypoint export (transfer mode 82) to
 * the activity's current exportPath, whatever button was pressed.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class CsvExportClickListener implements DialogInterface.OnClickListener {

    final ActivityWaypoints waypoints;

    CsvExportClickListener(ActivityWaypoints activity) {
        waypoints = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        (new WaypointTransferTask(waypoints, 82, waypoints, waypoints.exportPath)).execute(new Void[0]);
    }
}
