/*
 * On confirmation, resets the service statistics for the stored index, then reloads the trip
 * computer's values and redraws. Reloading comes first so the views are refreshed from the new
 * values.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class ResetConfirmListener implements DialogInterface.OnClickListener {

    final ResetChoiceListener parent;
    private final int index;

    ResetConfirmListener(ResetChoiceListener parent, int index) {
        this.parent = parent;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DeeshaService.resetStatistics(index);
        parent.tripComputer.loadValues();
        parent.tripComputer.updateViews();
    }
}
