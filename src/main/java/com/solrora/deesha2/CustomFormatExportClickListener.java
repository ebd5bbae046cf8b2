/*
 * Handler for the first step of a custom-format export: it opens a list dialog of
 * CoordinateFormatter's format names, and that dialog's export button hands off to
 * CustomFormatExportConfirmListener, which reads the chosen index from AppHelper.getSelectedIndex.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class CustomFormatExportClickListener implements DialogInterface.OnClickListener {

    final ActivityWaypoints waypoints;

    CustomFormatExportClickListener(ActivityWaypoints activity) {
        waypoints = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppHelper.showIndexedItemsDialog(waypoints, "Select Custom Format", CoordinateFormatter.getFormatNames(waypoints.getApplicationContext()), waypoints.getString(R.string.button_export), new CustomFormatExportConfirmListener(this), waypoints.getString(R.string.button_cancel), null);
    }
}
