/*
 * Writes the area activity's points as KML to a timestamped file in the background, with a
 * progress dialog before the write and a result dialog after it. onPreExecute opens the progress
 * dialog, doInBackground calls saveArea, and onPostExecute passes the Boolean result to
 * showSaveResult.
 */
package com.solrora.deesha2;

import android.app.AlertDialog;
import android.os.AsyncTask;

import java.io.File;

class AreaSaveTask extends AsyncTask {

    final ActivityArea area;
    private File file;
    private AlertDialog dialog;

    AreaSaveTask(ActivityArea activity) {
        super();
        area = activity;
        // The target file is fixed here at construction, so the name shown in the progress and
        // result dialogs matches the file that is written.
        file = new File(AppHelper.getStorageDirectory(area.preferences.getString("HomePath", null)), "area_" + AppHelper.currentFileTimestamp(true) + ".kml");
    }

    protected Boolean saveArea(Void ... params) {
        return Boolean.valueOf(AppHelper.writeFile(file, area.buildKml(area.points)));
    }

    protected void showSaveResult(Boolean saved) {
        // dialog is set in onPreExecute, which AsyncTask always runs before onPostExecute.
        dialog.dismiss();
        AppHelper.showOkDialog(area, saved.booleanValue() ? "Area Saved" : "Area Save Failed", (saved.booleanValue() ? "Area saved as KML to file:\n" : "Saving area as KML failed for file:\n") + file.getAbsolutePath());
    }

    @Override
    protected Object doInBackground(Object ... params) {
        return this.saveArea((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.showSaveResult((Boolean)result);
    }

    @Override
    protected void onPreExecute() {
        dialog = AppHelper.showProgressDialog(area, null, "Saving area as KML to file:\n" + file.getName(), null, null, null, null);
    }
}
