/*
 * Maps the chosen custom format to import mode format + 101, then either asks for a csv file or
 * imports the known one.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

import java.io.File;

class ImportFormatConfirmListener implements DialogInterface.OnClickListener {

    final ImportFormatClickListener parent;
    private final File file;

    ImportFormatConfirmListener(ImportFormatClickListener parent, File file) {
        this.parent = parent;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The selected index is shifted up by 3 into pref_location_formats_values and the value
        // shifted back down by 3. For example, index 0 reads entry 3, and a value of 3 gives
        // format 0, mode 101 and Waypoint.fromCsv with format 0.
        int format = AppHelper.getStringArrayInt(parent.waypoints.getApplicationContext(), AppHelper.getSelectedIndex() + 3, R.array.pref_location_formats_values) - 3;
        if (file == null) {
            parent.waypoints.showFileChooser(format + 101, "csv");
        } else {
            (new WaypointTransferTask(parent.waypoints, format + 101, parent.waypoints, file)).execute(new Void[0]);
        }

    }
}
