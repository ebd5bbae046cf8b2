/*
 * Stand-in for the Google Maps SDK (old Play-services map API, called by its obfuscated names),
 * which can't be had here. It draws no tiles: it keeps the camera, markers and polylines and
 * draws the markers and lines only, so that the app's overlay and markers work over it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker icons. */
public final class b {
    private b() {
    }

    public static BitmapDescriptor a(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
