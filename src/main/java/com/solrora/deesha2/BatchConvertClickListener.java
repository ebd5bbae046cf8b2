/*
 * On a dialog click, starts a FileWriteTask for the conversion activity with the argument 23 and a
 * new file named batch_convert_ plus a timestamp plus .csv, placed in the storage directory
 * resolved from the HomePath preference.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

import java.io.File;

class BatchConvertClickListener implements DialogInterface.OnClickListener {
    final ActivityConversion conversionActivity;

    BatchConvertClickListener(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new FileWriteTask(this.conversionActivity, 23, new File(AppHelper.getStorageDirectory(this.conversionActivity.preferences.getString("HomePath", null)), "batch_convert_" + AppHelper.currentFileTimestamp(true) + ".csv")).execute(new Void[0]);
    }
}
