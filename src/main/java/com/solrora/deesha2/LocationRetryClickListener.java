package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * OnClickListener helper class for ActivitySpecifyLocation.
 */
class LocationRetryClickListener implements DialogInterface.OnClickListener {

    final ActivitySpecifyLocation location;

    /**
     * Instantiates a new location retry click listener.
     *
     * @param location the location
     */
    LocationRetryClickListener(ActivitySpecifyLocation location) {
        this.location = location;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Reruns the whole current-location load whichever dialog button index was passed, since
        // which is ignored.
        location.loadCurrentLocation();
    }

}
