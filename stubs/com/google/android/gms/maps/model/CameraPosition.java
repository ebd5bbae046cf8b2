/*
 * Stand-in for the Google Maps SDK, under its own names, for the map that Google Play services
 * draws and that this host lacks. It draws nothing: it has only the members the app calls and keeps
 * only the camera, which its projection uses to place MapOverlayRenderer's overlay over the blank map.
 */
package com.google.android.gms.maps.model;

/** Where the camera looks: target, zoom level and bearing in degrees; the tilt is not kept. */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float bearing;

    /**
     * Unlike the SDK, a null target is accepted and bearing isn't wrapped.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }
}
