/*
 * Stand-in for the Google Maps SDK (old Play-services map API, called by its obfuscated names),
 * which can't be had here. It draws no tiles: it keeps the camera, markers and polylines and
 * draws the markers and lines only, so that the app's overlay and markers work over it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Describes a polyline: points, colour, width, geodesic flag and z-index. */
public class PolylineOptions {
    public final List<LatLng> points = new ArrayList<LatLng>();
    public int color = 0xff000000;
    public float width = 10;
    public boolean geodesic;
    public float zIndex;

    /** Adds points. */
    public PolylineOptions a(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    /** Sets the colour. */
    public PolylineOptions a(int color) {
        this.color = color;
        return this;
    }

    /** Sets the width in pixels. */
    public PolylineOptions a(float width) {
        this.width = width;
        return this;
    }

    /** Sets whether the line follows the great circle. */
    public PolylineOptions a(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    /** Sets the z-index. */
    public PolylineOptions b(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
