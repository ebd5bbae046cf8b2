package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * OnClickListener helper class for ActivitySpecifyLocation.
 */
class SaveLocationClickListener implements DialogInterface.OnClickListener {

    final ActivitySpecifyLocation location;

    /**
     * Instantiates a new save location click listener.
     *
     * @param location the location
     */
    SaveLocationClickListener(ActivitySpecifyLocation location) {
        this.location = location;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The keyboard of the active field is hidden before the result is returned, so it is not
        // left open after saving.
        AppHelper.hideSoftInput(location.getApplicationContext(), location.getActiveField());
        location.returnResult();
    }

}
