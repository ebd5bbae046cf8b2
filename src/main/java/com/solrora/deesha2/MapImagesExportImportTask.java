package com.solrora.deesha2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import java.io.File;
import java.util.List;

/**
 * The Class MapImagesExportImportTask.
 */
class MapImagesExportImportTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Runs one export (mode 54) or one import (mode 56) off the main thread. The counts and name
     * lists are filled in the background and read only in onPostExecute.
     */
    final ActivitySettings settings;
    private List<GeoImage> importedImages;
    private int mode = -1;
    private Activity activity;
    private File file;
    private int importedCount = 0;
    private int skippedCount = 0;
    private StringBuilder importedNames = new StringBuilder();
    private StringBuilder skippedNames = new StringBuilder();
    private AlertDialog progressDialog;

    /**
     * Instantiates a new map images export import task.
     *
     * @param settings the settings
     * @param activity the activity
     * @param file     the file
     * @param mode     the mode (54 export, 56 import)
     */
    public MapImagesExportImportTask(ActivitySettings settings, Activity activity, File file, int mode) {
        this.settings = settings;
        this.activity = activity;
        this.file     = file;
        this.mode     = mode;
    }
    
    /**
     * Called when task is finished..
     *
     * @param status the status
     */
    protected void onResult(Integer status) {
        // The progress dialog is dismissed and the controls unlocked before any result dialog,
        // whatever the status.
        progressDialog.dismiss();
        settings.updateMapImageSettings(true);
        // Status codes: 54 means the write failed, 55 means the file was written, 56 means nothing
        // was found to import, 57 means the import finished, possibly adding nothing.
        switch (status) {
            // file export failed result
            case 54:
                AppHelper.showOkDialog(settings, "Map Images Settings Export",
                        "Failed to export Map Images settings! Could not write file.");
                break;
            // files export result
            case 55:
                AppHelper.showOkDialog(settings, "Map Images Settings Export", "Map Images settings exported to file:\n"
                        + file.getAbsolutePath());
                break;
            // no records to import
            case 56:
                // No dialog is shown if the activity is already closing.
                if ((activity != null) && (!activity.isFinishing())) {
                    // summarize Map Images were not found
                    AppHelper.showOkDialog(settings, "No Map Images Settings", "Map Images Settings Import from '"
                            + file.getName() + "'.\nNo Map Image Settings were found in selected file!");
                }
                break;
            // file import result
            case 57:
                if ((activity != null) && (!activity.isFinishing())) {
                    if (importedCount > 0) {
                        // Refreshed first so the settings list includes the new images when the
                        // summary appears.
                        settings.showMapImageDialog();
                        // summarize imported Map Images
                        AppHelper.showOkDialog(settings, "Import Success", String
                                .format("Map Images Settings Import from '%s'.\n\nA total of %,d Map Image(s) imported:%s",
                                        file.getName(), importedCount, importedNames)
                                + (skippedCount > 0
                                   ? String.format("\nA total of %,d duplicate/invalid Map Image(s) were skipped:%s",
                                           skippedCount, skippedNames) : ""));
                    } else {
                        // summarize nothing was imported
                        AppHelper.showOkDialog(settings, "Map Images Settings Import", "Map Images Settings Import from '"
                                + file.getName() + "'.\nNo Map Image(s) were imported!"
                                + (skippedCount > 0
                                   ? String.format("\nA total of %,d duplicate/invalid Map Image(s) were skipped:%s",
                                           skippedCount, skippedNames) : ""));
                    }
                }
                break;
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return processInBackground(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onResult(result);
    }

    @Override
    protected void onPreExecute() {
        // Controls stay locked until onResult re-enables them. The message reads "Exporting to" or
        // "Importing from", followed by the file name.
        super.onPreExecute();
        // lock settings controls until the task finishes
        settings.updateMapImageSettings(false);
        // show progress message
        progressDialog = AppHelper.showProgressDialog(settings, null, (mode == 54 ? "Ex" : "Im")
                + "porting " + (mode == 54 ? "to" : "from") + " file:\n" + file.getName(),
                null, null, null, null);
    }
    
    /**
     * Background task to export and import map image settings.
     *
     * @param params the parameters
     * @return the status
     */
    protected Integer processInBackground(Void... params) {
        // status stays null for any mode other than 54 or 56.
        Integer status = null;
        switch (mode) {
            // export map images
            case 54:
                // create exports folder if needed
                if (!new File(AppHelper.getStorageDirectory(settings.prefs.getString("HomePath", null)),
                              "exports").exists()) {
                    // The folder is checked again here, since it may have gone after the click
                    // handler created it.
                    new File(AppHelper.getStorageDirectory(settings.prefs.getString("HomePath", null)),
                             "exports").mkdirs();
                }
                // export all map images to file
                if (AppHelper.writeFile(file, GeoImage.toCsv(WaypointStore.getInstance
                        (settings.getApplicationContext()).getMapImages()))) {
                    // export to file success
                    status = 55;
                } else {
                    // map images export failed
                    status = 54;
                }
                break;
            // import map images
            case 56:
                // Any read or parse error leaves importedImages null, which ends as status 56.
                try {
                    // read map images file contents to map images using path from file
                    importedImages = GeoImage.parseCsvInDirectory(AppHelper.readFile(file), file.getParent());
                } catch (Exception ex) {
                    // imported map images null
                }
                // add map images if it contains new records
                if ((importedImages != null) && (importedImages.size() != 0)) {
                    // An image is kept only if it is not already stored, is valid and is at most
                    // 2097152 bytes (2 × 1024 × 1024).
                    int i, size = importedImages.size();
                    // add each map image entry found in list
                    for (i = 0; i < size; i++) {
                        // add if not duplicate, valid and at most 2 MB
                        if (!WaypointStore.getInstance(settings.getApplicationContext()).getMapImages()
                                .contains(importedImages.get(i)) &&
                            importedImages.get(i).isValid() && (importedImages.get(i).getFile().length()
                                    <= 2097152L)) {
                            // valid
                            importedCount++;
                            // Names are numbered within their own list, e.g. "\n1. a.png".
                            importedNames.append("\n" + String.valueOf(importedCount)
                                    + ". " + importedImages.get(i).getFile().getName());
                        } else {
                            // invalid / duplicate
                            skippedCount++;
                            skippedNames.append("\n" + String.valueOf(skippedCount)
                                    + ". " + importedImages.get(i).getFile().getName());
                            // remove invalid / duplicate record
                            importedImages.remove(importedImages.get(i));
                            // After removing at i, the next item shifts into slot i. Decrementing
                            // i and size makes the loop read that slot again. E.g. with size 3 and
                            // a skip at 0, index 0 is rechecked with size 2.
                            size--;i--;
                        }
                    }
                    // add valid map images
                    if (!importedImages.isEmpty()) {
                        // Only kept images reach the store. A file whose entries were all skipped
                        // adds nothing but still reports 57.
                        WaypointStore.getInstance(settings.getApplicationContext()).addMapImages(importedImages);
                    }
                    // import from file success
                    status = 57;
                } else {
                    // no valid map images to import found in file
                    status = mode;
                }
                break;
        }
        return status;
    }

}
