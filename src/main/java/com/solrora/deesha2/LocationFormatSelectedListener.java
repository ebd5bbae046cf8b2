package com.solrora.deesha2;

import android.view.View;
import android.widget.AdapterView;

/**
 * OnItemSelectedListener helper class for ActivitySpecifyLocation.
 */
class LocationFormatSelectedListener implements AdapterView.OnItemSelectedListener {

    /** The locations activity. */
    final ActivitySpecifyLocation location;

    /**
     * Instantiates a new location format selected listener.
     *
     * @param location the activity
     */
    LocationFormatSelectedListener(ActivitySpecifyLocation location) {
        this.location = location;
    }

    /**
     * Maps the spinner position to its value in pref_location_formats_values. When the lookup
     * gives -1, format 0 is shown but locationFormat keeps -1.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // save location format selected for later use
        location.locationFormat = AppHelper.getStringArrayInt(location.getApplicationContext(), pos,
                R.array.pref_location_formats_values);
        // show format
        location.showFormat(location.locationFormat != -1 ? location.locationFormat : 0, true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

}
