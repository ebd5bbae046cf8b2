package com.solrora.deesha2;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Class to handle a button click in an alert that starts an activity for a given intent
 */
class StartIntentListener implements DialogInterface.OnClickListener {
    final ActivityMain main;
    private final Intent intent;
    StartIntentListener(ActivityMain main, Intent intent) {
        this.main = main;
        this.intent = intent;
    }

    /**
     * The intent is started as given. If no activity handles it, startActivity throws
     * ActivityNotFoundException.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        main.startActivity(intent);
    }

}
