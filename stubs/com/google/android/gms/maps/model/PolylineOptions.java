/*
 * Stand-in for the Google Maps SDK (old Play-services map API, called by its obfuscated names),
 * which can't be had here. It draws nothing: it has only the members the app calls and keeps only
 * the camera, which its projection uses to place MapOverlayRenderer's overlay over the blank map.
 */
package com.google.android.gms.maps.model;

/** Describes a polyline; the stand-in draws no lines, so it keeps nothing. */
public class PolylineOptions {
    /** Adds points. */
    public PolylineOptions a(LatLng... points) {
        return this;
    }

    /** Sets the colour. */
    public PolylineOptions a(int color) {
        return this;
    }

    /** Sets the width in pixels. */
    public PolylineOptions a(float width) {
        return this;
    }

    /** Sets whether the line follows the great circle. */
    public PolylineOptions a(boolean geodesic) {
        return this;
    }

    /** Sets the z-index. */
    public PolylineOptions b(float zIndex) {
        return this;
    }
}
