package com.solrora.deesha2;

/**
 * Runs a forced full redraw that bypasses the throttle and rebuilds markers, route and paints.
 */
class DelayedRedraw implements Runnable {
    final MapOverlayRenderer overlay;

    DelayedRedraw(MapOverlayRenderer overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        // Refresh the map image and the markers
        overlay.redraw(true, true, true);
    }
}
