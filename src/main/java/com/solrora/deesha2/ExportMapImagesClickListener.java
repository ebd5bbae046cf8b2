package com.solrora.deesha2;

import android.os.Environment;
import android.preference.Preference;

import java.io.File;
import java.util.Calendar;

/**
 * OnPreferenceClickListener helper class for ActivitySettings.
 */
class ExportMapImagesClickListener implements Preference.OnPreferenceClickListener {

    /**
     * Export needs at least one map image and mounted external storage. Each failure shows its own
     * message instead of starting the task.
     */
    final ActivitySettings settings;

    /**
     * Instantiates a new export map images click listener.
     *
     * @param settings the settings
     */
    ExportMapImagesClickListener(ActivitySettings settings) {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        // export if images are available
        if ((WaypointStore.getInstance(settings.getApplicationContext()).getMapImages() != null)
            && (WaypointStore.getInstance(settings.getApplicationContext()).getMapImages().size() > 0)) {
            // see if media is not available
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                // inform user
                AppHelper.showOkDialog(settings, "Export Failed", "Failed to export as media not mounted.");
            } else {
                // create folder if needed
                if (!new File(AppHelper.getStorageDirectory(settings.prefs.getString("HomePath", null)),
                              "exports").exists()) {
                    // mkdirs can fail without throwing. The exists check that follows is what
                    // reports that failure to the user.
                    new File(AppHelper.getStorageDirectory(settings.prefs.getString("HomePath", null)),
                             "exports").mkdirs();
                }
                // exports folder does not exist
                if (!new File(AppHelper.getStorageDirectory(settings.prefs.getString("HomePath", null)),
                              "exports").exists()) {
                    // inform user
                    AppHelper.showOkDialog(settings, "Export Failed", "Could not create folder:\n"
                            + AppHelper.getStorageDirectory(settings.prefs.getString("HomePath", null)).getAbsolutePath()
                            + "/exports");
                } else {
                    // export all existing images to CSV and time stamp the exported file
                    Calendar calendar = Calendar.getInstance();
                    // The name is mapimages_YYYY_MM_DD_HHMM.csv under exports, so two exports in
                    // the same minute write to the same file. Mode 54 runs an export.
                    File exportFile = new File(AppHelper.getStorageDirectory(settings.prefs.getString("HomePath", null)),
                                      "exports/mapimages"
                                      + (calendar != null ? String.format("_%tY_%tm_%td_%tH%tM", calendar, calendar, calendar, calendar, calendar) : "")
                                      + ".csv");
                    // start export task
                    new MapImagesExportImportTask(settings, settings, exportFile, 54).execute();
                }
            }
        } else {
            // Reached when the store returns null or an empty list.
            AppHelper.showToastResource(settings, R.string.settings_toast_no_map_images_settings_to_export);
        }
        // Always returns false, whichever branch ran.
        return false;
    }

}
