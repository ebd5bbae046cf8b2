package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle item click event in the list of waypoints near map centre,
 * for navigation confirmation
 */
class ListItemClickListener implements DialogInterface.OnClickListener {
    final MainMenuListener menu;
    ListItemClickListener(MainMenuListener menu) {this.menu = menu;}

    /**
     * whichButton is the item position in waypointLabels as built when the dialog opened. If the
     * list changes meanwhile, a different waypoint is picked.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // show navigation confirmation alert for chosen waypoint
        // (from list of label Strings)
        menu.main.navigateToWaypointNamed((CharSequence) menu.main.waypointLabels.get(whichButton));
    }

}
