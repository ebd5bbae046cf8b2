package com.solrora.deesha2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * BroadcastReceiver for LocationAvailable broadcast used to show the Current Location button.
 */
class LocationAvailableReceiver extends BroadcastReceiver {

    final ActivitySpecifyLocation location;

    /**
     * Instantiates a new location available receiver.
     *
     * @param location the location
     */
    LocationAvailableReceiver(ActivitySpecifyLocation location) {
        this.location = location;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Shows the button only when locationAvailable is true. A false or missing extra leaves
        // the button as it is and never hides it.
        if (intent.getBooleanExtra("locationAvailable", false)) {
            location.currentLocButton.setVisibility(View.VISIBLE);
            // indicate that current location button is ready
            location.currentLocButton.setText("Current Location");
        }
    }

}
