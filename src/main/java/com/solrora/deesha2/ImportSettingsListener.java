/*
 * When the import dialog is confirmed, opens the Settings activity with the chosen map file name
 * in the mapImportFilename extra.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Class to handle confirmation of importing a map file in the Settings/Preferences
 * Activity
 */
class ImportSettingsListener implements DialogInterface.OnClickListener {
    final ActivityMain main;
    private final String mapFilename;
    ImportSettingsListener(ActivityMain main, String mapFilename) {
        this.main = main;
        this.mapFilename = mapFilename;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The intent is kept in the main activity's launchIntent field rather than a local, so it
        // replaces whatever intent that field held before.
        main.launchIntent = new Intent(main.getApplicationContext(), ActivitySettings.class);
        main.launchIntent.putExtra("mapImportFilename", mapFilename);
        main.startActivity(main.launchIntent);
    }

}
