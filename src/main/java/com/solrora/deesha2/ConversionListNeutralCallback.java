/*
 * Removes the chosen entry from ActivityConversion's locations, using the selection that AppHelper
 * keeps for the list dialog, and then redraws the dialog. When nothing is selected, it only shows
 * a toast.
 */
package com.solrora.deesha2;

import android.view.View;

/**
 * "Remove" button of the batch conversion list. It replaces the button's own handler, so the list
 * stays open; the selected location is removed and the list shown again.
 */
class ConversionListNeutralCallback implements View.OnClickListener {

    final ActivityConversion conversionActivity;

    ConversionListNeutralCallback(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onClick(View v) {
        // The selected index comes from AppHelper; -1 means nothing was chosen.
        int index = AppHelper.getSelectedIndex();
        if (index > -1) {
            // index is an int, so List.remove removes by position; showing the dialog again
            // rebuilds it from the shortened list.
            this.conversionActivity.locations.remove(index);
            this.conversionActivity.showLocationsDialog();
        } else {
            AppHelper.showToast(this.conversionActivity, "No location selected");
        }
    }
}
