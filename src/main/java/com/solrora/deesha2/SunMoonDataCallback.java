/*
 * When a waypoint is chosen, makes it the sun/moon location, refreshes the location display, then
 * recomputes the sun and moon data for it.
 */
package com.solrora.deesha2;

class SunMoonDataCallback implements WaypointChosenCallback {

    final ActivitySunMoon sunMoon;

    SunMoonDataCallback(ActivitySunMoon activity) {
        sunMoon = activity;
    }

    @Override
    public void onWaypointChosen(GeoPoint point) {
        sunMoon.location = point;
        sunMoon.updateLocationDisplay();
        sunMoon.updateSunMoon();
    }
}
