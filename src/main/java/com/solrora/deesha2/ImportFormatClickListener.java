/*
 * Opens the custom-format list built from the activity's menuOptions. On import, it passes the
 * remembered file, which may be null, to ImportFormatConfirmListener, which maps the choice to an
 * import mode.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

import java.io.File;

class ImportFormatClickListener implements DialogInterface.OnClickListener {

    final ActivityWaypoints waypoints;
    private final File file;

    ImportFormatClickListener(ActivityWaypoints activity, File file) {
        waypoints = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppHelper.showIndexedItemsDialog(waypoints, "Select Custom Format", waypoints.menuOptions, waypoints.getString(R.string.button_import), new ImportFormatConfirmListener(this, file), waypoints.getString(R.string.button_cancel), null);
    }
}
