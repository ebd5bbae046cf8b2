/*
 * Passes each camera change on the map to the renderer's listener; MapOverlayRenderer installs
 * this forwarder only when that listener is non-null.
 */
package com.solrora.deesha2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

class CameraChangeForwarder implements GoogleMap.OnCameraChangeListener {
    final MapOverlayRenderer overlay;

    CameraChangeForwarder(MapOverlayRenderer overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        overlay.listener.onCameraMoved(position);
    }
}
