package com.solrora.deesha2;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

/**
 * OnPreferenceChangeListener helper class for ActivitySettings.
 */
class MapImagesToggleChangeListener implements Preference.OnPreferenceChangeListener {

    final ActivitySettings settings;

    /**
     * Instantiates a new map images toggle change listener.
     *
     * @param settings the settings
     */
    MapImagesToggleChangeListener(ActivitySettings settings) {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(
     * android.preference.Preference, java.lang.Object)
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Mode 0 is native. Any higher mode needs the extension and Play Services with Maps, and a
        // failed check rejects the change. If the extension check fails, the Maps check is not
        // run.
        boolean valid = false;
        // parse selected mode
        int newInt = Integer.parseInt((String)newValue);
        // if map interface is non-native then make sure its extension and API is available
        if ((newInt > 0) && (!AppHelper.ensureExtensionInstalled(settings, settings.getApplicationContext())
                || !AppHelper.checkPlayServicesAndMaps(settings, settings.getApplicationContext()))) {
            // disallow change due to failed extension or API check
            valid = false;
        } else {
            // map images enabled depending on the mode
            CheckBoxPreference mapImages = (CheckBoxPreference) settings.findPreference("MapImages");
            // Map images and their controls can be used only in mode 0.
            mapImages.setEnabled(newInt == 0);
            settings.updateMapImageSettings(newInt == 0);
            // update summary according to selection
            preference.setSummary(((ListPreference)preference).getEntries()[newInt]);
            // The summary indexes entries by newInt, so the list values must equal their
            // positions.
            valid = true;
        }
        // Returning false keeps the old value stored.
        return valid;
    }

}
