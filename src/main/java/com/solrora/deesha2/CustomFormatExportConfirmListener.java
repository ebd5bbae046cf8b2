/*
 * Turns the format chosen in the list dialog into a file-name tag and an export mode, then starts
 * the transfer task.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class CustomFormatExportConfirmListener implements DialogInterface.OnClickListener {

    final CustomFormatExportClickListener parent;

    CustomFormatExportConfirmListener(CustomFormatExportClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The selected list index is looked up in pref_location_formats_values and read as an int,
        // so format is a value from that array, not the list position.
        int format = AppHelper.getStringArrayInt(parent.waypoints.getApplicationContext(), AppHelper.getSelectedIndex(), R.array.pref_location_formats_values);
        // Formats 0 to 2 add no tag. Every format becomes mode format + 83; for example, 12 gives
        // mode 95, which the task writes with custom format 12.
        if (format > 2 && format < 12) {
            // Formats 3 to 11 take their tag from formatFileTags at format - 3; for example,
            // format 5 uses formatFileTags[2]. The rewritten path is stored back on the activity,
            // and the task then writes to it.
            parent.waypoints.exportPath = parent.waypoints.exportPath.replace("waypoints_", "waypoints_" + CoordinateFormatter.formatFileTags[format - 3] + "_");
        } else if (format == 12) {
            parent.waypoints.exportPath = parent.waypoints.exportPath.replace("waypoints_", "waypoints_mgrs_");
        } else if (format == 13) {
            parent.waypoints.exportPath = parent.waypoints.exportPath.replace("waypoints_", "waypoints_utm_ups_");
        } else if (format == 14) {
            parent.waypoints.exportPath = parent.waypoints.exportPath.replace("waypoints_", "waypoints_georef_");
        }

        (new WaypointTransferTask(parent.waypoints, format + 83, parent.waypoints, parent.waypoints.exportPath)).execute(new Void[0]);
    }
}
