/*
 * Opens ActivityConversion's batch location list when the Specify choice is picked. The dialog and
 * the choice index are not used.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * "Specify" choice of the batch conversion type: opens the (empty) list of locations.
 */
class ConversionSpecifyCallback implements DialogInterface.OnClickListener {

    final ActivityConversion conversionActivity;

    ConversionSpecifyCallback(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.conversionActivity.showLocationsDialog();
    }
}
