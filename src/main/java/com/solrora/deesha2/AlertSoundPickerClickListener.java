/*
 * Opens the system ringtone picker when the preference is clicked. The picker lists every sound
 * type and preselects the sound URI saved under "ArrivalAlertSoundUri", if one exists. It is
 * started from the settings activity with request code 50, so the chosen sound is delivered to
 * that activity's onActivityResult under that code.
 */
package com.solrora.deesha2;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;

/**
 * OnPreferenceClickListener helper class for ActivitySettings.
 */
class AlertSoundPickerClickListener implements Preference.OnPreferenceClickListener {

    final ActivitySettings settings;

    /**
     * Instantiates a new alert sound picker click listener.
     *
     * @param settings the settings
     */
    AlertSoundPickerClickListener(ActivitySettings settings) {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Alert Sound");
        // The saved string is read twice, once to test it and once to parse it into the URI the
        // picker marks as current.
        if (settings.prefs.getString("ArrivalAlertSoundUri", null) != null) {
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    Uri.parse(settings.prefs.getString("ArrivalAlertSoundUri", null)));
        } else {
            // A null existing URI leaves the picker with no sound preselected.
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
        }
        settings.startActivityForResult(ringtoneIntent, 50);
        // Returning false lets the preference keep its normal click handling.
        return false;
    }

}
