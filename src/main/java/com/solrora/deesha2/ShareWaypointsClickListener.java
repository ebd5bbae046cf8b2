package com.solrora.deesha2;

import android.content.DialogInterface;

class ShareWaypointsClickListener implements DialogInterface.OnClickListener {

    final ActivityWaypoints waypoints;

    ShareWaypointsClickListener(ActivityWaypoints activity) {
        waypoints = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which selects the share option. The waypoint at selectedIndex supplies the point and its
        // name. SwapLocationFormats picks which format preference is read,
        // with "0" as the default.
        AppHelper.startShareLocationActivity(waypoints, which, WaypointStore.getInstance(waypoints.getApplicationContext()).getWaypoints().get(waypoints.selectedIndex), WaypointStore.getInstance(waypoints.getApplicationContext()).getWaypoints().get(waypoints.selectedIndex).getName(), Integer.parseInt(waypoints.prefs.getString(waypoints.prefs.getBoolean("SwapLocationFormats", false) ? "LocationFormat2" : "LocationFormat", "0")), waypoints.prefs.getBoolean("LonFirst", true), waypoints.prefs.getBoolean("AlwaysShareGeographic", true), waypoints.prefs.getBoolean("ShareGMapLink", true), waypoints.prefs.getBoolean("AddDeeshaInfoInShare", true));
    }
}
