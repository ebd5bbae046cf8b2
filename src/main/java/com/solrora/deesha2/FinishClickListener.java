package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle a dialog button click that closes the main activity
 */
class FinishClickListener implements DialogInterface.OnClickListener {
    final ActivityMain main;
    FinishClickListener(ActivityMain main) {this.main = main;}

    /**
     * Closes ActivityMain whichever button was pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        main.finish();
    }

}
