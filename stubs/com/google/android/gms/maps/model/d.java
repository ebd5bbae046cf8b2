/*
 * Stand-in for the Google Maps SDK (old Play-services map API, called by its obfuscated names),
 * which can't be had here. It draws no tiles: it keeps the camera, markers and polylines and
 * draws the markers and lines only, so that the app's overlay and markers work over it.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the map. */
public final class d {
    private final List<d> owner;
    public final MarkerOptions options;

    public d(List<d> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    /** Removes the marker from the map; removing it again does nothing. */
    public void a() {
        owner.remove(this);
    }
}
