/*
 * On a dialog click, opens a FilePickerDialog titled "Select File" in the storage directory
 * resolved from the HomePath preference. It passes "csv", 0 and the select and cancel labels, and
 * hands the chosen file to a FileSelectListener built around this listener.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class SelectFileClickListener
        implements DialogInterface.OnClickListener {
    final ActivityConversion conversionActivity;

    SelectFileClickListener(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new FilePickerDialog(this.conversionActivity, "Select File", AppHelper.getStorageDirectory(this.conversionActivity.preferences.getString("HomePath", null)), "csv", 0, this.conversionActivity.getString(R.string.button_select), this.conversionActivity.getString(R.string.button_cancel), new FileSelectListener(this));
    }
}
