package com.solrora.deesha2;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * OnPreferenceChangeListener helper class for ActivitySettings.
 */
class LocationFormatChangeListener implements Preference.OnPreferenceChangeListener {

    final ActivitySettings settings;

    /**
     * Instantiates a new location format change listener.
     *
     * @param settings the settings
     */
    LocationFormatChangeListener(ActivitySettings settings) {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(
     * android.preference.Preference, java.lang.Object)
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // clear swap preference
        if (settings.prefs.contains("SwapLocationFormats")) {
            // The swap setting is dropped on every change, before the values are compared, so it
            // goes even when the value stays the same.
            settings.prefsEditor.remove("SwapLocationFormats").commit();
        }
        String currentValue = settings.prefs.getString(preference.getKey(), "");
        // The toast and summary update only on a real change. newValue must be a numeric string or
        // parseInt throws.
        if (!currentValue.equals(newValue)) {
            int format = Integer.parseInt((String)newValue);
            // inform which datum will be used for the primary or secondary format
            String base = (format > 2) && (format < 12) ? "Indian (India, Nepal)" : "WGS84";
            AppHelper.showToast(settings, String.format(
                    settings.getString(R.string.settings_toast_s_datum_will_be_used_for_s_s),
                    base, CoordinateFormatter.formatName(format),
                    settings.getString(preference.getKey().equals("LocationFormat")
                                      ? R.string.text_primary_format : R.string.text_secondary_format)));
            preference.setSummary(((ListPreference)preference)
                                 .getEntries()[((ListPreference)preference).findIndexOfValue(String.valueOf(format))]);
        }
        // Returning true lets the preference store newValue in every case.
        return true;
    }

}
