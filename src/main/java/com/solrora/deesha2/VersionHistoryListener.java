package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle click on the version history button in app update alert
 */
class VersionHistoryListener implements DialogInterface.OnClickListener {
    final ActivityMain main;
    VersionHistoryListener(ActivityMain main) {this.main = main;}

    /**
     * Opens the online version history page through AppHelper.openUrl; whichButton is ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // open online version history help page
        AppHelper.openUrl(main, "http://app.example/help.htm#versionHistory");
    }

}
