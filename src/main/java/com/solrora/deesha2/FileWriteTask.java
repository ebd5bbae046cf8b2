package com.solrora.deesha2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Writes the batch conversion locations, in the output format and without a name column, as CSV
 * (mode 23) to the given file.
 */
class FileWriteTask extends AsyncTask<Void, Void, Boolean> {

    final ActivityConversion conversionActivity;
    private final int mode;
    private final File file;

    FileWriteTask(ActivityConversion conversionActivity, int mode, File file) {
        this.conversionActivity = conversionActivity;
        this.mode = mode;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        switch (mode) {
            case 23:
                return Boolean.valueOf(AppHelper.writeFile(file, Waypoint.toCsv(conversionActivity.locations, conversionActivity.toFormat, true)));
            default:
                return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        AppHelper.showOkDialog(conversionActivity, saved.booleanValue() ? "Converted Locations Saved" : "Save Failed",
                (saved.booleanValue() ? "Converted locations saved as CSV to file:\n" : "Saving converted locations as CSV failed for file:\n") + file.getAbsolutePath());
    }
}
