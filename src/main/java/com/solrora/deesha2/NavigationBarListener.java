/*
 * On confirmation, writes NoNavigationBar as true with a synchronous commit, then asks the main
 * activity to refresh its display.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle confirmation to disable the navigation bar
 */
class NavigationBarListener implements DialogInterface.OnClickListener {
    final ActivityMain main;
    NavigationBarListener(ActivityMain main) {this.main = main;}

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        main.preferencesEditor.putBoolean("NoNavigationBar", true).commit();
        main.refreshDisplay();
    }
}
