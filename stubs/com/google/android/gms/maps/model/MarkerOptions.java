/*
 * Stand-in for the Google Maps SDK, under its own names, for the map that Google Play services
 * draws and that this host lacks. It draws nothing: it has only the members the app calls and keeps
 * only the camera, which its projection uses to place MapOverlayRenderer's overlay over the blank map.
 */
package com.google.android.gms.maps.model;

/** Describes a marker; the stand-in draws no markers, so it keeps nothing. */
public class MarkerOptions {
    /** Sets the anchor. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    /** Sets the icon. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    /** Sets the position. */
    public MarkerOptions position(LatLng position) {
        // The position is dropped; the SDK keeps it for getPosition.
        return this;
    }
}
