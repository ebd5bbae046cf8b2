/*
 * Returns true for every marker click, telling Google Maps the event is handled, so its default
 * camera move and info window are suppressed.
 */
package com.solrora.deesha2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/** Consumes marker clicks */
class MarkerClickConsumer implements GoogleMap.OnMarkerClickListener {
    final MapOverlayRenderer overlay;

    MarkerClickConsumer(MapOverlayRenderer overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }
}
