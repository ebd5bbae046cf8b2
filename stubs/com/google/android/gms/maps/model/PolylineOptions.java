/*
 * Stand-in for the Google Maps SDK, under its own names, for the map that Google Play services
 * draws and that this host lacks. It draws nothing: it has only the members the app calls and keeps
 * only the camera, which its projection uses to place MapOverlayRenderer's overlay over the blank map.
 */
package com.google.android.gms.maps.model;

/** Describes a polyline; the stand-in draws no lines, so it keeps nothing. */
public class PolylineOptions {
    /** Adds points. */
    public PolylineOptions add(LatLng... points) {
        // The points are dropped, where the SDK appends them to the line.
        return this;
    }

    /** Sets the colour. */
    public PolylineOptions color(int color) {
        return this;
    }

    /** Sets the width in pixels. */
    public PolylineOptions width(float width) {
        return this;
    }

    /** Sets whether the line follows the great circle. */
    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }

    /** Sets the z-index. */
    public PolylineOptions zIndex(float zIndex) {
        return this;
    }
}
