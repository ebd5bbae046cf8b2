/*
 * Shows satellites in fix over satellites in view, such as 7/12 with locale digit grouping, but
 * only when both extras are present; otherwise it shows the blank_double placeholder.
 */
package com.solrora.deesha2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SatelliteCountReceiver extends BroadcastReceiver {

    final ActivityTripComputer tripComputer;

    SatelliteCountReceiver(ActivityTripComputer activity) {
        super();
        tripComputer = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        tripComputer.satellitesView.setText(intent.hasExtra("satellitesFix") && intent.hasExtra("satellitesView") ? String.format("%,d/%,d", intent.getIntExtra("satellitesFix", 0), intent.getIntExtra("satellitesView", 0)) : tripComputer.getString(R.string.blank_double));
    }
}
