package com.solrora.deesha2;

import com.google.android.gms.maps.model.CameraPosition;

class CameraChangeForwarder implements com.google.android.gms.maps.g {
    final MapOverlayRenderer overlay;

    CameraChangeForwarder(MapOverlayRenderer overlay) {
        this.overlay = overlay;
    }

    @Override
    public void a(CameraPosition position) {
        // listener is not null-checked here; the renderer registers this only when it has a
        // listener.
        overlay.listener.onCameraMoved(position);
    }
}
