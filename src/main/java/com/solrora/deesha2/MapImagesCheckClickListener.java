package com.solrora.deesha2;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

/**
 * OnPreferenceClickListener helper class for ActivitySettings.
 */
class MapImagesCheckClickListener implements Preference.OnPreferenceClickListener {

    final ActivitySettings settings;

    /**
     * Instantiates a new map images check click listener.
     *
     * @param settings the settings
     */
    MapImagesCheckClickListener(ActivitySettings settings) {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Sets the map image controls to match the checkbox state read at click time. Returning
        // true marks the click as handled.
        settings.updateMapImageSettings(((CheckBoxPreference)preference).isChecked());
        return true;
    }

}
