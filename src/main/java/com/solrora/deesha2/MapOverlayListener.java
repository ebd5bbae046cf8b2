/*
 * Notified by MapOverlayRenderer on map attach, on overlay readiness after first load, and on
 * camera moves.
 */
package com.solrora.deesha2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public interface MapOverlayListener {
    void onOverlayReady();
    void onMapAttached(GoogleMap map);
    void onCameraMoved(CameraPosition position);
}
