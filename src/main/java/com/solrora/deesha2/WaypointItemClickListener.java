/*
 * Opens the editor for a tapped row. It takes the row's "menuOption" name from the activity's
 * entries and looks up that name's index in the waypoint store, so row order need not match store
 * order.
 */
package com.solrora.deesha2;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class WaypointItemClickListener implements AdapterView.OnItemClickListener {

    final ActivityWaypoints waypoints;

    WaypointItemClickListener(ActivityWaypoints activity) {
        waypoints = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        waypoints.editWaypoint(Waypoint.indexOfName(WaypointStore.getInstance(waypoints.getApplicationContext()).getWaypoints(), (String)((Map)waypoints.entries.get(position)).get("menuOption")));
    }
}
