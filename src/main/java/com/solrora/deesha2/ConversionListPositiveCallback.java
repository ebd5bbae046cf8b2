/*
 * Passes the Convert button of the batch list on to ActivityConversion.showConvertedDialog. Both
 * the dialog and the button index are ignored.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * "Convert" button of the batch conversion list: shows the locations in the output format.
 */
class ConversionListPositiveCallback implements DialogInterface.OnClickListener {

    final ActivityConversion conversionActivity;

    ConversionListPositiveCallback(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.conversionActivity.showConvertedDialog();
    }
}
