package com.solrora.deesha2;

import android.content.Intent;
import android.preference.Preference;

/**
 * OnPreferenceClickListener helper class for ActivitySettings.
 */
class DeveloperHacksClickListener implements Preference.OnPreferenceClickListener {

    final ActivitySettings settings;

    /**
     * Instantiates a new developer hacks click listener.
     *
     * @param settings the settings
     */
    DeveloperHacksClickListener(ActivitySettings settings) {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        // launch Hacks on 7 clicks of Developer Hacks
        ActivitySettings.sequence++;
        // sequence is static, so taps add up across listener instances. The seventh tap opens
        // ActivityHacks and resets the count to zero.
        if (ActivitySettings.sequence == 7) {
            settings.startActivity(new Intent(settings.getApplicationContext(), ActivityHacks.class));
            ActivitySettings.sequence = 0;
        }
        // Returning false leaves the click to normal preference handling.
        return false;
    }

}
