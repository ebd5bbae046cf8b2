package com.solrora.deesha2;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Shows the new value as the summary; a list preference shows the matching entry label, or no
 * summary when the value isn't in its list.
 */
class PreferenceSummaryUpdater implements Preference.OnPreferenceChangeListener {

	/** Default constructor. */
	PreferenceSummaryUpdater() {}
	
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object value) {
		final String preferenceValue = value.toString();
		if (preference instanceof ListPreference) {
			// for list preferences, look up the correct display value
			// in the preference's 'entries' list
			final ListPreference listPreference = (ListPreference) preference;
			final int index = listPreference.findIndexOfValue(preferenceValue);
			
			// set the summary to reflect the new value
			preference.setSummary((index >= 0) ? listPreference.getEntries()[index]: null);
		} else {
			// for other preferences, set the summary to the value's simple string representation
			preference.setSummary(preferenceValue);
		}
		// Always accepts, so the new value is stored.
		return true;
	}
}
