package com.solrora.deesha2;

/**
 * Callback used by the main Menu to pan map to a chosen location
 */
class MapPanListener implements WaypointChosenCallback {
    final MainMenuListener menu;
    MapPanListener(MainMenuListener menu) {this.menu = menu;}

    /**
     * Called with the location picked in the chooser opened by menu item 0.
     */
    @Override
    public void onWaypointChosen(GeoPoint location) {
        menu.main.setMapCentre(location);
    }

}
