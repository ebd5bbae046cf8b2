/*
 * When a waypoint is chosen, stores it as the conversion activity's location and refreshes both
 * the input and the output text from it.
 */
package com.solrora.deesha2;

class LocationCallbackImpl
        implements WaypointChosenCallback {
    final ActivityConversion conversionActivity;

    LocationCallbackImpl(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onWaypointChosen(GeoPoint point) {
        this.conversionActivity.location = point;
        this.conversionActivity.updateInputText();
        this.conversionActivity.updateOutputText();
    }
}
