/*
 * Handles taps on ActivityArea's point list: the tapped position goes into the activity's
 * selectedIndex and the activity then refreshes its menu. The row view and id are not used.
 */
package com.solrora.deesha2;

import android.view.View;
import android.widget.AdapterView;

/**
 * List item click listener.
 *
 */
class AreaPointClickListener implements AdapterView.OnItemClickListener {

    final ActivityArea activity;

    AreaPointClickListener(ActivityArea activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // The position is stored first so that updateMenuState reads the new selection.
        activity.selectedIndex = position;
        activity.updateMenuState();
    }
}
