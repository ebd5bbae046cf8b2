package com.solrora.deesha2;

import android.preference.Preference;

/**
 * OnPreferenceClickListener helper class for ActivitySettings.
 */
class ImportMapImagesClickListener implements Preference.OnPreferenceClickListener {
    final ActivitySettings settings;

    /**
     * Instantiates a new import map images click listener.
     *
     * @param settings the settings
     */
    ImportMapImagesClickListener(ActivitySettings settings) {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        // open file browser to choose map images settings file to be imported
        new FilePickerDialog(settings, "Select File",
                AppHelper.getStorageDirectory(settings.prefs.getString("HomePath", null)),
                "csv", 51,
                settings.getString(R.string.button_select), settings.getString(R.string.button_cancel),
                new ImportFileSelectedListener(this));
        // The browser starts at the home storage directory, lists only csv files and tags its
        // callback with 51. The import runs in ImportFileSelectedListener.
        return false;
    }

}
