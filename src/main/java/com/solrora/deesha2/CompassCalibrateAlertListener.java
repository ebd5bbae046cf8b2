package com.solrora.deesha2;

import android.view.View;
import android.widget.CheckBox;

/**
 * Class to handle click on the 'disable alert' checkbox in the alert dialog issued
 * when compass needs to be calibrated
 */
class CompassCalibrateAlertListener implements View.OnClickListener {
    final CompassReceiver parent;
    CompassCalibrateAlertListener(CompassReceiver parent) {this.parent = parent;}

    /**
     * This runs on every checkbox click, so unchecking stores false and the alert can show again.
     */
    @Override
    public void onClick(View view) {
        // store checkbox state as 'no-alert' preference
        parent.main.preferencesEditor.putBoolean("NoCompassCalibrationAlert", ((CheckBox)view).isChecked()).commit();
    }

}
