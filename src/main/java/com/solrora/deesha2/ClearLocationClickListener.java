package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * OnClickListener helper class for ActivitySpecifyLocation.
 */
class ClearLocationClickListener implements DialogInterface.OnClickListener {

    final ActivitySpecifyLocation location;

    /**
     * Instantiates a new clear location click listener.
     *
     * @param location the location
     */
    ClearLocationClickListener(ActivitySpecifyLocation location) {
        this.location = location;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The fields are cleared before the toast, so the message appears over empty fields. Which
        // button was pressed is ignored.
        location.clearFields();
        AppHelper.showToastResource(location, R.string.text_location_cleared);
    }

}
