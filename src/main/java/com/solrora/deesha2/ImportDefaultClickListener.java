/*
 * Dialog button handler for plain-CSV import (mode 100). With no file it opens the activity's file
 * chooser for csv under request code 100; with a file it imports that file in the background.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

import java.io.File;

class ImportDefaultClickListener implements DialogInterface.OnClickListener {

    final ActivityWaypoints waypoints;
    private final File file;

    ImportDefaultClickListener(ActivityWaypoints activity, File file) {
        waypoints = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (file == null) {
            waypoints.showFileChooser(100, "csv");
        } else {
            (new WaypointTransferTask(waypoints, 100, waypoints, file)).execute(new Void[0]);
        }
    }
}
