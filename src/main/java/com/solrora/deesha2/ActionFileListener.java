package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle confirmation of opening a file for waypoint import
 */
class ActionFileListener implements DialogInterface.OnClickListener {
    final ActivityMain main;
    private final String fileName;

    ActionFileListener(ActivityMain main, String fileName) {
        this.main = main;
        this.fileName = fileName;
    }

    /**
     * Any button wired to this imports the file; whichButton is ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        main.openWaypointImport(fileName);
    }

}
