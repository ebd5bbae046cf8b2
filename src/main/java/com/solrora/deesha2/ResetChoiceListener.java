/*
 * Handler for the first step of a trip-computer reset. It shows a confirmation that names the
 * chosen option from dialog_options_trip_computer_reset, and passes that option's index to
 * ResetConfirmListener so the reset applies to the same entry.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class ResetChoiceListener implements DialogInterface.OnClickListener {

    final ActivityTripComputer tripComputer;

    ResetChoiceListener(ActivityTripComputer activity) {
        tripComputer = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppHelper.showMessageDialog(tripComputer, "Reset?", "Are you sure you want to reset " + tripComputer.getResources().getStringArray(R.array.dialog_options_trip_computer_reset)[which] + "?", tripComputer.getString(R.string.text_reset), new ResetConfirmListener(this, which), tripComputer.getString(R.string.button_cancel), null);
    }
}
