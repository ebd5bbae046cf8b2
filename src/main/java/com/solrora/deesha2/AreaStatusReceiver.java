package com.solrora.deesha2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to handle broadcast messages about location status changes sent to a
 * Location Area Monitor activity
 */
class AreaStatusReceiver extends BroadcastReceiver {
    final ActivityArea activity;
    AreaStatusReceiver(ActivityArea activity) {this.activity = activity;}

    /**
     * Refreshes the area activity if it's a location status message
     *
     * @param context   the Context in which the receiver is running
     * @param intent    the Intent being received
     *
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the presence of LocationStatus matters; its value is never read.
        if (intent.hasExtra("LocationStatus"))
            activity.updateMenuState();
    }

}
