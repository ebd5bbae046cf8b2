package com.solrora.deesha2;

import android.preference.Preference;

/**
 * OnPreferenceClickListener helper class for ActivitySettings.
 */
class ActionPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final ActivitySettings settings;

    /**
     * Instantiates a new action preference click listener.
     *
     * @param settings the settings
     */
    ActionPreferenceClickListener(ActivitySettings settings) {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        // refresh the map image settings and show the map image list
        settings.showMapImageDialog();
        // Returns false so the preference still gets its normal click handling.
        return false;
    }

}
