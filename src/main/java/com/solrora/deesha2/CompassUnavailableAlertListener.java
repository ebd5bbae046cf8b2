package com.solrora.deesha2;

import android.view.View;
import android.widget.CheckBox;

/**
 * Class to handle click on the 'disable alert' checkbox in the alert dialog issued
 * when device's compass is not available
 */
class CompassUnavailableAlertListener implements View.OnClickListener {
    final ActivityMain main;
    CompassUnavailableAlertListener(ActivityMain main) {this.main = main;}
    /**
     * This runs on every checkbox click, so unchecking stores false and the alert can show again.
     */
    @Override
    public void onClick(View view) {
        // store checkbox state as 'no-alert' preference
        main.preferencesEditor.putBoolean("NoCompassUnavailableAlert", ((CheckBox)view).isChecked()).commit();
    }

}
