package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle confirmation of importing a possible data file chosen anywhere
 * on device
 */
class ImportFileListener implements DialogInterface.OnClickListener {
    final ActivityMain main;
    private final String fileName;
    ImportFileListener(ActivityMain main, String fileName) {
        this.main = main;
        this.fileName = fileName;
    }

    /**
     * Same action as ActionFileListener: whichButton is ignored and the file is imported.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        main.openWaypointImport(fileName);
    }

}
