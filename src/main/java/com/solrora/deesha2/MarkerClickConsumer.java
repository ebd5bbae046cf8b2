package com.solrora.deesha2;

/** Consumes marker clicks */
class MarkerClickConsumer implements com.google.android.gms.maps.i {
    final MapOverlayRenderer overlay;

    MarkerClickConsumer(MapOverlayRenderer overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean a(com.google.android.gms.maps.model.d marker) {
        // Always returns true, whichever marker is passed.
        return true;
    }
}
